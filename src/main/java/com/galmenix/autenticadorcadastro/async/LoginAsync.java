/*
 * Runs a login request off the main thread and sends the user on according to the server's reply.
 * doInBackground posts JSON to the URL in params[0], either a login and password (typeLogin 0) or
 * a userID and accessToken pair (1 or 2), and reduces the reply to a status-code string or the 200
 * body. onPostExecute, on the UI thread, maps those codes to toasts, an alert or the sign-up
 * screen, and parses a JSON body for token, usuario and ambientes. With one ambiente it finishes
 * the login through continueMethod; with several it chains GetAmbientes, a choice dialog and
 * UpdateToken, and UpdateToken calls continueMethod with the token the server returns for the
 * chosen ambiente. The usuario field is shared by these steps: doInBackground fills it first and
 * the parsed response later replaces it.
 */
package com.galmenix.autenticadorcadastro.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.activity.AlertLiberarEmail;
import com.galmenix.autenticadorcadastro.activity.CadastroActivity;
import com.galmenix.autenticadorcadastro.activity.LoginActivity;
import com.galmenix.autenticadorcadastro.activity.RedefinirSenhaActivity;
import com.galmenix.autenticadorcadastro.entity.Ambiente;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params passed to execute are laid out as follows: [0] is the login URL, [1] is the login or
 * userID, [2] is the password or accessToken, and [3] and [4] are the username and email, which
 * are read only for typeLogin 1 and 2.
 */
public class LoginAsync extends AsyncTask<String, Void, String> {

    /**
     * The same client instance also serves the PUT request in UpdateToken.
     */
    private HttpClient httpClient;
    /**
     * Bound to the namePref preference store; it saves the login type, user and token, and also
     * supplies the GET helper and the stream-to-string helper used below.
     */
    private UserSessionManager session;
    private Context context;

    private ProgressDialog dialog;
    private Drawable progressDrawable;


    /**
     * 0, 1 and 2 select the request branch in methodLogin and are saved through salvaTipoLogin as
     * "Normal", "Facebook" and "Google" respectively.
     */
    private int typeLogin;

    /**
     * Starts empty. Social logins fill it in doInBackground so a 401 can hand it to
     * CadastroActivity. On success it is replaced by the user parsed from the response.
     */
    private Usuario usuario;
    /**
     * Kept only so continueMethod can store it alongside the login when typeLogin is 0.
     */
    private String password;
    /**
     * Compared with agenda_app_id to decide whether locally saved user data is restored after
     * login.
     */
    private String appID;

    private String namePref;

    /**
     * Relative path appended to url_autenticador to list the user's ambientes.
     */
    private static final String URL_AMBIENTES = "v1/ambientes-de-acesso?preencher=usuario";
    /**
     * The chosen ambiente's id is appended to this path.
     */
    private static final String URL_UPDATE_TOKEN = "v1/ambientes-atualiza-token/";


    /**
     * Must be built on the UI thread because it creates the ProgressDialog. The context must also
     * be a LoginActivity, since continueMethod casts it to one.
     */
    public LoginAsync(Context context, int typeLogin, String password, String namePref, String appId) {
        this.context = context;
        this.httpClient = CustomHttpClient.getHttpClient();
        session = new UserSessionManager(context, namePref);
        this.typeLogin = typeLogin;
        usuario = new Usuario();
        this.password = password;
        this.namePref = namePref;
        this.appID = appId;
        dialog = new ProgressDialog(context);
        progressDrawable = context.getDrawable(R.drawable.custom_progress_dialog);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown before the background work starts; the dismiss at the end of onPostExecute closes
        // it.
        dialog.setIndeterminateDrawable(progressDrawable);
        dialog.setMessage(context.getString(R.string.str_message_login));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected String doInBackground(String... params) {
        // Runs on a worker thread and returns "" on a network or JSON failure or on any unmapped
        // status code.
        return methodLogin(params);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        String token = "";

        // "" arrives on several paths: a thrown IOException, a code such as 404 that methodLogin
        // does not map, or a 200 reply with a null stream. For example, a 404 ends here with the
        // generic error toast.
        if (s.equals("500") || s.equals("403") || s.equals("")) {
            Toasty.error(context, context.getString(R.string.str_login_error), Toast.LENGTH_LONG, true).show();

        } else if (s.equals("406")) {
            // A 406 shows a notice with only an OK button and does not navigate anywhere.
            AlertDialog.Builder confirm = new AlertDialog.Builder(context);
            confirm.setIcon(android.R.drawable.ic_dialog_alert);
            confirm.setTitle(context.getString(R.string.str_title_aviso));
            confirm.setMessage(context.getString(R.string.str_email_ativado));
            confirm.setPositiveButton(android.R.string.ok, null);

            // This local shadows the progress dialog field. The dismiss below sits outside this
            // block, so it still closes the field.
            AlertDialog dialog = confirm.create();
            dialog.show();

        } else if (s.equals("401")) {
            // A 401 on a password login only shows a toast. On a social login, the partly filled
            // usuario (social id, token, username, email) goes to CadastroActivity with a type
            // equal to typeLogin, which requires Usuario to be Serializable or Parcelable.
            if (typeLogin == 0) {
                Toasty.warning(context, context.getString(R.string.str_message_user_senha_incorreto), Toast.LENGTH_LONG, true).show();
            } else if (typeLogin == 2) {
                Intent in = new Intent(context, CadastroActivity.class);
                in.putExtra("user", usuario);
                in.putExtra("type", 2);
                in.putExtra("namePref", namePref);
                context.startActivity(in);

                Toasty.info(context, context.getString(R.string.str_login_fb_message), Toast.LENGTH_LONG, true).show();

            } else if (typeLogin == 1) {
                Intent in = new Intent(context, CadastroActivity.class);
                in.putExtra("user", usuario);
                in.putExtra("type", 1);
                in.putExtra("namePref", namePref);
                context.startActivity(in);

                Toasty.info(context, context.getString(R.string.str_login_fb_message), Toast.LENGTH_LONG, true).show();
            }

        } else {

            try {
                // A body that is not a JSON object falls into the catch and shows the generic
                // error toast.
                JSONObject object = new JSONObject(s);

                //pegando o token do usuário
                if (!object.isNull("token")) {
                    token = object.getString("token");
                }

                //Fazendo conversão para o objeto de usuário
                if (!object.isNull("usuario")) {
                    String user = object.getString("usuario");
                    // If "usuario" is absent, usuario keeps whatever methodLogin set, which for
                    // typeLogin 0 is an empty Usuario.
                    usuario = session.returnUsuarioNew(user);
                }

                if (!object.isNull("ambientes")) {
                    JSONArray array = object.getJSONArray("ambientes");

                    //um único ambiente: segue direto com o login
                    if (array.length() == 1) {
                        continueMethod(token);

                        //mais de um ambiente: o usuário seleciona em qual entrará
                    } else if (array.length() > 1) {
                        // GetAmbientes expects {url, token} and keeps the token so it can forward
                        // it to the choice dialog.
                        String[] dados = {context.getString(R.string.url_autenticador) + URL_AMBIENTES, token};
                        new GetAmbientes().execute(dados);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Toasty.error(context, context.getString(R.string.str_login_error), Toast.LENGTH_LONG, true).show();
            }

        }

        //fecha o loading
        dialog.dismiss();
    }

    /**
     * Builds two lists in the same order: the Ambiente objects and their adapter labels. Because
     * they share indexes, the clicked position selects the matching Ambiente. A JSONException on
     * item i stops the loop, and the dialog shows only the first i entries; for example, if the
     * third of three items lacks "usuario", two choices are shown.
     */
    private void createAlertList(JSONArray array, final String token) {

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                context,
                android.R.layout.select_dialog_item);

        final ArrayList<Ambiente> ambientes = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json_data = array.getJSONObject(i);

                JSONObject dados_user = json_data.getJSONObject("usuario");

                Ambiente ambiente = new Ambiente(json_data.getString("_id"),
                        json_data.getString("descricao"),
                        dados_user.getString("nome"));
                ambientes.add(ambiente);

                // The label takes the form "descricao (nome)", with the user's name taken from the
                // nested usuario object.
                arrayAdapter.add(ambiente.getDescricao() + " (" + ambiente.getNomeUser() + ")");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog cannot be cancelled, so leaving it means picking an entry. Each click starts
        // an UpdateToken for the chosen id, authorised with the token from the first login.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_select_ambiente))
                .setCancelable(false)
                .setAdapter(
                        arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String[] dados = {context.getString(R.string.url_autenticador) + URL_UPDATE_TOKEN + ambientes.get(which).getId(), token};
                                new UpdateToken().execute(dados);
                            }
                        }
                );
        builder.show();
    }

    /**
     * The three branches differ only in their JSON fields and in the login type they save. Every
     * request carries tipo 1.
     */
    private String methodLogin(String[] dados) {
        String resultado = "";
        HttpPost httpPost;
        HttpResponse httpResponse = null;


        try {

            if (typeLogin == 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("usuario", dados[1]);
                jsonObject.accumulate("senha", dados[2]);
                jsonObject.accumulate("tipo", 1);

                String json = jsonObject.toString();

                httpPost = new HttpPost(dados[0]);
                StringEntity se1 = new StringEntity(json);
                httpPost.setEntity(se1);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpResponse = this.httpClient.execute(httpPost);

                // Saved as soon as execute returns, before the status is checked, so a rejected
                // login still records its type. It is not saved if execute throws.
                session.salvaTipoLogin("Normal");

            } else if (typeLogin == 1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("userID", dados[1]);
                jsonObject.accumulate("accessToken", dados[2]);
                jsonObject.accumulate("tipo", 1);

                // Filled before the request so the 401 branch in onPostExecute can pass these
                // values on to sign-up.
                usuario.setCodigoFb(dados[1]);
                usuario.setToken(dados[2]);
                usuario.setUsername(dados[3]);
                usuario.setEmail(dados[4]);

                String json = jsonObject.toString();

                httpPost = new HttpPost(dados[0]);
                StringEntity se1 = new StringEntity(json);
                httpPost.setEntity(se1);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpResponse = this.httpClient.execute(httpPost);

                session.salvaTipoLogin("Facebook");

            } else if (typeLogin == 2) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("userID", dados[1]);
                jsonObject.accumulate("accessToken", dados[2]);
                jsonObject.accumulate("tipo", 1);

                usuario.setCodigoFb(dados[1]);
                usuario.setToken(dados[2]);
                usuario.setUsername(dados[3]);
                usuario.setEmail(dados[4]);

                String json = jsonObject.toString();

                httpPost = new HttpPost(dados[0]);
                StringEntity se1 = new StringEntity(json);
                httpPost.setEntity(se1);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpResponse = this.httpClient.execute(httpPost);

                session.salvaTipoLogin("Google");
            }

            // The stream is opened for every reply but read only when the status is 200.
            InputStream inputStream = httpResponse.getEntity().getContent();
            StatusLine statusLine = httpResponse.getStatusLine();
            int cod = statusLine.getStatusCode();

            // Only these five codes are mapped. Any other code leaves resultado as "", which
            // onPostExecute treats as an error.
            if (cod == 500) {
                resultado = "500";
            } else if (cod == 403) {
                resultado = "403";
            } else if (cod == 401) {
                resultado = "401";
            } else if (cod == 406) {
                resultado = "406";
            } else if (cod == 200) {
                if (inputStream != null) {
                    // A 200 body is returned raw so that onPostExecute can parse token, usuario
                    // and ambientes from it.
                    resultado = session.convertInputStreamToString(inputStream);
                } else {
                    resultado = "";
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * The order of checks matters. senhaRedefinida is checked first, so a user who also has an
     * unconfirmed email goes to password reset. Only the last branch creates the login session and
     * closes LoginActivity. For typeLogin 0, the credentials are stored in every branch as long as
     * usuario is not null.
     */
    private void continueMethod(String token) {

        if (usuario != null) {

            if (usuario.isSenhaRedefinida()) {
                // The user is saved before RedefinirSenhaActivity opens, but no login session is
                // created on this path.
                session.salvaUsuario(usuario);
                Intent in = new Intent(context, RedefinirSenhaActivity.class);
                in.putExtra("namePref", namePref);
                context.startActivity(in);
            } else if (!usuario.isEmailConfirmado()) {
                Intent inte = new Intent(context, AlertLiberarEmail.class);
                inte.putExtra("message", context.getString(R.string.str_email_ativado));
                inte.putExtra("email", usuario.getEmail());
                inte.putExtra("namePref", namePref);
                context.startActivity(inte);

                logoutFace();
            } else {

                // Restoring saved data happens before salvaUsuario, and only for this app ID.
                if (appID.equals(context.getString(R.string.agenda_app_id))) {
                    //restaura os dados salvos localmente do usuário

                    verificaUsuariosSalvos();
                }

                // Creating user login session
                session.createUserLoginSession();

                session.salvaUsuario(usuario);

                session.salvaSeEfetuouLogin(true);

                session.salvaTokenCsrf(token);

                // This cast fails with a ClassCastException if the task was started from any other
                // context.
                LoginActivity activity = (LoginActivity) context;
                activity.finish();
            }

            if (typeLogin == 0) {
                // This runs even on the password-reset and unconfirmed-email paths, because it
                // sits outside the if-chain.
                session.salvaUsuarioLogin(usuario.getLogin(), password);
            }

        } else {
            Toasty.error(context, context.getString(R.string.str_login_error), Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * dadosUserLogout holds a JSON array of objects keyed by user id. Each entry needs an
     * "eventos" array and may carry eventosOff, notiAlarm and notiConfig. Missing optional values
     * reach salvaTudo as null, null and -1.
     */
    private void verificaUsuariosSalvos() {
        String dadosUser = session.pref.getString("dadosUserLogout", "");
        if (!dadosUser.equals("")) {
            String idUserStr = usuario.getId();
            String eventosOffline = null;
            String notiAlarmStr = null;
            int notiConfig = -1;

            try {
                JSONArray jsonArray = new JSONArray(dadosUser);

                // The one-element case and the loop do the same work. In the loop, salvaTudo runs
                // once per matching element, and optional values carry over between matches
                // because the locals are never reset. For example, if the first match has
                // notiConfig 3 and the second lacks it, the second call also gets 3.
                if(jsonArray.length() == 1){
                    JSONObject dados = jsonArray.getJSONObject(0);

                    if (!dados.isNull(idUserStr)) {

                        JSONObject idUserObj = dados.getJSONObject(idUserStr);
                        // getJSONArray throws if "eventos" is missing; the catch then skips this
                        // element and every later one.
                        JSONArray eventosArray = idUserObj.getJSONArray("eventos");

                        if(!idUserObj.isNull("eventosOff")){
                            JSONArray eventosOff = idUserObj.getJSONArray("eventosOff");
                            eventosOffline = eventosOff.toString();
                        }

                        if(!idUserObj.isNull("notiAlarm")){
                            JSONArray notiAlarm = idUserObj.getJSONArray("notiAlarm");
                            notiAlarmStr = notiAlarm.toString();
                        }

                        if(!idUserObj.isNull("notiConfig")){
                            notiConfig = idUserObj.getInt("notiConfig");
                        }

                        session.salvaTudo(eventosArray.toString(), eventosOffline, notiAlarmStr, notiConfig);
                    }

                } else if(jsonArray.length() > 1){
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dados = jsonArray.getJSONObject(i);
                        if (!dados.isNull(idUserStr)) {

                            JSONObject idUserObj = dados.getJSONObject(idUserStr);
                            JSONArray eventosArray = idUserObj.getJSONArray("eventos");

                            if(!idUserObj.isNull("eventosOff")){
                                JSONArray eventosOff = idUserObj.getJSONArray("eventosOff");
                                eventosOffline = eventosOff.toString();
                            }

                            if(!idUserObj.isNull("notiAlarm")){
                                JSONArray notiAlarm = idUserObj.getJSONArray("notiAlarm");
                                notiAlarmStr = notiAlarm.toString();
                            }

                            if(!idUserObj.isNull("notiConfig")){
                                notiConfig = idUserObj.getInt("notiConfig");
                            }

                            session.salvaTudo(eventosArray.toString(), eventosOffline, notiAlarmStr, notiConfig);

                        }
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void logoutFace() {
        LoginActivity login = new LoginActivity();
        login.callFacebookLogout();
    }

    /**
     * Fetches the ambiente list with session.requestGet. The token is stored in doInBackground and
     * read in onPostExecute, and AsyncTask makes the worker thread's write visible on the UI
     * thread.
     */
    private class GetAmbientes extends AsyncTask<String, Void, String> {

        String token;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A body that is not a JSON array is only logged, and no choice dialog appears.
            if (s.equals("500") || s.equals("403") || s.equals("")) {

                Toasty.error(context, context.getString(R.string.str_login_error), Toast.LENGTH_LONG, true).show();

            } else {

                try {
                    JSONArray array = new JSONArray(s);
                    createAlertList(array, token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        protected String doInBackground(String... params) {
            token = params[1];
            return session.requestGet(params);
        }
    }

    /**
     * Sends a PUT to the chosen ambiente's update URL, authorised with the first login's token.
     * The token in the reply replaces that earlier token when it is passed to continueMethod.
     */
    private class UpdateToken extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("500") || s.equals("403") || s.equals("")) {

                Toasty.error(context, context.getString(R.string.str_login_error), Toast.LENGTH_LONG, true).show();

            } else {
                try {
                    JSONObject object = new JSONObject(s);

                    // A reply without "token" throws here, and the login is left unfinished
                    // without a toast.
                    continueMethod(object.getString("token"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream inputStream = null;
            String result = "";

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("tipo", 1);

                String json = jsonObject.toString();

                StringEntity se1 = new StringEntity(json);
                HttpPut httpPut = new HttpPut(params[0]);
                httpPut.setEntity(se1);

                // Set some headers to inform server about the type of the content
                httpPut.setHeader("Accept", "application/json");
                httpPut.setHeader("Content-type", "application/json");
                // The token is sent with a "JWT " prefix in the Authorization header.
                httpPut.setHeader("Authorization", "JWT " + params[1]);

                // Execute PUT request to the given URL
                HttpResponse httpResponse = httpClient.execute(httpPut);

                // receive response as inputStream
                StatusLine statusLine = httpResponse.getStatusLine();

                inputStream = httpResponse.getEntity().getContent();

                // Only 500, 403 and 200 are mapped, so a 401 or any other code yields "" and the
                // generic error toast.
                int cod = statusLine.getStatusCode();
                if (cod == 500) {
                    result = "500";
                } else if (cod == 403) {
                    result = "403";
                } else if (cod == 200) {

                    // convert inputstream to string
                    if (inputStream != null)
                        result = session.convertInputStreamToString(inputStream);
                    else
                        result = "";
                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}

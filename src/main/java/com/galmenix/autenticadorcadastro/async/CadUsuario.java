/*
 * Registers a new user by POSTing its fields as JSON on a background thread, then turns the HTTP
 * status into a result string. The UI thread maps that string to a toast, a blocking alert or a
 * list of server errors. The constructor fetches the shared HTTP client and builds the progress
 * dialog; onPreExecute shows it, doInBackground passes the first URL to postCadastro, and
 * onPostExecute reads the result and dismisses the dialog. The tipo field is shared by both
 * threads: 1 adds Facebook fields, 2 adds Google fields, and 1 also triggers a Facebook logout
 * after the result is handled.
 */
package com.galmenix.autenticadorcadastro.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.activity.CadastroActivity;
import com.galmenix.autenticadorcadastro.activity.LoginActivity;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a URL string, reports no progress, and returns a string that is a status marker, a
 * response body or empty.
 */
public class CadUsuario extends AsyncTask<String, Void, String> {

    private ProgressDialog dialog;
    private Context context;
    /**
     * Defaults to 0; only 1 and 2 add social-login fields, and any other value sends just the
     * common fields.
     */
    private int tipo = 0;
    private UserSessionManager session;
    private Usuario usuario;
    private HttpClient httpClient;
    private Drawable progressDrawable;

    public CadUsuario(Context context, int tipo, Usuario user, String namePref) {
        this.context = context;
        this.httpClient = CustomHttpClient.getHttpClient();
        this.tipo = tipo;
        // In this class the session is used only to read response bodies into strings.
        this.session = new UserSessionManager(context, namePref);
        this.usuario = user;
        dialog = new ProgressDialog(context);
        this.progressDrawable = context.getDrawable(R.drawable.custom_progress_dialog);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.setIndeterminateDrawable(progressDrawable);
        dialog.setMessage(context.getString(R.string.str_message_salvando));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is used, so execute must be given at least one.
        return postCadastro(urls[0], usuario);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The 500 and 403 markers share the generic save error with the empty string, which is
        // left by an exception or by an unhandled status such as 404.
        if (result.equals("500") || result.equals("403") || result.equals("")) {
            Toasty.error(context, context.getString(R.string.str_error_salvar), Toast.LENGTH_LONG, true).show();
        } else if (result.equals("201")) {
            // 201 means the account was created; the alert cannot be dismissed except by OK, and
            // OK finishes the host, so the context must be a CadastroActivity or the cast fails.
            AlertDialog.Builder alerta = new AlertDialog.Builder(context);
            alerta.setIcon(android.R.drawable.ic_dialog_alert);
            alerta.setMessage(context.getString(R.string.str_email_ativado));
            alerta.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CadastroActivity activity = (CadastroActivity) context;
                    activity.finish();
                }
            });
            alerta.setTitle(R.string.str_title_aviso);
            alerta.setCancelable(false);
            alerta.show();
        } else {
            // Any other string is a 200 or 422 body; if its JSON has a non-null error array, each
            // entry becomes one line, e.g. ["a","b"] shows "a\nb\n", while JSON without error
            // shows nothing.
            try {
                JSONObject object = new JSONObject(result);
                if (!object.isNull("error")) {
                    JSONArray array = object.getJSONArray("error");
                    String error = "";
                    for (int i = 0; i < array.length(); i++) {
                        error += array.getString(i) + "\n";
                    }
                    AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                    alerta.setIcon(android.R.drawable.ic_dialog_alert);
                    alerta.setMessage(error);
                    alerta.setPositiveButton(android.R.string.ok, null);
                    alerta.setTitle(R.string.str_title_aviso);
                    alerta.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toasty.error(context, context.getString(R.string.str_error_salvar), Toast.LENGTH_LONG, true).show();
            }
        }
        // This runs after every outcome, success or error, so a Facebook sign-up always ends with
        // callFacebookLogout.
        if (tipo == 1) {
            LoginActivity login = new LoginActivity();
            login.callFacebookLogout();
        }
        // The progress dialog is closed only after the toast or alert has been raised.
        dialog.dismiss();
    }

    private String postCadastro(String url, Usuario usuario) {
        HttpResponse httpResponse;
        String resultado = "";
        try {
            HttpPost httpPost = new HttpPost(url);
            JSONObject jsonObject = new JSONObject();

            // On a fresh object accumulate acts like put for each key; termos is always sent as
            // true.
            jsonObject.accumulate("nome", usuario.getUsername());
            jsonObject.accumulate("cpfCnpj", usuario.getCpfCnpj());
            jsonObject.accumulate("usuario", usuario.getLogin());
            jsonObject.accumulate("senha", usuario.getPassword());
            jsonObject.accumulate("email", usuario.getEmail());
            jsonObject.accumulate("profissao", usuario.getProfissao());
            jsonObject.accumulate("telefone", usuario.getTelefone());
            jsonObject.accumulate("celular", usuario.getCelular());
            jsonObject.accumulate("notificacoes", usuario.isNotificacoes());
            jsonObject.accumulate("termos", true);
            // Both social types send the same getCodigoFb value, under facebookId for 1 or
            // googleId for 2.
            if (tipo == 1) {
                jsonObject.accumulate("accessToken", usuario.getToken());
                jsonObject.accumulate("facebookId", usuario.getCodigoFb());
            } else if (tipo == 2) {
                jsonObject.accumulate("accessToken", usuario.getToken());
                jsonObject.accumulate("googleId", usuario.getCodigoFb());
            }

            String json = jsonObject.toString();

            StringEntity se = new StringEntity(json, HTTP.UTF_8);
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            httpResponse = httpClient.execute(httpPost);

            // The body stream is taken before the status is checked, but it is read only for 500,
            // 422 and 200.
            InputStream inputStream = httpResponse.getEntity().getContent();

            StatusLine statusLine = httpResponse.getStatusLine();
            int cod = statusLine.getStatusCode();
            // The 500 body is printed and replaced by the marker, so onPostExecute never sees its
            // text.
            if (cod == 500) {
                String erro = session.convertInputStreamToString(inputStream);
                System.out.println(erro);
                resultado = "500";
            } else if (cod == 403) {
                resultado = "403";
            } else if (cod == 422) {
                // A 422 body is returned raw so onPostExecute can list its error array.
                resultado = session.convertInputStreamToString(inputStream);
            } else if (cod == 200) {
                resultado = inputStream != null ? session.convertInputStreamToString(inputStream) : "";
            } else if (cod == 201) {
                // The 201 body is ignored; only the marker matters.
                resultado = "201";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultado;
    }

}

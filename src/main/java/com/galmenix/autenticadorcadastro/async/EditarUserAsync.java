/*
 * Runs the profile update on a background thread, with a progress dialog shown from onPreExecute
 * until onPostExecute starts. doInBackground passes the first URL to dadosPessoais, which builds
 * the JSON body, adds the stored token as an Authorization header and returns the 200 body, a 500
 * or 403 marker, or an empty string. onPostExecute turns the markers and the empty string into an
 * error toast. Otherwise it parses and saves the returned user and, when a new password was
 * entered, stores the login with that password.
 */
package com.galmenix.autenticadorcadastro.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galmenix.autenticadorcadastro.R;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the edited login, e-mails and optional new password as a PUT, then stores the returned user
 * locally.
 */
public class EditarUserAsync extends AsyncTask<String, Void, String> {

    private ProgressDialog dialog;
    private Context context;
    /**
     * Holds the edited values, which are read in the background and again on the UI thread.
     */
    private Usuario user;
    private HttpClient httpClient;
    private UserSessionManager session;
    private Drawable progressDrawable;

    public EditarUserAsync(Context cont, Usuario user, String namePref) {
        this.context = cont;
        this.user = user;
        session = new UserSessionManager(cont, namePref);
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
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog closes before any outcome is shown.
        dialog.dismiss();
        if (result.equals("500") || result.equals("403") || result.equals("")) {
            Toasty.error(context, context.getString(R.string.str_error_salvar), Toast.LENGTH_LONG, true).show();
        } else {
            // A body that returnUsuarioNew cannot turn into a user is not saved, yet the success
            // toast still appears.
            Usuario usuario = session.returnUsuarioNew(result);
            if (usuario != null)
                session.salvaUsuario(usuario);

            // Only a non-null, non-empty new password replaces the stored login pair.
            String novaS = user.getNovaSenha();
            if (novaS != null && !novaS.equals("")) {
                session.salvaUsuarioLogin(user.getLogin(), user.getNovaSenha());
            }
            Toasty.success(context, context.getString(R.string.str_message_user_alteracao_success), Toast.LENGTH_LONG, true).show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first URL is used, so execute must be given at least one.
        return dadosPessoais(params[0]);
    }

    private String dadosPessoais(String url) {
        HttpResponse httpResponse;
        String result = "";
        // The token is read from the session's preferences under tokenCsrf and sent with the JWT
        // prefix.
        String csrfmiddlewaretoken = session.pref.getString("tokenCsrf", "");
        httpClient = CustomHttpClient.getHttpClient();
        try {
            HttpPut httpPut = new HttpPut(url);

            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("_id", user.getId());
            jsonObject.accumulate("usuario", user.getLogin());
            // senha is sent only when a new password was typed, while senhaAtual always carries
            // the current password.
            if (!user.getNovaSenha().equals(""))
                jsonObject.accumulate("senha", user.getNovaSenha());
            jsonObject.accumulate("email", user.getEmail());
            jsonObject.accumulate("emailSecundario", user.getEmailSecundario());
            jsonObject.accumulate("senhaAtual", user.getPassword());

            String json = jsonObject.toString();

            StringEntity se = new StringEntity(json, HTTP.UTF_8);
            httpPut.setEntity(se);
            httpPut.setHeader("Authorization", "JWT " + csrfmiddlewaretoken);
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");

            httpResponse = httpClient.execute(httpPut);

            InputStream inputStream = httpResponse.getEntity().getContent();

            StatusLine statusLine = httpResponse.getStatusLine();
            int cod = statusLine.getStatusCode();
            // For 500 the body is consumed and then replaced by the marker.
            if (cod == 500) {
                result = session.convertInputStreamToString(inputStream);
                result = "500";
            } else if (cod == 403) {
                result = "403";
            } else if (cod == 422) {
                String responseMsg = session.convertInputStreamToString(inputStream);
                System.out.println(responseMsg);
            } else if (cod == 200) {
                result = inputStream != null ? session.convertInputStreamToString(inputStream) : "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}

/*
 * Lets a user set a new password on the server and keep it in local session storage. A button
 * click runs the checks in order: both fields filled, then equal, then at least 6 characters. Only
 * then does the RedefinirSenha task start. That task shows a progress dialog, calls
 * redefinirSenhaPost in the background, and reads the JSON reply on the main thread.
 * redefinirSenhaPost sends a CSRF header taken from preferences and, on success, stores the
 * refreshed csrftoken cookie for the next request.
 */
package com.galmenix.autenticadorcadastro.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.Validador;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RedefinirSenhaActivity extends AppCompatActivity {

    private TextInputLayout inputLayoutNovaS;
    private EditText edtNovaSenha;
    private EditText edtRepeteSenha;
    private TextInputLayout inputLayoutConfNovaS;
    private Button btnRedefinir;
    private Gson gson;
    private UserSessionManager session;
    private Bundle extras;
    private Validador validador;
    private static final String URL_REDEFINIR_SENHA_PROVISORIA = "authz/definirsenha/";
    /**
     * Shared client from CustomHttpClient. redefinirSenhaPost casts it to DefaultHttpClient to
     * read its cookie store.
     */
    private HttpClient httpClient = CustomHttpClient.getHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redefinir_senha);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        extras = getIntent().getExtras();
        // The session uses the preference name passed by the caller. Password data and the CSRF
        // token are read from and written to that storage.
        if (extras.containsKey("namePref")) {
            session = new UserSessionManager(this, extras.getString("namePref"));
        }

        gson = new Gson();

        validador = new Validador();

        inputLayoutNovaS = findViewById(R.id.inputLayoutNovaSenha);
        inputLayoutConfNovaS = findViewById(R.id.inputLayoutConfNovaSenha);
        edtNovaSenha = findViewById(R.id.edtNovaSenha);
        edtRepeteSenha = findViewById(R.id.edtRepeteNovaSenha);
        btnRedefinir = findViewById(R.id.buttonRedefinir);

        btnRedefinir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Valida a Nova senha
                boolean senhaNova = Validador.validaCampoNotNullInput(edtNovaSenha, getString(R.string.str_vincula_user_field_not_null), true, inputLayoutNovaS);

                //Valida a repetição da nova senha
                boolean repeteSenha = Validador.validaCampoNotNullInput(edtRepeteSenha, getString(R.string.str_vincula_user_field_not_null), true, inputLayoutConfNovaS);


                // Equality is checked only when both fields are filled, and length only when they
                // match. For example, "abc" and "abc" pass equality but fail the 6-character
                // check, so no request is sent.
                boolean senhaIguais = false;

                if (senhaNova && repeteSenha) {
                    //valida se as senha são iguais
                    senhaIguais = Validador.validaCamposIguais(edtNovaSenha, edtRepeteSenha);

                    if (!senhaIguais) {
                        inputLayoutConfNovaS.setError(getResources().getString(R.string.str_message_senha_diferentes));
                        inputLayoutConfNovaS.setFocusable(true);
                        edtRepeteSenha.requestFocus();
                    } else {
                        inputLayoutConfNovaS.setErrorEnabled(false);
                    }
                }

                boolean senha6Caracter = false;

                if (senhaIguais) {
                    //valida se a senha possui pelo menos 6 caracteres
                    senha6Caracter = Validador.validaMinCaracterInput(edtNovaSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutNovaS);
                }

                if (senha6Caracter) {
                    // The new password goes to the constructor, and the full endpoint URL goes in
                    // as params[0].
                    new RedefinirSenha(edtNovaSenha.getText().toString()).execute(getString(R.string.url_autenticador) + URL_REDEFINIR_SENHA_PROVISORIA);
                }
            }

        });
    }

    private class RedefinirSenha extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;
        private String novaSenha;

        RedefinirSenha(String novaSenha) {
            this.novaSenha = novaSenha;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(RedefinirSenhaActivity.this, getString(R.string.str_message_aguarde), getString(R.string.str_message_salvando));
        }

        @Override
        protected String doInBackground(String... params) {
            return redefinirSenhaPost(params[0], novaSenha);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String resultado = "";
            String message = "";

            dialog.dismiss();

            // The sentinels "500", "403" and "" that redefinirSenhaPost returns all map to the
            // same generic error toast.
            if (result.equals("500") || result.equals("403") || result.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.str_login_error, Toast.LENGTH_LONG).show();
            } else {
                JSONObject json;
                // If parsing fails, resultado stays "" and neither branch below runs, so only the
                // error toast appears.
                try {
                    json = new JSONObject(result);
                    resultado = json.getString("result");
                    message = json.getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.str_login_error, Toast.LENGTH_LONG).show();
                }

                if (resultado.equals("success")) {
                    // Reads the stored user JSON from the "usuario" preference and replaces its
                    // password with the new one. The user is then saved again as a "Normal" login
                    // with matching credentials.
                    String usuarioJson = session.pref.getString("usuario", "");
                    Usuario user = gson.fromJson(usuarioJson, Usuario.class);
                    user.setPassword(edtNovaSenha.getText().toString());
                    session.salvaUsuario(user);
                    session.salvaTipoLogin("Normal");
                    session.salvaUsuarioLogin(user.getLogin(), user.getPassword());

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    // Opens the login session before closing this screen.
                    session.createUserLoginSession();
                    finish();
                }
                // A server-reported "error" is shown as a dialog with the server's message, and
                // the screen stays open.
                if (resultado.equals("error")) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(RedefinirSenhaActivity.this);
                    alerta.setIcon(android.R.drawable.ic_dialog_alert);
                    alerta.setMessage(message);
                    alerta.setPositiveButton(android.R.string.ok, null);
                    alerta.setTitle(R.string.str_title_aviso);
                    alerta.show();
                }
            }
        }
    }

    /**
     * Returns "500" or "403" for those status codes, the response body for 200, and "" for any
     * other status, an empty body or any exception.
     */
    private String redefinirSenhaPost(String url, String novaSenha) {
        InputStream inputStream;
        String result;
        // CSRF token saved from an earlier response, or "" when none has been stored yet.
        String csrfmiddlewaretoken = session.pref.getString("tokenCsrf", "");
        DefaultHttpClient client = (DefaultHttpClient) httpClient;

        HttpResponse httpResponse;
        HttpPost httpPost;
        int cod;

        try {
            httpPost = new HttpPost(url);

            JSONObject jsonObject = new JSONObject();
            // Request body is a JSON object with the single key "password", encoded as UTF-8.
            jsonObject.accumulate("password", novaSenha);
            String json = jsonObject.toString();

            StringEntity se = new StringEntity(json, "UTF-8");

            httpPost.setEntity(se);

            //Seta o tokenCSRF
            httpPost.setHeader("X-CSRFToken", csrfmiddlewaretoken);

            httpPost.setHeader("Accept", "application/json");

            httpResponse = httpClient.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            cod = statusLine.getStatusCode();

            // The body stream is taken before the status check, but it is read only on a 200.
            inputStream = httpResponse.getEntity().getContent();

            if (cod == 500) {
                return "500";
            } else if (cod == 403) {
                return "403";
            } else if (cod == 200) {


                if (inputStream != null) {
                    result = session.convertInputStreamToString(inputStream);

                    // After a successful call, the value of any "csrftoken" cookie in the client's
                    // store is saved, so the next request sends the current token.
                    CookieStore cookieStore = client.getCookieStore();
                    List<Cookie> cookiestoken = cookieStore.getCookies();

                    if (cookiestoken != null) {
                        for (Cookie c : cookiestoken) {
                            if (c.getName().equals("csrftoken")) {
                                //envia o valor do token CSRF gerado para a sessão
                                session.salvaTokenCsrf(c.getValue());
                            }
                        }
                    }

                } else {
                    result = "";
                }
            } else {
                result = "";
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }
}

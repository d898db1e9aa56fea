/*
 * Shows a message passed in the launching intent and lets the user either close the screen or ask
 * the server to resend an email for the address it was given. The resend button starts an
 * AsyncTask: its background step sends an HTTP GET through a shared static client and turns the
 * reply into a string code or body, and its UI step parses that string as JSON to choose an error
 * toast or a confirmation dialog. Reading a 200 body goes through the session object, which is
 * only built when the intent carries "namePref", so a successful request relies on that extra.
 */
package com.galmenix.autenticadorcadastro.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertLiberarEmail extends AppCompatActivity {

    /**
     * Path and query prefix that is placed after the base URL resource; the email value is
     * appended directly after "username=".
     */
    private static final String URL_REENVIAR = "authz/emailcadastro/?username=";
    private TextView txtMessage, txtCaraTriste;
    private Button btnOk, btnReenviar;
    private Bundle extras;
    private UserSessionManager session;
    private String email;
    /* chamada de serviço síncrono */
    static HttpClient httpClient = CustomHttpClient.getHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_liberar_email);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // getting intent data
        extras = getIntent().getExtras();

        // Check if value is in the intent
        if (extras != null && extras.containsKey("namePref")){
            // inicializa sessão
            session = new UserSessionManager(this, extras.getString("namePref"));

        }

        this.txtMessage = (TextView) this.findViewById(R.id.textViewMessageConfir);
        this.txtCaraTriste = (TextView) this.findViewById(R.id.textViewCarinhaTriste);
        this.btnOk = (Button) findViewById(R.id.buttonDadosAcesso);
        this.btnReenviar = (Button) findViewById(R.id.buttonReenviarEmail);

        // The message text is always taken from the extras, but the email only when the "email"
        // key is present.
        if (extras != null) {
            txtMessage.setText(extras.getString("message"));
            if (extras.containsKey("email")) {
                email = extras.getString("email");
            } else {
                // Without an email the sad-face text view is hidden.
                txtCaraTriste.setVisibility(View.GONE);
            }
        }

        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.btnReenviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full URL is the base URL string resource, then this prefix, then the email,
                // so the server receives the address as the username query parameter.
                new ReenviarEmail().execute(getString(R.string.url_autenticador) + URL_REENVIAR + email);
            }
        });
    }

    private class ReenviarEmail extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Modal progress dialog shown before the request starts; onPostExecute dismisses it
            // first on every outcome.
            dialog = ProgressDialog.show(AlertLiberarEmail.this,
                    getString(R.string.str_message_aguarde),
                    getString(R.string.str_message_loading));
        }

        @Override
        protected String doInBackground(String... strings) {
            // Only the first URL argument is used.
            return reenviarEmail(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            dialog.dismiss();

            JSONObject jsonObject;
            String result = "";
            String message = "";

            // "500" and "403" are the marker strings that reenviarEmail returns for those
            // statuses, null comes from an IOException or any other status, and "" from a 200 with
            // no stream; all of these take the generic error toast below.
            if (s != null && !s.equals("500") && !s.equals("403") && !s.equals("")){
                try {
                    jsonObject = new JSONObject(s);
                    result = jsonObject.getString("result");
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If the body is not JSON with both keys, result stays "" and the generic error
                // toast is shown.
                if (result.equals("error")){
                    // An "error" result shows the server's own message rather than the generic
                    // error string.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } else if (result.equals("success")){
                    // On "success" the server message is shown in a dialog whose OK button closes
                    // this screen.
                    AlertDialog.Builder alerta = new AlertDialog.Builder(AlertLiberarEmail.this);
                    alerta.setIcon(android.R.drawable.ic_dialog_alert);
                    alerta.setTitle(R.string.str_title_aviso);
                    alerta.setMessage(message);
                    alerta.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
                    alerta.show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Runs on the background thread. Returns "500" or "403" for those statuses, the body text for
     * 200, and null for any other status or an IOException, which onPostExecute treats as an
     * error.
     */
    private String reenviarEmail(String url) {

        String result = null;

        try {
            HttpGet httpGet = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            InputStream inputStream = httpResponse.getEntity().getContent();


            int cod = statusLine.getStatusCode();

            // For example, a 404 reply matches none of these branches, so result stays null.
            if (cod == 500) {
                result = "500";
            } else if(cod == 403) {
                result = "403";
            } else if (cod == 200){
                if (inputStream != null)
                    result = session.convertInputStreamToString(inputStream);
                else
                    result = "";
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}

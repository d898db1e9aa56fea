/*
 * Stores session state in one named SharedPreferences file: the login type, a Gson-serialized
 * user, tokens, boolean flags, a saved login/password JSON pair and event strings. Every save
 * method writes through the single editor created by the two-argument constructor, so that
 * constructor must run before any save or return call. The return methods read those keys back and
 * parse user JSON in two key layouts into Usuario objects. The class also checks network
 * connectivity and performs a JWT-authorized HTTP GET through CustomHttpClient.
 */
package com.galmenix.autenticadorcadastro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.galmenix.autenticadorcadastro.entity.Usuario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager {

    /**
     * Opened only by the two-argument constructor; the no-argument constructor leaves it and the
     * editor null.
     */
    public SharedPreferences pref;
    /**
     * Shared by every save method, so each apply or commit also flushes any other pending puts on
     * it.
     */
    SharedPreferences.Editor editor;
    Context context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";
    private Gson gson;

    public UserSessionManager() {
    }

    /**
     * Opens the file in private mode and records its own name under the key "namePref".
     */
    public UserSessionManager(Context context, String namePref) {
        this.context = context;
        pref = context.getSharedPreferences(namePref, PRIVATE_MODE);
        editor = pref.edit();
        editor.putString("namePref", namePref);
        editor.apply();
    }

    public void salvaTipoLogin(String tipoLogin) {
        editor.putString("tipoLogin", tipoLogin);
        editor.apply();
    }

    /**
     * Uses commit, which writes synchronously, while most other save methods use the asynchronous
     * apply.
     */
    public void salvaUsuario(Usuario usuario) {
        gson = new Gson();
        String usuarioJson = gson.toJson(usuario);
        editor.putString("usuario", usuarioJson);
        editor.commit();
    }

    public void salvaTokenCsrf(String tokenCsrf) {
        editor.putString("tokenCsrf", tokenCsrf);
        editor.apply();
    }

    public void salvaStatus(boolean status) {
        editor.putBoolean("status", status);
        editor.apply();
    }

    public void salvaIdUsuarioFacebook(String id) {
        editor.putString("idUserFacebook", id);
        editor.apply();
    }

    public void salvaTokenFacebook(String token) {
        editor.putString("tokenFace", token);
        editor.apply();
    }

    /**
     * Returns null until salvaTokenFacebook has stored a token.
     */
    public String returnTokenFace() {
        return pref.getString("tokenFace", null);
    }

    public void salvarUserPassw(boolean visible) {
        editor.putBoolean("userPass", visible);
        editor.apply();
    }

    public boolean returnUserPassw() {
        return pref.getBoolean("userPass", false);
    }

    /**
     * Writes "isLogin", a key separate from the IsUserLoggedIn flag that createUserLoginSession
     * and isUserLoggedIn use.
     */
    public void salvaSeEfetuouLogin(boolean isLogin) {
        editor.putBoolean("isLogin", isLogin);
        editor.apply();
    }

    /**
     * Expects snake_case keys, and every key is required: a missing key or a wrong type throws
     * JSONException, which is printed and turns the result into null, as does null input.
     */
    public Usuario returnUsuario(String usuario) {

        if (usuario != null) {
            try {
                JSONObject jsonObj = new JSONObject(usuario);
                Usuario user = new Usuario();
                user.setId(jsonObj.getString("id"));
                user.setLogin(jsonObj.getString("login"));
                user.setEmail(jsonObj.getString("email"));
                user.setDataNascimento(jsonObj.getString("data_nascimento"));
                user.setUsername(jsonObj.getString("username"));
                user.setDicaSenha(jsonObj.getString("dica_senha"));
                user.setCpfCnpj(jsonObj.getString("cpf_cnpj"));
                user.setProfissao(jsonObj.getString("profissao"));
                user.setCelular(jsonObj.getString("celular"));
                user.setTelefone(jsonObj.getString("telefone"));
                user.setEmailSecundario(jsonObj.getString("email_sec"));
                user.setIe(jsonObj.getString("ie"));
                user.setRazaoSocial(jsonObj.getString("razao_social"));
                user.setEmailConfirmado(jsonObj.getBoolean("email_confirmado"));
                user.setCadastroCompletado(jsonObj.getBoolean("cadastro_completado"));
                user.setSenhaRedefinida(jsonObj.getBoolean("senha_redefinida"));
                user.setNotificacoes(jsonObj.getBoolean("notificacoes"));
                user.setFilhos(jsonObj.getBoolean("filhos"));
                user.setSexo(jsonObj.getString("sexo"));
                user.setFoto(jsonObj.getString("foto"));

                return user;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects the "_id" and camelCase layout; only emailSecundario, senhaRedefinida and foto are
     * optional, and the remaining keys still throw JSONException and yield null when absent.
     */
    public Usuario returnUsuarioNew(String usuario) {

        if (usuario != null) {
            try {
                JSONObject jsonObj = new JSONObject(usuario);
                Usuario user = new Usuario();
                user.setId(jsonObj.getString("_id"));
                user.setLogin(jsonObj.getString("usuario"));
                user.setEmail(jsonObj.getString("email"));
                user.setUsername(jsonObj.getString("nome"));
                user.setCpfCnpj(jsonObj.getString("cpfCnpj"));
                user.setProfissao(jsonObj.getString("profissao"));
                user.setTelefone(jsonObj.getString("telefone"));
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case leaves the field unset.
                if (!jsonObj.isNull("emailSecundario")){
                    user.setEmailSecundario(jsonObj.getString("emailSecundario"));
                }
                user.setEmailConfirmado(jsonObj.getBoolean("emailConfirmado"));
                if (!jsonObj.isNull("senhaRedefinida")){
                    user.setSenhaRedefinida(jsonObj.getBoolean("senhaRedefinida"));
                }

                user.setSexo(jsonObj.getString("sexo"));
                if (!jsonObj.isNull("foto")){
                    user.setFoto(jsonObj.getString("foto"));
                }

                return user;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Saves the pair as one JSON string, e.g. {"login":"ana","passw":"x"}, which returnUserSalvo
     * and returnPassw parse back.
     */
    public void salvaUsuarioLogin(String login, String pass) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.accumulate("login", login);
            jsonParam.accumulate("passw", pass);

            editor.putString("loginPassw", jsonParam.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The returned Usuario carries only login and password; it is null when nothing was saved or
     * the string fails to parse.
     */
    public Usuario returnUserSalvo() {
        String userSalvo = pref.getString("loginPassw", null);
        if (userSalvo != null) {
            try {
                JSONObject jsonObj = new JSONObject(userSalvo);
                Usuario user = new Usuario();
                user.setLogin(jsonObj.getString("login"));
                user.setPassword(jsonObj.getString("passw"));

                return user;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads only the "passw" field of the same saved pair, giving null when it is absent or
     * unparsable.
     */
    public String returnPassw() {
        String userSalvo = pref.getString("loginPassw", null);
        String passw = null;
        if (userSalvo != null) {
            try {
                final JSONObject obj = new JSONObject(userSalvo);
                passw = obj.getString("passw");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return passw;
    }

    /**
     * A null NetworkInfo means there is no active network, so the result is false; a connecting
     * network already counts as online.
     */
    public boolean isOnline(Context cont) {

        ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(cont.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {

            return true;
        }
        return false;
    }

    /**
     * Joins the lines with no separators, so a body of "a\nb" becomes "ab".
     */
    public String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String resulta = "";
        while ((line = bufferedReader.readLine()) != null)
            resulta += line;

        // Closes the caller's stream, so it cannot be read again afterwards.
        inputStream.close();
        return resulta;

    }

    /**
     * Create login session
     */
    public void createUserLoginSession() {
        // Storing login value as TRUE
        editor.putBoolean(IS_USER_LOGIN, true);
        // commit changes
        editor.commit();
    }

    /**
     * Get stored session data
     */
    public boolean isUserLoggedIn() {
        // Stays false until createUserLoginSession has run on this preferences file.
        return pref.getBoolean(IS_USER_LOGIN, false);
    }

    /**
     * A null string or a padrao of -1 leaves the stored value as it was; for example, salvaTudo(e,
     * null, null, -1) updates only "evento".
     */
    public void salvaTudo(String eventoS, String offlineEventos, String alarmeString, int padrao) {

        if (offlineEventos != null) {
            editor.putString("eventosOffline", offlineEventos);
        }
        if (alarmeString != null) {
            editor.putString("haveNoti", alarmeString);
        }
        if (padrao != -1) {
            editor.putInt("notiConfig", padrao);
        }
        // Always written; on Android a null value removes the "evento" key.
        editor.putString("evento", eventoS);
        editor.apply();

    }

    public String requestGet(String[] params) {
        //Criando e definindo valores a string de resultado e retorno
        String result = "";
        //Obtém o cliente de acesso a conexão http
        HttpClient httpClient = CustomHttpClient.getHttpClient();
        try {

            // params must hold the URL at index 0 and the token at index 1; a shorter array throws
            // outside the catch blocks below.
            HttpGet httpGet = new HttpGet(params[0]);
            // The server receives the token in the form "JWT <token>".
            httpGet.setHeader("Authorization", "JWT " + params[1]);


            // Resposta HTTP
            HttpResponse httpResponse = httpClient.execute(httpGet);

            //Recebendo código de resposta
            StatusLine statusLine = httpResponse.getStatusLine();

            //Corpo da resposta
            HttpEntity httpEntity = httpResponse.getEntity();

            //Recebendo inputStream da resposta
            InputStream inputStream = httpEntity.getContent();

            //Recebendo o código de resposta
            int cod = statusLine.getStatusCode();

            //Verificando status de resposta; códigos de erro conhecidos são retornados como texto
            if (cod == 500) {
                // These error codes are returned as their decimal text, so callers tell them apart
                // from a body by comparing strings.
                result = "500";
            } else if (cod == 499) {
                result = "499";
            } else if (cod == 402) {
                result = "402";
            } else if (cod == 403) {
                result = "403";
            } else if (cod == 200) {
                // A 200 response with no content stream yields an empty string.
                if (inputStream != null) {
                    result = convertInputStreamToString(inputStream);
                } else {
                    result = "";
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stays "" for any unlisted status such as 404 and after any caught exception, the same
        // value as an empty 200 body.
        return result;
    }
}

/*
 * Keeps one user's app session in a single SharedPreferences file, named by R.string.name_pref,
 * and does all reads and writes through it and one shared editor. The event list is stored as JSON
 * text under "evento" by salvaEvento, and buscaEventoShared turns it back into Evento objects;
 * addEvento combines the two. Pending offline changes build up under "eventosOffline" through
 * salvaEventoOfiline. On logout, salvaDadosUser must run before the file is cleared, because it
 * bundles this user's events, queue and notification settings into a per-user array that survives
 * the clear. The array, jsonO and json fields are scratch state that these methods share and
 * overwrite.
 */
package com.galmenix.agenda.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.galmenix.agenda.R;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.autenticadorcadastro.activity.LoginActivity;
import com.galmenix.autenticadorcadastro.entity.Usuario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager {

    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared Preferences
    /**
     * Editor for Shared preferences
     */
    SharedPreferences.Editor editor;
    /**
     * Kept for checkLogin, which reads resources and starts LoginActivity from it.
     */
    Context context;

    public SharedPreferences pref;

    // All Shared Preferences Keys
    /**
     * Keys for maintaining user's logged in state
     */
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";


    // Id do APP
    private static final String ID_APP = "4";
    /**
     * Scratch arrays reused and replaced by salvaEvento, buscaEventoShared, salvaEventoOfiline and
     * salvaDadosUser, so none of them can rely on its earlier contents.
     */
    private JSONArray array;
    private JSONObject jsonO;
    /**
     * Built by salvaDadosUser and written back by logoutUser after the clear; starts as "", so a
     * failed build stores an empty value.
     */
    private String dadosUserLogout = "";
    private Gson gson;
    /**
     * Last serialized event list; if serialization throws, salvaEvento stores whatever this held
     * before, which is null on this instance's first call.
     */
    private String json;
    private AgendaDAO agendaDAO;

    // Constructor
    public UserSessionManager(Context context) {
        this.context = context;
        // The same preference name is passed to LoginActivity in checkLogin as "namePref".
        pref = context.getSharedPreferences(context.getResources().getString(R.string.name_pref), PRIVATE_MODE);
        // Every setter puts into this one editor and then calls apply, so any value still pending
        // in it is written together with the next apply.
        editor = pref.edit();

    }


    public void salvaId(String id) {
        editor.putString("idEvent", id);
        editor.apply();
    }

    public void verificaMarkUnderline(boolean isUnderline) {
        editor.putBoolean("underline", isUnderline);
        editor.apply();
    }

    /**
     * Replaces the whole saved list instead of merging, so a caller must pass every event it wants
     * to keep.
     */
    public void salvaEvento(List<Evento> mNewEvents) {

        array = new JSONArray();
        // Uses its own editor and a synchronous commit, so the old list is gone before the new one
        // is put through the shared editor.
        pref.edit().remove("evento").commit();
        try {

            for (int i = 0; i < mNewEvents.size(); i++) {
                jsonO = new JSONObject();

                jsonO.accumulate("id", mNewEvents.get(i).getId());
                jsonO.accumulate("evento", mNewEvents.get(i).getNomeEvento());
                jsonO.accumulate("dataInicial", mNewEvents.get(i).getDataInicial().getTimeInMillis());
                jsonO.accumulate("dataFinal", mNewEvents.get(i).getDataFinal().getTimeInMillis());
                jsonO.accumulate("obs", mNewEvents.get(i).getObs());
                jsonO.accumulate("color", mNewEvents.get(i).getColor());
                // The flag is always stored as false; comparaSeTemEventoDia, which sets it, is
                // never run on saved data here.
                jsonO.accumulate("twoEvent", false);
                jsonO.accumulate("dataInclusao", mNewEvents.get(i).getDataInclusao());
                jsonO.accumulate("dataAlteracao", mNewEvents.get(i).getDataAlteracao());
                jsonO.accumulate("timeNoti", mNewEvents.get(i).getTimeNotification());

                // A null folder is stored as the text "null", which buscaEventoShared reads back
                // as null.
                if (mNewEvents.get(i).getPasta() == null) {
                    jsonO.accumulate("pasta", "null");
                } else {
                    jsonO.accumulate("pasta", mNewEvents.get(i).getPasta());
                }

                // A missing alert is stored as the "null" marker, while a real alert is stored as
                // epoch milliseconds.
                if (mNewEvents.get(i).getDataAlert() == null) {
                    jsonO.accumulate("dataAlert", "null");
                } else {
                    jsonO.accumulate("dataAlert", mNewEvents.get(i).getDataAlert().getTimeInMillis());
                }

                array.put(jsonO);
            }
            json = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("evento", json);
        editor.apply();
    }

    @SuppressWarnings("unused")
    private List<Evento> comparaSeTemEventoDia(List<Evento> eventos) {
        for (int i = 0; i < eventos.size(); i++) {
            for (int j = i + 1; j < eventos.size(); j++) {
                if (eventos.get(i).getDataInicial().get(Calendar.DAY_OF_MONTH) == eventos.get(j).getDataInicial().get(Calendar.DAY_OF_MONTH)) {
                    eventos.get(i).setTwoEvent(true);
                }
            }
        }

        return eventos;
    }

    /**
     * Compares only the day of the month, so a 12 May "today" matches an event that starts on 12
     * June. A null or empty list gives false.
     */
    public boolean comparaEventoDia(Calendar isToday, List<Evento> eventos) {
        int diaAtual = isToday.get(Calendar.DAY_OF_MONTH);
        if (eventos != null) {
            for (int i = 0; i < eventos.size(); i++) {
                if (diaAtual == eventos.get(i).getDataInicial().get(Calendar.DAY_OF_MONTH)) {
                    return true;
                }
            }
        }
        return false;
    }


    // Busca os eventos salvos no shared
    public List<Evento> buscaEventoShared(boolean isEvent) {
        String evento;
        if (isEvent) {
            evento = pref.getString("evento", "");
        } else {
            evento = pref.getString("eventosOffline", "");
        }
        try {
            if (!evento.equals("")) {
                array = new JSONArray(evento);

                List<Evento> list = new ArrayList<>();
                String id, eventoS, obs, dataAlteracao;
                String dataInclusao;
                String pasta = null;

                int color;
                int timeNoti = 0;
                long dataInicial, dataFinal, dataAlert;

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    // Reset for each entry so a folder or notification time from the previous
                    // entry doesn't carry over.
                    pasta = null;
                    timeNoti = 0;

                    // A missing id, name or date throws JSONException, which drops the whole list
                    // and makes the method return null.
                    id = jsonObj.getString("id");
                    eventoS = jsonObj.getString("evento");
                    dataInicial = jsonObj.getLong("dataInicial");
                    dataFinal = jsonObj.getLong("dataFinal");
                    // A null note is never written, and the offline queue's entries carry no
                    // color, dataAlert or pasta, so these keys may be missing.
                    obs = jsonObj.optString("obs");
                    color = jsonObj.optInt("color");

                    // isNull is also true when the key is absent, so timeNoti then stays 0.
                    boolean verificaTimeNotNull = jsonObj.isNull("timeNoti");

                    boolean verificaDataInclusaoNUll = jsonObj.isNull("dataInclusao");
                    if (verificaDataInclusaoNUll) {
                        // An absent or null inclusion date becomes this fixed epoch-start
                        // timestamp string; alteration dates below get the same treatment.
                        dataInclusao = "1970-01-01T00:00:00";
                    } else {
                        dataInclusao = jsonObj.getString("dataInclusao");
                    }

                    boolean verificaDataAlteracaoNull = jsonObj.isNull("dataAlteracao");
                    if (verificaDataAlteracaoNull) {
                        dataAlteracao = "1970-01-01T00:00:00";
                    } else {
                        dataAlteracao = jsonObj.getString("dataAlteracao");
                    }

                    if (!verificaTimeNotNull) {
                        timeNoti = jsonObj.getInt("timeNoti");
                    }


                    Calendar dataAlertC = Calendar.getInstance();

                    // optString returns a stored number as text, so only the "null" marker written
                    // by salvaEvento, or no value, gives a null alert.
                    if (jsonObj.optString("dataAlert", "null").equals("null")) {
                        dataAlertC = null;
                    } else {
                        dataAlert = jsonObj.getLong("dataAlert");
                        dataAlertC.setTimeInMillis(dataAlert);
                    }
                    // Rebuilt from epoch milliseconds in the device's default time zone.
                    Calendar inicalCal = Calendar.getInstance();
                    Calendar endTime = Calendar.getInstance();

                    inicalCal.setTimeInMillis(dataInicial);
                    endTime.setTimeInMillis(dataFinal);

                    // Offline entries never have a folder, so the optString default "null" leaves
                    // pasta null for them.
                    if (!jsonObj.optString("pasta", "null").equals("null")) {
                        pasta = jsonObj.getString("pasta");
                    }

                    Evento evento1 = new Evento(id, eventoS, obs, inicalCal, endTime, color, timeNoti, dataAlertC, dataInclusao, dataAlteracao, pasta);

                    list.add(evento1);
                }

                return list;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * A read, append and full rewrite. A null read, from no saved list or a parse failure, starts
     * a fresh list, so the stored value then holds only this event.
     */
    public void addEvento(Evento evento) {
        List<Evento> eventos = buscaEventoShared(true);
        if (eventos == null) {
            eventos = new ArrayList<>();
        }
        eventos.add(evento);
        salvaEvento(eventos);
    }

    // Salva o mês e ano que esta sendo visualizado
    public void salvaMes(long mes) {
        editor.putLong("salvaMes", mes);
        editor.apply();
    }

    // Salva o tipo week
    public void salvaTipoWeek(int tipoWeek) {
        editor.putInt("tipoWeek", tipoWeek);
        editor.apply();
    }

    // Se há um evento editado
    public void salvaEventoEditado(boolean editado) {
        editor.putBoolean("eventoEditado", editado);
        editor.apply();
    }

    // Salva o posição do evento que foi excluido
    public void salvaPositionEventExcluir(int position) {
        editor.putInt("positionEvent", position);
        editor.apply();
    }

    // Seta se um evento foi alterado
    public void salvaEventoAlterado(boolean editado) {
        editor.putBoolean("changeEvent", editado);
        editor.apply();
    }

    // Salva o contador de cor do evento
    public void salvaContadorCor(int contador) {
        editor.putInt("contadorCor", contador);
        editor.apply();
    }

    // Salva a posição do PopupConfigNotification
    public void salvaPosNotiConfig(int position) {
        editor.putInt("notiConfig", position);
        editor.apply();
    }

    // Se a notificação foi clicado
    public void salvaNotiClicked(boolean clicked) {
        editor.putBoolean("salvaNotiClicked", clicked);
        editor.apply();
    }

    // Salva o id do evento excluido offline
    public void salvaIdEventoDel(String idEventoDel) {
        // Holds one id only; each call overwrites the previous one.
        editor.putString("eventDeleteOffline", idEventoDel);
        editor.apply();
    }

    // Salva imagem do usuario se logou pelo face
    public void salvaImagemUserFacebook(String imgUser) {
        editor.putString("imgUserFacebook", imgUser);
        editor.apply();
    }

    public void salvaData(String date) {
        editor.putString("ultimaData", date);
        editor.apply();
    }

    /**
     * Uses the passed context, not the stored one. It returns false when no active network exists,
     * and true while the network is still connecting.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Replaces the whole offline queue with the given text, which buscaEventoShared(false) later
     * parses as a JSON array.
     */
    public void salvaListaOffline(String json) {
        editor.putString("eventosOffline", json);
        editor.apply();
    }

    @SuppressLint("NewApi")
    public boolean salvaEventoOfiline(Evento eventoEdt, String tipo) {
        int i = 0;
        String eventosSalvosStr = pref.getString("eventosOffline", "");
        String json1;

        try {
            jsonO = new JSONObject();
            jsonO.accumulate("id", eventoEdt.getId());
            jsonO.accumulate("evento", eventoEdt.getNomeEvento());
            jsonO.accumulate("dataInicial", eventoEdt.getDataInicial().getTimeInMillis());
            jsonO.accumulate("dataFinal", eventoEdt.getDataFinal().getTimeInMillis());
            jsonO.accumulate("obs", eventoEdt.getObs());

            if (tipo.equals("inclusao")) {
                jsonO.accumulate("type", "inclusao");
            } else if (tipo.equals("alteracao")) {
                jsonO.accumulate("type", "alteracao");
            } else if (tipo.equals("exclusao")) {
                jsonO.accumulate("type", "exclusao");
            }

            // An empty queue starts a new array holding just this entry.
            if (eventosSalvosStr.equals("")) {
                array = new JSONArray();
                array.put(jsonO);
                json1 = array.toString();
            } else {
                array = new JSONArray(eventosSalvosStr);

                // For "alteracao" and "exclusao", older entries with the same id are removed so
                // that the newest change is the one kept; "inclusao" keeps them.
                for (; i < array.length(); i++) {
                    JSONObject jsonV = array.getJSONObject(i);
                    if (jsonV.getString("id").equals(eventoEdt.getId())) {

                        if (tipo.equals("alteracao")) {
                            // JSONArray.remove needs a newer Android API level, which the NewApi
                            // suppression on this method lets through lint.
                            array.remove(i);
                        } else if (tipo.equals("exclusao")) {
                            array.remove(i);
                        }
                    }


                }

                // Appending keeps the queue ordered from oldest to newest change.
                json1 = array.put(jsonO).toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        editor.putString("eventosOffline", json1);
        // commit writes synchronously, so the queue is stored before true is returned.
        editor.commit();
        return true;
    }

    /**
     * salvaDadosUser parses this value as a JSON array, so callers should store array text.
     */
    public void saveIfHaveNotification(String notification) {
        editor.putString("haveNoti", notification);
        editor.apply();
    }


    // Se está online ou não
    public void salvaStatus(boolean value) {
        editor.putBoolean("status", value);
        editor.apply();
    }

    public void salvaOnResume(boolean value) {
        editor.putBoolean("onResume", value);
        editor.apply();
    }

    public void salvaExitNotiEvento(boolean value) {
        editor.putBoolean("notiEvento", value);
        editor.apply();
    }

    // Salva se logou pelo face ou locallogin
    public void salvaSeEfetuouLogin(boolean login) {
        editor.putBoolean("isLogin", login);
        editor.apply();
    }

    /**
     * Joins lines with their line breaks removed, so "a\nb" becomes "ab", and reads with the
     * platform default charset.
     */
    public String convertInputStreamToString(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String resulta = "";
        String linha;
        while ((linha = r.readLine()) != null) {
            resulta += linha;
        }
        in.close();
        return resulta;
    }


    /**
     * Returns the image scaled down by a power of two, or null if the file isn't found.
     */
    public Bitmap decodeFile(File file, int size) {

        Bitmap b = null;
        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the width and height and allocates no pixels.
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new FileInputStream(file), null, o);

            int scale = 1;
            // The scale doubles while both halved sides stay at or above size. For 1000x800 with
            // size 200: at scale 1 the halves are 500x400, so it goes to 2; at 2 they are 250x200,
            // so it goes to 4; at 4 they are 125x100, so it stops and the image is decoded at
            // about 250x200.
            while (o.outWidth / scale / 2 >= size &&
                    o.outHeight / scale / 2 >= size) {
                scale *= 2;
            }


            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A new stream is opened because the bounds pass already read the first one.
            b = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
        } catch (FileNotFoundException ignored) {
        }
        return b;
    }

    /**
     * Verifica se está logado
     **/
    public boolean checkLogin() {

        boolean b;

        if (!this.isUserLoggedIn()) {

            Intent i = new Intent(context, LoginActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // NEW_TASK allows starting from a context that is not an Activity; CLEAR_TOP removes
            // activities above an existing login screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("namePref", context.getResources().getString(R.string.name_pref));
            i.putExtra("appId", context.getResources().getString(R.string.app_id));

            context.startActivity(i);
            b = true;


        } else {
            b = false;
        }
        return b;
    }

    /**
     * Limpa a sessão e salva o email e senha para login automatico
     **/
    public void logoutUser() {
        // Must run before the clear below, because it reads "evento", "usuario" and the other keys
        // that the clear removes.
        salvaDadosUser();
        boolean isNotiExit = false;
        // verifica se saiu seguindo notificação
        if (pref.getBoolean("notiEvento", false)) {
            isNotiExit = true;
        }

        // Read before clearing so that these saved login settings can be put back afterwards.
        boolean isSaveUser = pref.getBoolean("userPass", false);
        String saveUser = pref.getString("loginPassw", "");

        // Clearing all data from Shared Preferences
        editor.clear();
        // A synchronous commit, so the clear finishes before the restored keys are put.
        editor.commit();


        editor.putBoolean("userPass", isSaveUser).apply();

        editor.putString("loginPassw", saveUser).apply();

        if (isNotiExit) {
            // informa se o usuário saiu a partir de uma notificação de evento
            salvaExitNotiEvento(true);
        }

        // salva os dados de todos os usuários que se logaram neste aparelho
        editor.putString("dadosUserLogout", dadosUserLogout);
        // After the clear the login flag is absent, so the checkLogin that follows opens the login
        // screen.
        editor.apply();

        // After logout redirect user to Login Activity
        checkLogin();


    }

    @SuppressLint("NewApi")
    private void salvaDadosUser() {
        String idUserStr, dadosSalvos, userStr, notiAndAlarmStr, eventoOffStr, eventosStr;
        JSONArray jsonArray, eventosArrayOff, eventosArray, notiAlarmArray;
        JSONObject idJsonObj, eventosJson;
        int notiConfig;

        eventosStr = pref.getString("evento", "");

        // se não houver eventos não precisa salvar, e os dados dos outros usuários ficam
        if (eventosStr.equals("") || eventosStr.equals("[]")) {
            dadosUserLogout = pref.getString("dadosUserLogout", "");
            return;
        }

        eventoOffStr = pref.getString("eventosOffline", "");
        userStr = pref.getString("usuario", "");
        notiAndAlarmStr = pref.getString("haveNoti", "");
        notiConfig = pref.getInt("notiConfig", -1);


        gson = new Gson();
        array = new JSONArray();
        idJsonObj = new JSONObject();

        // The user is rebuilt from the Gson JSON stored under "usuario", and its id keys this
        // user's entry.
        Usuario user = gson.fromJson(userStr, Usuario.class);

        idUserStr = user.getId();

        try {
            eventosArray = new JSONArray(eventosStr);
            eventosJson = new JSONObject();
            dadosSalvos = pref.getString("dadosUserLogout", "");
            if (!eventoOffStr.equals("")) {
                eventosArrayOff = new JSONArray(eventoOffStr);
                eventosJson.accumulate("eventosOff", eventosArrayOff);
            }
            if (!notiAndAlarmStr.equals("")) {
                notiAlarmArray = new JSONArray(notiAndAlarmStr);
                eventosJson.accumulate("notiAlarm", notiAlarmArray);
            }
            if (notiConfig != -1) {

                eventosJson.accumulate("notiConfig", notiConfig);
            }
            eventosJson.accumulate("eventos", eventosArray);
            eventosJson.accumulate("idUser", user.getId());

            if (!dadosSalvos.equals("")) {
                jsonArray = new JSONArray(dadosSalvos);
                //Evita que o usuario  tenha dados salvos duplicados
                // Se só tiver uma indice
                if (jsonArray.length() == 1) {

                    if (jsonArray.getJSONObject(0).isNull(idUserStr)) {
                        array = jsonArray;
                    }

                } else {

                    // Entries keyed by this user's id are removed, so that the entry added below
                    // is their only one.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).isNull(idUserStr)) {
                            array = jsonArray;
                        } else {
                            // Se o usuario teve dados no passado e estão duplicados remove os antigos
                            jsonArray.remove(i);
                            array = jsonArray;
                        }
                    }
                }

            }

            // envia um json para um array
            idJsonObj.accumulate(user.getId(), eventosJson);

            // The new entry always goes at the end, after the kept entries of other users.
            array.put(idJsonObj);
            dadosUserLogout = array.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every key, including the login flag and saved users' data; unlike logoutUser, nothing
     * is restored and no login screen opens.
     */
    public void deleteAll() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }

    // Salva com um só edit
    public void salvaTudo(String eventoStr, String eventoOff, String notiAlarm, int notiConfig) {
        if (eventoOff != null) {
            editor.putString("eventosOffline", eventoOff);
        }

        if (notiAlarm != null) {
            editor.putString("haveNoti", notiAlarm);
        }
        if (notiConfig != -1) {
            editor.putInt("notiConfig", notiConfig);
        }

        editor.putString("evento", eventoStr);

        editor.apply();
    }

    /**
     * Verifica no SharedPreferences se o usuario está logado
     */
    public boolean isUserLoggedIn() {
        // False when the key is absent, as it is right after logoutUser's clear.
        return pref.getBoolean(IS_USER_LOGIN, false);
    }

    /* Retorna o token de segurança do sistema
     */
    public String returnToken() {
        // Returns "" when no token has been saved.
        return pref.getString("tokenCsrf", "");
    }

    // Salva o endereço da imagem do usuario
    public void salvaEnderecoImgUser(String endImgUser) {
        editor.putString("endImgUser", endImgUser);
        editor.apply();
    }
}

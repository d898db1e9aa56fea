/*
 * Converts stored and server event JSON into Evento and WeekViewEvent objects, all read and
 * written through the session. It also keeps three stored records in step: the event list, the
 * offline change queue, and a per-event record of notifications and alarms. The fields array and
 * jsonO are scratch space that each method overwrites. Two fields carry state between calls:
 * buscaEventoSalvo sets positionEvent, whose entry excluiEvento then deletes, and
 * retornaListaEventos sets isChange, which comparaEventosServidorEMemoria reads to decide whether
 * anything changed. reativarNotificationAndAlarm walks the notification record and reschedules
 * AlarmManager broadcasts for the matching stored events.
 */
package com.galmenix.agenda.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alamkanak.weekview.WeekViewEvent;
import com.google.common.collect.Sets;
import com.galmenix.agenda.R;
import com.galmenix.agenda.activity.WeekActivity;
import com.galmenix.agenda.entidade.Evento;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaDAO {
    private UserSessionManager session;
    private ArrayList<WeekViewEvent> listEvents;
    private WeekViewEvent weekEvent;
    private JSONArray array;
    private JSONObject jsonO;
    private Context context;
    /**
     * Set to true when a server entry marked as deleted is removed from the stored list; nothing
     * in this class sets it back to false, so once set it stays set for the life of this object.
     */
    private boolean isChange;
    /**
     * Index into the stored list found by the last successful buscaEventoSalvo; excluiEvento
     * removes the entry at this index, so the stored list must not change in between. Starts at 0.
     */
    private int positionEvent;

    public AgendaDAO(Context context) {
        this.context = context;
        session = new UserSessionManager(context);
    }

    /**
     * Millisecond clock value used as the week-view event id, so events built within the same
     * millisecond, as in one retornaEventos loop, can share an id.
     */
    private long buscaId() {

        return System.currentTimeMillis();

    }

    public String buscaIdString() {

        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Builds week-view events from the JSON array stored under "evento", where each object gives
     * start and end as epoch milliseconds, a text and a color. The start time goes in front of the
     * title, so a start at 09:30 with text Meeting becomes "09:30 - Meeting". An empty or
     * unreadable stored text fails before listEvents is replaced, so the previous list is
     * returned, or null on the first call. A bad object part way through returns the events built
     * so far.
     */
    public ArrayList<WeekViewEvent> retornaEventos() {

        try {
            String eventStr = session.pref.getString("evento", "");
            array = new JSONArray(eventStr);
            listEvents = new ArrayList<WeekViewEvent>();
            SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");

            for (int i = 0; i < array.length(); i++) {
                jsonO = array.getJSONObject(i);

                Calendar calendar = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();

                calendar.setTimeInMillis(jsonO.getLong("dataInicial"));
                calendar2.setTimeInMillis(jsonO.getLong("dataFinal"));

                Date horaForm = calendar.getTime();

                String horaFormated = horaFormat.format(horaForm);

                weekEvent = new WeekViewEvent(buscaId(), horaFormated + " - " + jsonO.getString("evento"), calendar, calendar2);
                weekEvent.setColor(jsonO.getInt("color"));

                listEvents.add(weekEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listEvents;
    }

    /**
     * Turns a server JSON array into Evento objects. Entries whose dataExclusao is null or missing
     * become events; entries with it set are removed from the stored list instead, which sets
     * isChange. Each new event then takes its notification time and alert from the stored event
     * with the same id, keeping settings held only on the device. Returns null for a null message
     * or on any JSON or date parse failure, so one bad entry drops the whole result.
     */
    public List<Evento> retornaListaEventos(String message) {
        if (message != null) {
            try {
                array = new JSONArray(message);
                // The pattern has no zone, so times are read in the device's default zone, and
                // parse(String) ignores any text after the seconds, such as fractions or a zone
                // suffix.
                SimpleDateFormat dateReceive = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                List<Evento> eventosSalvos = session.buscaEventoShared(true);

                List<Evento> eventos = new ArrayList<>();
                String pasta = null;
                // Never set in this method, so every new event starts with no alert and a
                // notification time of -1 until the stored copy is merged in below.
                Calendar alert = null;

                for (int i = 0; i < array.length(); i++) {
                    int notification = -1;

                    JSONObject jsonObj = array.getJSONObject(i);


                    if (jsonObj.isNull("dataExclusao")) {
                        String codigo = jsonObj.getString("_id");
                        String eventoS = jsonObj.getString("descricao");
                        String data = jsonObj.getString("dataHoraAgenda");
                        String obs = jsonObj.getString("observacao");
                        String dataInclusao = jsonObj.getString("dataCriacao");
                        String dataEnc = jsonObj.getString("dataHoraEncerramento");
                        String dataAlteracao;
                        if (jsonObj.isNull("dataAlteracao")) {
                            // The string "null" marks a missing change date;
                            // comparaEventosServidorEMemoria checks for this same value.
                            dataAlteracao = "null";
                        } else{
                            dataAlteracao = jsonObj.getString("dataAlteracao");

                        }

                        Date dataD = dateReceive.parse(data);
                        Date dataDEnc = dateReceive.parse(dataEnc);

                        Calendar inicalCal = Calendar.getInstance();
                        inicalCal.setTime(dataD);

                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(dataDEnc);

                        // Reset for each entry so an event without a folder does not take the
                        // previous entry's folder.
                        pasta = null;
                        if (!jsonObj.isNull("pasta")){
                            pasta = jsonObj.getString("pasta");
                        }

                        // The color index is the entry's position in the server array, and
                        // positions of deleted entries are counted too.
                        Evento evento = new Evento(codigo, eventoS, obs, inicalCal, endTime, escolheCor(i), notification, alert, dataInclusao, dataAlteracao,pasta);
                        eventos.add(evento);
                    } else {
                        if (eventosSalvos != null) {
                            // Removes each stored event carrying the deleted id and saves the list
                            // after each deleted entry; size is refreshed so the loop bound
                            // follows the shrinking list.
                            for (int j = 0, size = eventosSalvos.size(); j < size; j++) {
                                if (eventosSalvos.get(j).getId().equals(jsonObj.getString("_id"))) {
                                    System.out.println("I: " + i + "\nJ: " + j);
                                    eventosSalvos.remove(j);
                                    isChange = true;
                                    size = eventosSalvos.size();
                                }
                            }
                            session.salvaEvento(eventosSalvos);
                        }
                    }
                }

                if (eventosSalvos != null) {
                    int contadorSalvo;
                    int contadorEvent;

                    if (eventos.size() >= eventosSalvos.size()) {
                        contadorSalvo = eventosSalvos.size();
                        contadorEvent = eventos.size();
                    } else {
                        contadorSalvo = eventosSalvos.size();
                        contadorEvent = eventos.size();
                    }

                    // For every id present in both lists, the stored notification time and alert
                    // replace the server defaults; a stored null alert is copied as null.
                    for (int j = 0; j < contadorEvent; j++) {
                        for (int k = 0; k < contadorSalvo; k++) {
                            if (eventos.get(j).getId().equals(eventosSalvos.get(k).getId())) {
                                if (eventos.get(j).getTimeNotification() != eventosSalvos.get(k).getTimeNotification()) {
                                    eventos.get(j).setTimeNotification(eventosSalvos.get(k).getTimeNotification());
                                }
                                if (eventosSalvos.get(k).getDataAlert() == null) {
                                    eventos.get(j).setDataAlert(null);
                                } else {
                                    eventos.get(j).setDataAlert(eventosSalvos.get(k).getDataAlert());
                                }
                            }
                        }
                    }
                }

                return eventos;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Updates the given event in place from one server JSON object, covering only id, description,
     * note, start and end; folder, color, notification and alert keep their values. Returns the
     * same object, or null when dataExclusao is set or the JSON or a date can't be parsed; on a
     * failure some fields may already have been changed.
     */
    public Evento returnEvent(Evento evento, String message) {
        try {
            JSONObject object = new JSONObject(message);
            SimpleDateFormat dateReceive = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            if (object.isNull("dataExclusao")) {

                evento.setId(object.getString("_id"));
                evento.setNomeEvento(object.getString("descricao"));
                evento.setObs(object.getString("observacao"));

                Date dataIni = dateReceive.parse(object.getString("dataHoraAgenda"));
                Calendar inicalCal = Calendar.getInstance();
                inicalCal.setTime(dataIni);
                evento.setDataInicial(inicalCal);

                Date dataEnc = dateReceive.parse(object.getString("dataHoraEncerramento"));
                Calendar inicalEnc = Calendar.getInstance();
                inicalEnc.setTime(dataEnc);
                evento.setDataFinal(inicalEnc);

                return evento;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Linear search of the stored list by id; a match records its index in positionEvent for a
     * later excluiEvento. Returns null and leaves positionEvent unchanged when the id is absent or
     * nothing is stored.
     */
    public Evento buscaEventoSalvo(String id) {
        List<Evento> eventos = session.buscaEventoShared(true);

        if (eventos != null) {
            for (int i = 0; i < eventos.size(); i++) {
                if (id.equals(eventos.get(i).getId())) {
                    Evento evento = eventos.get(i);
                    positionEvent = i;
                    return evento;
                }
            }
        }
        return null;
    }

    /**
     * Collects stored events whose start falls on today's date by comparing year, month and day,
     * so an event that began yesterday and runs into today is not included. Returns an empty list,
     * never null, when nothing is stored.
     */
    public List<Evento> buscaEventosToday() {
        List<Evento> eventosSalvos = session.buscaEventoShared(true);
        List<Evento> eventos = new ArrayList<>();
        if (eventosSalvos != null) {
            Calendar calendar = Calendar.getInstance();

            for (int i = 0; i < eventosSalvos.size(); i++) {
                if (calendar.get(Calendar.YEAR) == eventosSalvos.get(i).getDataInicial().get(Calendar.YEAR)
                        && calendar.get(Calendar.MONTH) == eventosSalvos.get(i).getDataInicial().get(Calendar.MONTH)
                        && calendar.get(Calendar.DAY_OF_MONTH) == eventosSalvos.get(i).getDataInicial().get(Calendar.DAY_OF_MONTH)) {
                    eventos.add(eventosSalvos.get(i));
                }
            }
            return eventos;
        } else {
            return eventos;
        }
    }

    /**
     * Deletes the stored event at positionEvent, so buscaEventoSalvo must have found it first. It
     * then reopens WeekActivity over a cleared stack at the deleted event's start, passing the
     * view mode and a delete flag. The index is also saved through the session before the removal.
     */
    public void excluiEvento() {
        List<Evento> eventos = session.buscaEventoShared(true);
        session.salvaPositionEventExcluir(positionEvent);

        Intent i = new Intent(context, WeekActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Read before the removal below, because after it the index points at another event or
        // past the end.
        i.putExtra("dataInicial", eventos.get(positionEvent).getDataInicial().getTimeInMillis());

        int in = session.pref.getInt("tipoWeek", 0);

        // A stored view type of 2 is sent as 0; every other value passes through unchanged.
        if (in == 2) {
            in = 0;
        }
        i.putExtra("weekOrDay", in);
        i.putExtra("deleteEvent", true);
        eventos.remove(positionEvent);
        session.salvaEvento(eventos);
        context.startActivity(i);
    }

    /**
     * Looks in the offline queue for an "inclusao" entry with this id. Matching entries are
     * removed and the queue is written back, as the empty string once nothing is left, so a true
     * answer also consumes the entry. Returns false when the queue is empty or unreadable.
     */
    public boolean verificaEventoInclusoOffline(String id) {
        boolean isInclusoOffline = false;
        String eventosSalvosStr = session.pref.getString("eventosOffline", "");

        if (!eventosSalvosStr.equals("")) {
            try {
                array = new JSONArray(eventosSalvosStr);
                for (int i = 0; i < array.length(); i++) {
                    jsonO = new JSONObject(array.get(i).toString());

                    if (jsonO.getString("id").equals(id) && jsonO.getString("type").equals("inclusao")) {
                        isInclusoOffline = true;
                        array.remove(i);
                    }
                }

                // An empty array is stored as the empty string, the same value that is read above
                // as meaning no queue.
                if (array.toString().equals("[]")) {
                    session.salvaListaOffline("");
                } else {
                    session.salvaListaOffline(array.toString());
                }

                return isInclusoOffline;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isInclusoOffline;
    }

    /**
     * Picks one of four event colors from index i, with a session counter carrying the cycle past
     * index 3. Index 0 sets the counter to -1 and gives style 0; indexes 1 to 3 use their own
     * value and leave the counter alone; from 4 on, each call adds one to the counter and uses it.
     * So calls for 0 through 8 give styles 0,1,2,3,0,1,2,3,4, and a style of 4 or more matches no
     * case and returns 0. Calls must run in increasing order from 0.
     */
    public int escolheCor(int i) {

        int style = i;
        int cor = 0;

        if (i == 0) {
            i -= 1;
            session.salvaContadorCor(i);
        }

        if (i >= 4) {
            style = session.pref.getInt("contadorCor", 0);
            style += 1;
            session.salvaContadorCor(style);
        }

        switch (style) {
            case 0:
                cor = context.getResources().getColor(R.color.event_color_01);
                break;
            case 1:
                cor = context.getResources().getColor(R.color.event_color_02);
                break;
            case 2:
                cor = context.getResources().getColor(R.color.event_color_03);
                break;
            case 3:
                cor = context.getResources().getColor(R.color.event_color_04);
                break;
        }

        return cor;
    }

    /**
     * Merges the server list with the stored list into the list to keep, and returns the server
     * list as is when nothing is stored. For an id in both lists, the stored copy is kept when
     * description, note, creation date and change date all match. Otherwise the copy with the
     * later dataAlteracao wins, and equal change dates keep the stored copy. Ids found in only one
     * list are appended.
     */
    public List<Evento> comparaEventosServidorEMemoria(List<Evento> eventosServidor) {
        SimpleDateFormat dateReceive = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date dataServidor = null;
        Date dataMemoria = null;
        Date dataAltServ = null;
        Date dataAltMem = null;
        // Used in place of a "null" creation or change date, so that any real date counts as later
        // than it.
        String dataAntiga = "1970-01-01T00:00:00";

        List<Evento> eventosMemoria = session.buscaEventoShared(true);
        List<Evento> listaEventos = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();

        if (eventosMemoria != null) {
            List<Evento> listaEventosDiferentes = procuraEventos(eventosServidor, eventosMemoria);

            for (int i = 0; i < eventosMemoria.size(); i++) {
                for (int j = 0; j < eventosServidor.size(); j++) {
                    if (eventosMemoria.get(i).getId().equals(eventosServidor.get(j).getId())) {
                        try {
                            if(!eventosMemoria.get(i).getDataInclusao().equals("null")) {
                                dataMemoria = dateReceive.parse(eventosMemoria.get(i).getDataInclusao());
                            }else{
                                dataMemoria = dateReceive.parse(dataAntiga);
                            }
                            dataServidor = dateReceive.parse(eventosServidor.get(j).getDataInclusao());
                            if(!eventosMemoria.get(i).getDataAlteracao().equals("null")) {
                                dataAltMem = dateReceive.parse(eventosMemoria.get(i).getDataAlteracao());
                            }else{
                                dataAltMem = dateReceive.parse(dataAntiga);
                            }
                            if(!eventosServidor.get(j).getDataAlteracao().equals("null")) {
                                dataAltServ = dateReceive.parse(eventosServidor.get(j).getDataAlteracao());
                            }else{
                                dataAltServ = dateReceive.parse(dataAntiga);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (dataAltMem == null && dataAltServ == null) {
                            listaEventos.add(eventosServidor.get(j));
                        } else{ if (eventosMemoria.get(i).getNomeEvento().equals(eventosServidor.get(j).getNomeEvento())
                                && eventosMemoria.get(i).getObs().equals(eventosServidor.get(j).getObs())
                                && dataMemoria.getTime() == dataServidor.getTime()
                                && dataAltMem.getTime() == dataAltServ.getTime()) {
                            // Counts this pair as unchanged, for the null-result check at the end.
                            list.add("true");
                            listaEventos.add(eventosMemoria.get(i));
                        } else {
                            if (dataAltServ.getTime() == dataAltMem.getTime()) {
                                listaEventos.add(eventosMemoria.get(i));
                            }
                            // The newer dataAlteracao wins. If the stored copy is newer and its
                            // hour or minute differs, it is queued offline as "alteracao" instead
                            // of being added to the result.
                            if (dataAltServ.getTime() > dataAltMem.getTime()) {
                                listaEventos.add(eventosServidor.get(j));
                            } else if (dataAltMem.getTime() > dataAltServ.getTime()) {
                                if (dataAltMem.getHours() == dataAltServ.getHours()
                                        && dataAltMem.getMinutes() == dataAltServ.getMinutes()) {
                                    listaEventos.add(eventosMemoria.get(i));
                                } else {
                                    session.salvaEventoOfiline(eventosMemoria.get(i), "alteracao");
                                }

                            }
                        }}
                    }
                }
            }

            if (listaEventosDiferentes != null) {
                for (int i = 0; i < listaEventosDiferentes.size(); i++) {
                    listaEventos.add(listaEventosDiferentes.get(i));
                }
            }

            // Null tells the caller no update is needed: sizes match, every stored event matched
            // unchanged, and no deletion was flagged. isChange only reflects a deletion if
            // retornaListaEventos ran earlier on this same object.
            if (eventosMemoria.size() == eventosServidor.size() && list.size() == eventosMemoria.size() && !isChange) {
                listaEventos = null;
            }
        } else {
            listaEventos = eventosServidor;
        }

        return listaEventos;
    }

    /**
     * Returns the events whose id appears in only one of the two lists, taken from whichever list
     * holds them. Example: server ids a and b with stored ids b and c give the difference {a, c},
     * so server event a and stored event c are returned. It returns an empty list, not null, when
     * there is no difference.
     */
    private List <Evento> procuraEventos(List<Evento> eventosServidor, List<Evento> eventosMemoria) {
        Set<String> listaServ = new HashSet<>();
        Set<String> listaMemo = new HashSet<>();
        Set<String> diferentes;
        for (int i = 0; i < eventosServidor.size(); i++) {
            listaServ.add(eventosServidor.get(i).getId());
        }
        for (int i = 0; i < eventosMemoria.size(); i++) {
            listaMemo.add(eventosMemoria.get(i).getId());
        }
        diferentes = Sets.symmetricDifference(listaServ, listaMemo);
        List<String> diferentesList = new ArrayList<>(diferentes);
        List<Evento> listaEventos = new ArrayList<>();
        if (diferentes.size() != 0) {
            // With a single id the server list is searched first and the stored list only when the
            // server has no match, which gives the same result as the general branch.
            if(diferentesList.size() == 1){
                boolean verifica = false;
                for(int j = 0; j < eventosServidor.size(); j++){
                    if (eventosServidor.get(j).getId().equals(diferentesList.get(0))){
                        listaEventos.add(eventosServidor.get(j));
                        verifica = true;
                    }
                }
                if(!verifica){
                    for(int j = 0; j < eventosMemoria.size(); j++){
                        if(eventosMemoria.get(j).getId().equals(diferentesList.get(0))){
                            listaEventos.add(eventosMemoria.get(j));
                        }
                    }
                }
            }else if(diferentesList.size() > 1){
                for(int i = 0; i < eventosServidor.size(); i++){
                    for(int j = 0; j < diferentesList.size(); j++){
                        if (eventosServidor.get(i).getId().equals(diferentesList.get(j))){
                            listaEventos.add(eventosServidor.get(i));
                        }
                    }
                }
                for(int i = 0; i < eventosMemoria.size(); i++){
                    for(int j = 0; j < diferentesList.size(); j++){
                        if (eventosMemoria.get(i).getId().equals(diferentesList.get(j))){
                            listaEventos.add(eventosMemoria.get(i));
                        }
                    }
                }
            }
        }
        return listaEventos;
    }

    /**
     * Records for an event id whether it has a notification and an alarm, in the JSON array stored
     * under "haveNoti". Earlier records with the same id are removed and a new object with id,
     * isAlarm and isNoti is appended, so the flags from the latest call are what
     * reativarNotificationAndAlarm later reads.
     */
    public void verificaSeLancouNoti(String id, boolean isNoti, boolean isAlarm) {
        jsonO = new JSONObject();

        String notificationsStr = session.pref.getString("haveNoti", "");
        if (notificationsStr.equals("")) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(notificationsStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (array.length() > 0) {
                if (array.length() == 1) {
                    jsonO = array.getJSONObject(0);
                    String uid = jsonO.getString("id");
                    if (uid.equals(id)) {
                        array.remove(0);
                    }
                } else if (array.length() > 1) {
                    for (int i = 0; i < array.length(); i++) {
                        jsonO = array.getJSONObject(i);
                        String uid = jsonO.getString("id");

                        if (uid.equals(id)) {
                            array.remove(i);
                        }
                    }
                }
            }
            jsonO = new JSONObject();
            jsonO.accumulate("id", id);
            jsonO.accumulate("isAlarm", isAlarm);
            jsonO.accumulate("isNoti", isNoti);

            array.put(jsonO);
            session.saveIfHaveNotification(array.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the "haveNoti" records for this id that have at least one flag set; a record with both
     * flags false matches none of the branches and stays. The array is saved back, as the empty
     * string once nothing remains.
     */
    public void removeNotificationMemoria(String id) {
        String notification = session.pref.getString("haveNoti", "");
        String idSalvo;
        boolean isNoti;
        boolean isAlert;

        if (!notification.equals("")) {
            try {
                array = new JSONArray(notification);

                for (int i = 0; i < array.length(); i++) {
                    jsonO = array.getJSONObject(i);

                    idSalvo = jsonO.getString("id");
                    isNoti = jsonO.getBoolean("isNoti");
                    isAlert = jsonO.getBoolean("isAlarm");

                    if (idSalvo.equals(id)) {
                        if (isNoti && !isAlert) {
                            array.remove(i);
                        } else if (!isNoti && isAlert) {
                            array.remove(i);
                        } else if (isNoti && isAlert) {
                            array.remove(i);
                        }
                    }
                }
                if (!array.toString().equals("[]")) {
                    session.saveIfHaveNotification(array.toString());
                } else {
                    session.saveIfHaveNotification("");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reschedules the notification, the alarm or both for every "haveNoti" record, using the
     * stored event with the same id. If several stored events share that id, the last one is used,
     * and records with no stored event are skipped. Does nothing when no record is stored.
     */
    public void reativarNotificationAndAlarm() {
        String notification = session.pref.getString("haveNoti", "");
        String idSalvo;
        boolean isNoti;
        boolean isAlert;

        if (!notification.equals("")) {
            List<Evento> eventos = session.buscaEventoShared(true);
            try {
                Evento evento = null;
                array = new JSONArray(notification);

                for (int i = 0; i < array.length(); i++) {
                    jsonO = array.getJSONObject(i);

                    idSalvo = jsonO.getString("id");
                    isNoti = jsonO.getBoolean("isNoti");
                    isAlert = jsonO.getBoolean("isAlarm");
                    evento = null;

                    if (eventos != null) {
                        for (int j = 0; j < eventos.size(); j++) {
                            if (idSalvo.equals(eventos.get(j).getId())) {
                                evento = eventos.get(j);
                            }
                        }
                    }

                    if (evento != null) {
                        if (isNoti) {
                            reativaNotificacao(evento);
                        }
                        if (isAlert) {
                            reativaAlarme(evento);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules a wake-up broadcast with action NOTIFICACAO_DISPARADA and the event id as extra
     * Uid at the event's start, with seconds and milliseconds cleared. The request code is the
     * start time in milliseconds cut to an int, so two events with the same start share one
     * PendingIntent, and FLAG_UPDATE_CURRENT lets the later call's id replace the earlier one.
     */
    private void reativaNotificacao(Evento evento) {
        if (evento.getDataInicial() != null) {
            Intent intent;
            PendingIntent p;
            Calendar calen = evento.getDataInicial();
            intent = new Intent("NOTIFICACAO_DISPARADA");
            intent.putExtra("Uid", evento.getId());
            p = PendingIntent.getBroadcast(context, (int) evento.getDataInicial().getTimeInMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            calen.set(Calendar.MINUTE, evento.getDataInicial().getTime().getMinutes());
            calen.set(Calendar.SECOND, 0);
            calen.set(Calendar.MILLISECOND, 0);
            AlarmManager alarme = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes a wall-clock time and wakes the device; a time already past makes
            // the broadcast fire right away.
            alarme.set(AlarmManager.RTC_WAKEUP, calen.getTimeInMillis(), p);
        }
    }

    /**
     * Schedules the same kind of broadcast as reativaNotificacao, but at the alert time and with
     * action ALARME_DISPARADO. Its request code comes from the end time cut to an int, so events
     * sharing an end time share one PendingIntent.
     */
    private void reativaAlarme(Evento evento) {
        if (evento.getDataAlert() != null) {
            Intent intent;
            PendingIntent p;
            Calendar calen = evento.getDataAlert();
            intent = new Intent("ALARME_DISPARADO");
            intent.putExtra("Uid", evento.getId());
            p = PendingIntent.getBroadcast(context, (int) evento.getDataFinal().getTimeInMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            calen.set(Calendar.MINUTE, evento.getDataAlert().getTime().getMinutes());
            calen.set(Calendar.SECOND, 0);
            calen.set(Calendar.MILLISECOND, 0);
            AlarmManager alarme = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarme.set(AlarmManager.RTC_WAKEUP, calen.getTimeInMillis(), p);
        }
    }

    /**
     * Unlike escolheCor it keeps no counter, and seeding with the clock means calls in the same
     * millisecond return the same color.
     */
    public int escolheCorAleatoria() {
        // Random style in 1..4, one per event color
        int style = new Random(System.currentTimeMillis()).nextInt(4) + 1;
        int cor = 0;

        switch (style) {
            case 1:
                cor = context.getResources().getColor(R.color.event_color_01);
                break;
            case 2:
                cor = context.getResources().getColor(R.color.event_color_02);
                break;
            case 3:
                cor = context.getResources().getColor(R.color.event_color_03);
                break;
            case 4:
                cor = context.getResources().getColor(R.color.event_color_04);
                break;
        }

        return cor;
    }

    /**
     * Applies a server JSON object to the stored event with this id and rewrites its notification
     * record. The old record is removed, then a new one is written with isNoti when the
     * notification time is 0 or more (-1 means none) and with isAlarm when an alert is set. The
     * whole stored list is saved afterwards, as it was read when no id matched.
     */
    public void alteraEventoInclusoOffline(String id, String eventoStr) {
        List<Evento> eventos = session.buscaEventoShared(true);
        boolean isNoti = false;
        boolean isAlert = false;

        if (eventos != null) {
            for (Evento evento : eventos) {
                if (evento.getId().equals(id)) {
                    removeNotificationMemoria(id);
                    // returnEvent changes the same object that is in the list, so saving the list
                    // below keeps the update. Its answer, null for a deleted or unreadable server
                    // object, is not needed.
                    returnEvent(evento, eventoStr);

                    if (evento.getTimeNotification() >= 0) {
                        isNoti = true;
                    }

                    if (evento.getDataAlert() != null) {
                        isAlert = true;
                    }

                    verificaSeLancouNoti(evento.getId(), isNoti, isAlert);
                }
            }

            session.salvaEvento(eventos);
        }
    }
}

/*
 * Runs the screen that creates a new agenda event or edits a stored one, then saves it and
 * schedules its reminders. initialize reads the start time from the intent extras or from a stored
 * event, fills the date and hour fields, and restores the notification and alert settings. When
 * the save menu item is tapped, salvarEvento validates the fields and builds an Evento. It then
 * saves only locally, sends it to the server with IncluirEditarEvento when online, or queues it
 * offline. salvaEventoEmMemoria finishes every successful save: it updates the session copy, sets
 * AlarmManager broadcasts and opens EventoNotiActivity. isEdit, eventoEdt, idEvento, tipo and
 * notiSelecionada are set in initialize or salvarEvento and read later by the task and
 * salvaEventoEmMemoria, so initialize must run before any save.
 */
package com.galmenix.agenda.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galmenix.agenda.R;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.SetTime;
import com.galmenix.agenda.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;
import com.galmenix.autenticadorcadastro.util.Validador;

import es.dmoral.toasty.Toasty;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoActivity extends AppCompatActivity {

    //EDITTEXT
    private EditText edtEvento, edtObs, edtData, edtHora, edtDataEnc, edtHoraEnc, edtHora2;
    private TextInputLayout inputLayoutData, inputLayoutHora, inputLayoutHoraEnc, inputLayoutDataEnc, inputLayoutEvento;
    private TextView txtNotification;
    //INSTANCE UTIL
    private Bundle extras;
    private AgendaDAO agendaDAO;
    private DatePickerDialog dialogData;
    /**
     * dateFormat and horaFormat read and write the on-screen fields. dateFormatEvent gives the
     * timestamp text sent to the server and stored in Evento. dateReceive is created only when
     * editing, to stamp the change time.
     */
    private SimpleDateFormat dateFormat, horaFormat, dateFormatEvent, dateReceive;
    private UserSessionManager session;
    private Evento eventoEdt;
    /**
     * Shared client from CustomHttpClient, used from the background thread of IncluirEditarEvento.
     */
    private HttpClient httpClient;
    private ArrayAdapter<String> arrayAdapter;

    //VARIAVEIS UTIL
    private static final int DATE_DIALOG_ID = 0;
    /**
     * The date fields show mDay, mMonth and mYear, and the date picker starts from them.
     * dateInitOrEnc tells onDateSet which field opened the picker: 0 for the start date, 1 for the
     * end date.
     */
    private int mDay, mYear, mMonth, mHour, dateInitOrEnc;
    private boolean isEdit;
    private Switch switchAlerta, switchNoti;
    /**
     * Position in the notification list, which verificaNotificacao turns into a time offset. The
     * default of 2 is the third entry, a 10 minute offset. It becomes -1 when the notification
     * switch is off at save time.
     */
    private int notiSelecionada = 2;
    /**
     * "inclusao" for a new event or "alteracao" for an edit. It is passed with the event when it
     * is queued offline.
     */
    private String tipo = "";
    /**
     * Non-null only for a stored event that has a pasta. Such an event is saved locally and never
     * sent to the server.
     */
    private String idEvento, isPasta = null;
    /**
     * Record whether a notification or alarm was scheduled in this save, for
     * agendaDAO.verificaSeLancouNoti.
     */
    boolean isNoti = false,isAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evento);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //INSTANCIA CLASSES UTIL
        agendaDAO = new AgendaDAO(this);
        session = new UserSessionManager(getApplicationContext());
        httpClient = CustomHttpClient.getHttpClient();

        //INSTANCIA DA VIEW
        initialize();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so that view inflation for this activity goes
        // through it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {
        Calendar time = Calendar.getInstance();
        // Three cases are possible. With an "idEvento" extra, the screen edits that stored event.
        // With only a "time" extra, it creates an event starting at that moment. With no extras,
        // the start is the current time.
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("idEvento")) {
                eventoEdt = agendaDAO.buscaEventoSalvo(extras.getString("idEvento"));
                time.setTimeInMillis(eventoEdt.getDataInicial().getTimeInMillis());
                isEdit = true;
            } else {
                time.setTimeInMillis(extras.getLong("time"));
            }
        }

        //DECLARA A DATA,HORA
        mDay = time.get(Calendar.DAY_OF_MONTH);
        mMonth = time.get(Calendar.MONTH);
        mYear = time.get(Calendar.YEAR);
        mHour = time.get(Calendar.HOUR_OF_DAY);

        //DEFINE FORMATO PARA EXIBIÇÂO
        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        horaFormat = new SimpleDateFormat("HH:mm");
        dateFormatEvent = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        inputLayoutData = (TextInputLayout) findViewById(R.id.inputLayoutData);
        inputLayoutDataEnc = (TextInputLayout) findViewById(R.id.inputLayoutDataEnc);
        inputLayoutEvento = (TextInputLayout) findViewById(R.id.inputLayoutEvento);
        inputLayoutHora = (TextInputLayout) findViewById(R.id.inputLayoutHora);
        inputLayoutHoraEnc = (TextInputLayout) findViewById(R.id.inputLayoutHoraEnc);
        edtEvento = (EditText) findViewById(R.id.editTextEvento);
        edtData = (EditText) findViewById(R.id.editTextData);
        // The start and end date fields both begin on the start day. For a new event, the end date
        // may move to the next day below.
        edtData.setText(dateFormat.format(time.getTime()));
        edtData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDialog(DATE_DIALOG_ID);
                    edtData.clearFocus();
                    dateInitOrEnc = 0;
                }
            }
        });
        edtDataEnc = (EditText) findViewById(R.id.editTextDataEnc);
        edtDataEnc.setText(dateFormat.format(time.getTime()));
        edtDataEnc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDialog(DATE_DIALOG_ID);
                    edtDataEnc.clearFocus();
                    dateInitOrEnc = 1;

                }
            }
        });
        edtHora = (EditText) findViewById(R.id.editTextHora);
        String horaFormated = horaFormat.format(time.getTime());
        edtHora.setText(horaFormated);
        edtHora.setOnFocusChangeListener(new SetTime(edtHora, this,time));
        edtHoraEnc = (EditText) findViewById(R.id.editTextHoraEnc);
        edtHora2 = (EditText) findViewById(R.id.editTextHora2);
        edtHora2.setText(horaFormated);
        // When editing, the alert hour picker is seeded with the stored alert Calendar. Otherwise
        // it uses the start time.
        if (isEdit){
            edtHora2.setOnFocusChangeListener(new SetTime(edtHora2, this,eventoEdt.getDataAlert()));
        }else {
            edtHora2.setOnFocusChangeListener(new SetTime(edtHora2, this,time));
        }

        Calendar hourEnc;
        if (isEdit) {
            // When editing, the end hour comes from the stored event's end Calendar.
            hourEnc = eventoEdt.getDataFinal();
        } else {
            hourEnc = (Calendar) time.clone();
            // The default end is one hour after the start. With a start hour of 23, the lenient
            // Calendar rolls to 00 of the next day, and the end date field shows that day.
            hourEnc.set(Calendar.HOUR_OF_DAY, mHour + 1);
            edtDataEnc.setText(dateFormat.format(hourEnc.getTime()));
        }
        String horaFormatedEnc = horaFormat.format(hourEnc.getTime());
        edtHoraEnc.setText(horaFormatedEnc);
        edtHoraEnc.setOnFocusChangeListener(new SetTime(edtHoraEnc, this,hourEnc));
        edtObs = (EditText) findViewById(R.id.editTextObs);
        switchAlerta = (Switch) findViewById(R.id.switch1);
        switchNoti = (Switch) findViewById(R.id.switch2);
        txtNotification = (TextView) findViewById(R.id.textViewMostraNoti);
        switchAlerta.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtHora2.setVisibility(View.VISIBLE);
                } else {
                    edtHora2.setVisibility(View.GONE);
                }
            }
        });
        switchNoti.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtNotification.setVisibility(View.VISIBLE);
                } else {
                    txtNotification.setVisibility(View.GONE);
                }
            }
        });
        arrayAdapter = criaListaNoti(this);
        if (isEdit) {
            edtEvento.setText(eventoEdt.getNomeEvento());
            edtObs.setText(eventoEdt.getObs());
            // timeNotification holds the list position chosen earlier, and a negative value means
            // the notification was off. In that case the default from the preferences is shown
            // instead.
            if(eventoEdt.getTimeNotification() >= 0){
                switchNoti.setChecked(true);
                txtNotification.setText(arrayAdapter.getItem(eventoEdt.getTimeNotification()));
                // ArrayAdapter.getItemId returns the position, so notiSelecionada ends up equal to
                // the stored index.
                notiSelecionada = (int) arrayAdapter.getItemId(eventoEdt.getTimeNotification());
            }else{
                notiConfiguration();
            }
            if (eventoEdt.getDataAlert() != null) {
                switchAlerta.setChecked(true);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(eventoEdt.getDataAlert().getTimeInMillis());
                String horaFormated2 = horaFormat.format(calendar.getTime());
                edtHora2.setText(horaFormated2);
            }
            // Events that have a pasta keep their name, notes, start date and start hour fixed.
            // Only the end, notification and alert can change.
            if(eventoEdt.getPasta() != null ){
                isPasta = eventoEdt.getPasta();
                edtEvento.setEnabled(false);
                edtObs.setEnabled(false);
                edtData.setEnabled(false);
                edtHora.setEnabled(false);
            }
        } else {
            notiConfiguration();
        }


    }

    private void notiConfiguration() {
        // "notiConfig" holds a default list position, and -1 means none was saved. With no saved
        // default, notiSelecionada keeps its initial value of 2 and the text view keeps its layout
        // text.
        int noti = session.pref.getInt("notiConfig", -1);
        if(noti != -1){
            txtNotification.setText(arrayAdapter.getItem(noti));
            notiSelecionada = (int) arrayAdapter.getItemId(noti);
        }
    }

    /**
     * The order of the entries matters. The position of each entry is the case number that
     * verificaNotificacao maps to an offset: 0 is no shift, 5 is 30 minutes, 6 is one hour, and so
     * on up to 11.
     */
    public ArrayAdapter<String> criaListaNoti(Context context) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_checked);
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_0min));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_5min));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_10min));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_15min));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_20min));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_30min));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_1h));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_2h));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_3h));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_4h));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_5h));
        arrayAdapter.add(context.getResources().getString(R.string.str_notification_6h));
        return arrayAdapter;
    }

    /**
     * The View parameter lets this method serve as a click handler. The chosen position is only
     * stored here, and scheduling happens at save time.
     */
    public void openNotification(View view) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(EventoActivity.this);
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                txtNotification.setText(arrayAdapter.getItem(which));
                notiSelecionada = (int) arrayAdapter.getItemId(which);
            }
        });
        builderSingle.show();
    }

    private void ativaNotificacao(Evento evento) {
        Intent intent = new Intent("NOTIFICACAO_DISPARADA");
        intent.putExtra("Uid", evento.getId());
        // The request code is the start time in milliseconds cast to int, which keeps only the low
        // 32 bits. With FLAG_UPDATE_CURRENT, a matching pending intent is reused with the new
        // extras. Calling AlarmManager.set again with that same intent replaces the earlier alarm,
        // as long as the start has not changed.
        PendingIntent p = PendingIntent.getBroadcast(this, (int) evento.getDataInicial().getTimeInMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //RECUPERA A DATA DE NOTIFICACAO
        Calendar calen = (Calendar) evento.getDataInicial().clone();
        calen.set(Calendar.MINUTE, evento.getDataInicial().getTime().getMinutes());
        // Zeroing the seconds and milliseconds makes the notification fire exactly on the minute.
        calen.set(Calendar.SECOND, 0);
        calen.set(Calendar.MILLISECOND, 0);
        // A copy of the start is shifted to the notification time, so the event keeps its own
        // start and end.
        calen = verificaNotificacao(calen);
        AlarmManager alarme = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device when it fires.
        alarme.set(AlarmManager.RTC_WAKEUP, calen.getTimeInMillis(), p);

    }

    private void ativaAlarme(Evento evento) {
        Intent intent = new Intent("ALARME_DISPARADO");
        intent.putExtra("Uid", evento.getId());
        // The code is derived from the event's end time, as the delete and the reboot rebuild it.
        PendingIntent p = PendingIntent.getBroadcast(this, (int) evento.getDataFinal().getTimeInMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //RECUPERA A DATA DO ALERTA
        Calendar calen = evento.getDataAlert();
        calen.set(Calendar.MINUTE, evento.getDataAlert().getTime().getMinutes());
        calen.set(Calendar.SECOND, 0);
        calen.set(Calendar.MILLISECOND, 0);
        AlarmManager alarme = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarme.set(AlarmManager.RTC_WAKEUP, calen.getTimeInMillis(), p);
    }

    /**
     * Moves the given Calendar back by the offset for notiSelecionada and returns the same object.
     * For example, with position 6 a start of 14:30 becomes 13:30. Position 0, -1 and any other
     * value leave the time as it is.
     */
    private Calendar verificaNotificacao(Calendar cal) {
        switch (notiSelecionada) {
            case 1:
                cal.add(Calendar.MINUTE, -5);
                return cal;
            case 2:
                cal.add(Calendar.MINUTE, -10);
                return cal;
            case 3:
                cal.add(Calendar.MINUTE, -15);
                return cal;
            case 4:
                cal.add(Calendar.MINUTE, -20);
                return cal;
            case 5:
                cal.add(Calendar.MINUTE, -30);
                return cal;
            case 6:
                cal.add(Calendar.HOUR_OF_DAY, -1);
                return cal;
            case 7:
                cal.add(Calendar.HOUR_OF_DAY, -2);
                return cal;
            case 8:
                cal.add(Calendar.HOUR_OF_DAY, -3);
                return cal;
            case 9:
                cal.add(Calendar.HOUR_OF_DAY, -4);
                return cal;
            case 10:
                cal.add(Calendar.HOUR_OF_DAY, -5);
                return cal;
            case 11:
                cal.add(Calendar.HOUR_OF_DAY, -6);
                return cal;
            default:
                return cal;
        }
    }

    //CRIANDO MENU "OK" PARA SALVAR O EVENTO
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edt_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //RECUPERA A POSIÇÂO DE CADA ITEN
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_done:
                salvarEvento();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning false after handling home or done still ends the handling of that item,
        // because the action has already run.
        return false;
    }

    private void salvarEvento() {
        Validador validador = new Validador();
        // Every field is checked in its own statement rather than in one short-circuited
        // condition, so every empty field shows its error at the same time. Only the event name
        // field also shakes.
        boolean eventB = validador.validaCampoNotNullInput(edtEvento, getResources().getString(R.string.str_vincula_user_field_not_null), true, inputLayoutEvento);
        if (!eventB){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutEvento);
        }
        boolean dataB = validador.validaCampoNotNullInput(edtData, getResources().getString(R.string.str_vincula_user_field_not_null), true, inputLayoutData);
        boolean dataEnc = validador.validaCampoNotNullInput(edtDataEnc, getString(R.string.str_vincula_user_field_not_null), true, inputLayoutDataEnc);
        boolean horaB = validador.validaCampoNotNullInput(edtHora, getResources().getString(R.string.str_vincula_user_field_not_null), true, inputLayoutHora);
        boolean horaEnc = validador.validaCampoNotNullInput(edtHoraEnc, getString(R.string.str_vincula_user_field_not_null), true, inputLayoutHoraEnc);
        // These placeholder timestamps stay in place for a new event. An edit keeps the stored
        // inclusion date and stamps the current time as the change date.
        String dataAlteracaoStr = "1970-01-01T00:00:00";
        String dataInclusaoStr = "1970-01-01T00:00:00";
        if (eventB && dataB && dataEnc && horaB && horaEnc) {
            //RECUPERA O TEMPO INICIAL DO EVENTO
            Calendar startTime = convertDateToCalendar(edtHora.getText().toString(), edtData.getText().toString());
            //RECUPERA O TEMPO FINAL DO EVENTO
            Calendar endTime = convertDateToCalendar(edtHoraEnc.getText().toString(), edtDataEnc.getText().toString());
            if (isEdit) {//RECUPERA O ID
                idEvento = eventoEdt.getId();
                tipo = "alteracao";
                dataInclusaoStr = eventoEdt.getDataInclusao();
                dateReceive = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date dataAlteracao = new Date(System.currentTimeMillis());
                dataAlteracaoStr = dateReceive.format(dataAlteracao);
            } else {//RECUPERA O ID
                // A new event takes its id from agendaDAO, and the id is also recorded in the
                // session.
                idEvento = agendaDAO.buscaIdString();
                session.salvaId(idEvento);
                tipo = "inclusao";
            }
            if (!switchNoti.isChecked()) {
                notiSelecionada = -1;
            }

            Date dataH = null;
            // The alert falls on the start's day, with the hour and minute taken from edtHora2.
            // For example, a start at 14:30 and an alert field of 09:15 give an alert at 09:15 on
            // the same day.
            Calendar alert = (Calendar) startTime.clone();
            if (switchAlerta.isChecked()) {
                try {
                    dataH = horaFormat.parse(edtHora2.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                alert.set(Calendar.HOUR_OF_DAY, dataH.getHours());
                alert.set(Calendar.MINUTE, dataH.getMinutes());
                alert.set(Calendar.MILLISECOND, 0);
            } else {
                alert = null;
            }
            //CRIA OBJETO DO EVENTO
            eventoEdt = new Evento(idEvento, edtEvento.getText().toString(), edtObs.getText().toString(), startTime, endTime, dateFormatEvent.format(startTime.getTime()), notiSelecionada, alert, dataInclusaoStr, dataAlteracaoStr,isPasta);
            eventoEdt.setColor(agendaDAO.escolheCorAleatoria());
            String[] values = new String[2];
            // These values are the task's parameters. values[0] is the agenda endpoint from the
            // string resources, and values[1] is the end time as timestamp text.
            values[0] = getString(R.string.url_padrao) + getString(R.string.url_agenda);
            values[1] = dateFormatEvent.format(endTime.getTime());
            if (isPasta != null){
                salvaEventoEmMemoria(eventoEdt, null);
            }else {
                //VERIFICA SE POSSUI INTERNET
                if (session.isOnline(this)){//SALVA
                    new IncluirEditarEvento(eventoEdt).execute(values);
                }else{
                    // An event created offline is still unknown to the server, so its edit is
                    // queued as its inclusion, in place of the earlier one.
                    if (isEdit && agendaDAO.verificaEventoInclusoOffline(idEvento)) {
                        tipo = "inclusao";
                    }
                    // The local save and the reminders happen only if the event was queued
                    // offline. Otherwise the screen stays open.
                    if(session.salvaEventoOfiline(eventoEdt, tipo)) {
                        salvaEventoEmMemoria(eventoEdt, null);
                    }
                }
            }
        }
    }


    /**
     * Parses the date to midnight, adds the parsed hours and then sets the minutes. For example,
     * "14:30" with a date gives 00:00 plus 14 hours, which is 14:00, and then 14:30 with zero
     * seconds. The hour is parsed before the date is applied. So if either string fails to parse,
     * the Calendar still holds the current moment, because it is only changed after both parses
     * succeed.
     */
    private Calendar convertDateToCalendar(String hour, String date) {
        Calendar startTime = Calendar.getInstance();
        try {
            Date dataD = horaFormat.parse(hour);
            startTime.setTime(dateFormat.parse(date));
            startTime.add(Calendar.HOUR_OF_DAY, dataD.getHours());
            startTime.set(Calendar.MINUTE, dataD.getMinutes());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startTime;
    }

    /**
     * Sends the event to the server off the UI thread while a progress dialog is shown.
     * onPostExecute then either shows an error or continues into salvaEventoEmMemoria with the
     * response body.
     */
    private class IncluirEditarEvento extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        private Evento evento;

        IncluirEditarEvento(Evento evento) {
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(EventoActivity.this,
                    getResources().getString(R.string.str_message_please),
                    getResources().getString(R.string.str_message_salvando));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // salvaEvent returns "500" or "403" for those status codes, and "" for an exception or
            // any status other than 200, 201, 403 and 500. For example, a 404 leaves the result at
            // "" and shows this error.
            if (result.equals("500") || result.equals("403") || result.equals("")) {
                Toasty.error(getBaseContext(), getString(R.string.str_error_salvar), Toast.LENGTH_SHORT, true).show();
            } else {
                salvaEventoEmMemoria(evento, result);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return salvaEvent(params);
        }

        private String salvaEvent(String[] dados) {
            String result = "";
            try {
                JSONObject jsonObject = new JSONObject();
                // Only an edit carries "id_" in the body. It also goes by PUT to the endpoint
                // followed by "/" and the id, while a new event is POSTed to the endpoint itself.
                if (isEdit) {
                    jsonObject.accumulate("id_", evento.getId());
                }
                jsonObject.accumulate("descricao", evento.getNomeEvento());
                jsonObject.accumulate("observacao", evento.getObs());
                jsonObject.accumulate("dataHoraAgenda", evento.getDataFormatada());
                jsonObject.accumulate("dataHoraEncerramento", dados[1]);
                String json = jsonObject.toString();
                StringEntity se = new StringEntity(json, HTTP.UTF_8);
                //VERIFICA A O STATUSCODE DE RETORNO
                HttpResponse httpResponse;
                if (isEdit) {
                    HttpPut httpPut = new HttpPut(dados[0] + "/" + evento.getId());
                    httpPut.setEntity(se);
                    // The session token goes in an Authorization header with the "JWT " prefix,
                    // for both PUT and POST.
                    httpPut.setHeader("Authorization", "JWT " + session.returnToken());
                    httpPut.setHeader("Accept", "application/json");
                    httpPut.setHeader("Content-type", "application/json");
                    //EXECUTA O HTTPPUT
                    httpResponse = httpClient.execute(httpPut);
                } else {
                    HttpPost httpPost = new HttpPost(dados[0]);
                    httpPost.setEntity(se);
                    httpPost.setHeader("Authorization", "JWT " + session.returnToken());
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-type", "application/json");

                    //EXECUTA O HTTPPOST
                    httpResponse = httpClient.execute(httpPost);
                }
                InputStream inputStream = httpResponse.getEntity().getContent();
                StatusLine statusLine = httpResponse.getStatusLine();
                //RECUPERA O CÓDIGO DE STATUS DA RESPOSTA
                int cod = statusLine.getStatusCode();
                // The body is read here, but the result is replaced by the code string, which is
                // what onPostExecute checks.
                if (cod == 500) {//ERRO 500 = INTERNAL SERVER ERROR
                    result = session.convertInputStreamToString(inputStream);//RECUPERA O RETORNO
                    result = "500";
                } else if (cod == 403) {//ERRO 403 = FORBIDDEN
                    result = "403";
                } else if (cod == 200 || cod == 201) {//sucesso
                    // On 200 or 201, the body is returned for agendaDAO.returnEvent to merge into
                    // the event.
                    if (inputStream != null)
                        result = session.convertInputStreamToString(inputStream);
                    else
                        result = "";
                }
            } catch (JSONException e) {//CASO OCORRA ALGUM ERRO INTERNO DO PROGRAMA
                e.printStackTrace();
            } catch (ClientProtocolException e) {//CASO OCORRA ALGUM ERRO AO EXECUTAR A REQUISICAO
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {//CASO OCORRA ALGUM ERRO A CODIFICA DA STRING
                e.printStackTrace();
            } catch (IOException e) {//CASO OCORRA ALGUM ERRO NA HTTPRESPONSE
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Final step of every successful save. eventoStr is the server response, or null for a save
     * that stays local. When editing, the old copy with the same id is first removed from the
     * session list and the list is saved again. Then the new event is added.
     */
    private void salvaEventoEmMemoria(Evento evento, String eventoStr) {
        if (isEdit) {
            List<Evento> eventos = session.buscaEventoShared(true);
            for (int i = 0; i < eventos.size(); i++) {
                if (idEvento.equals(eventos.get(i).getId())) {
                    eventos.remove(i);
                }
            }
            session.salvaEvento(eventos);
        }
        if (eventoStr != null) {
            evento = agendaDAO.returnEvent(evento, eventoStr);
        }
        session.addEvento(evento);
        // Reminders follow the switches as they are now. When a switch is off, its field on the
        // event is cleared instead.
        if (switchNoti.isChecked()) {
            ativaNotificacao(evento);
            isNoti = true;
        } else {
            evento.setTimeNotification(-1);
        }
        if (switchAlerta.isChecked()) {
            ativaAlarme(evento);
            isAlert = true;
        }else{
            evento.setDataAlert(null);
        }
        // Session flags are set, then the DAO records whether a notification or alarm was
        // scheduled.
        session.salvaEventoEditado(true);
        agendaDAO.verificaSeLancouNoti(evento.getId(),isNoti,isAlert);
        if (isEdit) {
            Toasty.success(getBaseContext(), getString(R.string.str_evento_alterado), Toast.LENGTH_SHORT, true).show();
        } else {
            Toasty.success(getBaseContext(), getString(R.string.str_evento_adicionado), Toast.LENGTH_SHORT, true).show();
        }
        session.salvaEventoAlterado(true);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing EventoNotiActivity in
        // the task. The event id and start time are passed to it before this screen finishes.
        Intent intent = new Intent(this, EventoNotiActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("idEvento", evento.getId());
        intent.putExtra("isEdited", true);
        intent.putExtra("time", evento.getDataInicial().getTimeInMillis());
        startActivity(intent);
        finish();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    // DatePicker months start at 0, while the text shows months from 1. For
                    // example, day 5 and monthOfYear 2 give mMonth 3 and the text "05/03/"
                    // followed by the year.
                    mMonth = monthOfYear + 1;
                    mDay = dayOfMonth;
                    StringBuffer day = new StringBuffer();
                    if (mDay < 10) {
                        day.append("0" + mDay);
                    } else {
                        day.append(mDay);
                    }
                    // Choosing a start date also sets the end date to the same day, so the end
                    // never comes before the start.
                    if (dateInitOrEnc == 0) {
                        if (mMonth < 10) {
                            StringBuilder str = new StringBuilder().append(day).append("/")
                                    .append("0" + mMonth).append("/").append(mYear);
                            edtData.setText(str);
                            edtDataEnc.setText(str);
                        } else {
                            StringBuilder str = new StringBuilder().append(day).append("/").append(mMonth).append("/").append(mYear);
                            edtData.setText(str);
                            edtDataEnc.setText(str);
                        }
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (mMonth < 10) {
                            stringBuilder.append(day).append("/").append("0" + mMonth).append("/")
                                    .append(mYear);
                        } else {
                            stringBuilder.append(day).append("/").append(mMonth).append("/")
                                    .append(mYear);
                        }
                        // Both dates are compared at 00:00, so only the day counts. An end day
                        // earlier than the start day shows a warning and leaves the end field as
                        // it was.
                        Calendar dataEnc = convertDateToCalendar("00:00", stringBuilder.toString());
                        Calendar dataInit = convertDateToCalendar("00:00", edtData.getText().toString());
                        if (dataEnc.getTimeInMillis() < dataInit.getTimeInMillis()) {
                            AlertDialog.Builder alerta = new AlertDialog.Builder(EventoActivity.this);
                            alerta.setIcon(android.R.drawable.ic_dialog_alert);
                            alerta.setMessage(R.string.str_evento_date_enc);
                            alerta.setPositiveButton(android.R.string.ok, null);
                            alerta.setTitle(R.string.str_title_aviso);
                            alerta.show();
                        } else {
                            edtDataEnc.setText(stringBuilder.toString());
                        }
                    }
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // Activity.showDialog calls this method only the first time for a given id and
                // reuses the dialog after that. So the picker opens on the mYear, mMonth and mDay
                // values held at that first call.
                dialogData = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
                return dialogData;
        }
        return null;
    }
}

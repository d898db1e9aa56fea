/*
 * Shows one saved agenda event and lets the user open it for editing or delete it. The event is
 * looked up in AgendaDAO by the "idEvento" extra, and the screen shows its start and end hours,
 * reminder label, optional alert, notes, and the day taken from the "time" extra. When started
 * with the "isNoti" extra, it cancels the matching status-bar notification, records the click in
 * UserSessionManager and hides the action menu. Deleting asks for confirmation first: online it
 * sends an HTTP DELETE from the ExcluirEvento task, and the event is only removed locally after a
 * 204 reply; offline it removes the event at once. Local removal cancels the event's pending
 * broadcasts and closes the screen, while a navigation drawer shows the stored user and links to
 * other screens.
 */
package com.galmenix.agenda.activity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.galmenix.agenda.R;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.HttpDeleteWithBody;
import com.galmenix.agenda.util.RoundedImageView;
import com.galmenix.agenda.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.activity.EditarUserActivity;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;

import es.dmoral.toasty.Toasty;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoNotiActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private TextView txtEvento;
    private TextView txtNoti;
    private TextView txtHoraAlarm;
    private TextView txtHoraClock;
    private TextView txtHoraClockEnc;
    private TextView txtDateDescAlarm;
    private TextView txtDateDescClock;
    private TextView txtNomeUser;
    private TextView txtEmailUser;
    private TextView txtObs;
    /**
     * Used only by dateFormatDesc, so the long date under the clock is written in Brazilian
     * Portuguese.
     */
    private Locale brasil = new Locale("pt","BR");
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat horaFormat;
    private DateFormat dateFormatDesc;
    /**
     * Stays null when the intent has no "idEvento" extra; initialize then fills none of the event
     * views and attaches no button listeners.
     */
    private Evento evento;
    private FloatingActionMenu menu;
    private AgendaDAO agendaDAO;
    private Bundle extras;
    private UserSessionManager session;
    private Gson gson;
    private String imgFace;
    private ImageView imageViewUser;
    private NavigationView navigationView;
    /**
     * True only when the launching intent carries "isNoti"; it decides whether the edit listener
     * is attached or the whole action menu is hidden.
     */
    private boolean isNotification;
    /**
     * Shared client used by ExcluirEvento on its background thread.
     */
    private HttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evento_noti);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The DAO, session and Gson must exist before inicializaDrawer reads the stored user and
        // before initialize looks up the event, so this order matters.
        agendaDAO = new AgendaDAO(this);
        session = new UserSessionManager(this);
        gson = new Gson();
        httpClient = CustomHttpClient.getHttpClient();
        inicializaDrawer(toolbar);
        initialize();
    }

    //envolvendo o contexto com o ViewPump
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {
        NotificationManager nm;
        Calendar time = Calendar.getInstance();

        extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("isNoti")) {
                // The notification id comes from the "id" extra, cut to int, and falls back to 0
                // when that extra is missing.
                isNotification = true;
                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                //cancelando a notificação
                nm.cancel((int) extras.getLong("id", 0));
                //salvando que a notificação foi clicada
                session.salvaNotiClicked(true);
            }

            // Bundle.getLong returns 0 when "time" is absent, so the shown day would then be the
            // epoch date; this Calendar is also handed to EventoActivity on edit.
            time.setTimeInMillis(extras.getLong("time"));

            if (extras.containsKey("idEvento")) {
                evento = agendaDAO.buscaEventoSalvo(extras.getString("idEvento"));
            }
        }

        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // FULL style spells out the weekday, day, month name and year, unlike the numeric
        // dd/MM/yyyy used for the alert date.
        dateFormatDesc = DateFormat.getDateInstance(DateFormat.FULL,brasil);
        horaFormat = new SimpleDateFormat("HH:mm");

        txtEvento = (TextView) findViewById(R.id.textViewNomeEvento);
        txtObs = (TextView) findViewById(R.id.textViewObs);
        txtNoti = (TextView) findViewById(R.id.textViewNotification);
        txtHoraAlarm = (TextView) findViewById(R.id.textViewHoraAlarm);
        txtDateDescAlarm = (TextView) findViewById(R.id.textViewDataDescAlarm);
        txtHoraClock = (TextView) findViewById(R.id.textViewHoraClock);
        txtDateDescClock = (TextView) findViewById(R.id.textViewDataDescClock);
        txtHoraClockEnc = (TextView) findViewById(R.id.textViewHoraClockEnc);

        menu = (FloatingActionMenu) findViewById(R.id.menu_yellow);

        if (evento != null) {

            txtEvento.setText(evento.getNomeEvento());
            txtObs.setText(evento.getObs());
            // Only the hours of the event's start and end are shown; the day itself comes from the
            // "time" extra, not from the event.
            String horaFormated = horaFormat.format(evento.getDataInicial().getTime());
            txtHoraClock.setText(horaFormated);
            horaFormated = horaFormat.format(evento.getDataFinal().getTime());
            txtHoraClockEnc.setText(horaFormated);
            // An empty string means the event has no reminder, so the label and the bell icon are
            // both hidden instead of left blank.
            String noti = buscaTimeAntesNoti(evento.getTimeNotification());

            if (noti.equals("")) {
                txtNoti.setVisibility(View.GONE);
                ImageView imgView = (ImageView)findViewById(R.id.imageViewBell);
                imgView.setVisibility(View.GONE);
            } else {
                txtNoti.setText(noti);
            }

            //tratamento alerta
            if (evento.getDataAlert() != null) {
                // The alert row shows its own date and hour; when the event has no alert, the
                // whole alert layout is hidden.
                Date dataDesc = evento.getDataAlert().getTime();
                txtDateDescAlarm.setText(dateFormat.format(dataDesc));
                txtHoraAlarm.setText(horaFormat.format(dataDesc));
            } else {
                LinearLayout layoutAlert = (LinearLayout) findViewById(R.id.layoutAlert);
                layoutAlert.setVisibility(View.GONE);
            }
            txtDateDescClock.setText(dateFormatDesc.format(time.getTime()));

            // An event that has a folder set gets no edit or delete menu at all.
            if(evento.getPasta() != null) {
                menu.setVisibility(View.GONE);
            }

            //btn editar
            FloatingActionButton btnEditar = (FloatingActionButton) findViewById(R.id.menu_item_editar);
            // Editing is offered only when the screen was not opened from a notification; the same
            // time and id are passed on so EventoActivity reopens this event on the same day.
            if(!isNotification) {
                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent inte = new Intent(EventoNotiActivity.this, EventoActivity.class);
                        inte.putExtra("time", time.getTimeInMillis());
                        inte.putExtra("idEvento", evento.getId());
                        startActivity(inte);
                    }
                });
            } else {
                menu.setVisibility(View.GONE);
            }

            //btn Excluir
            FloatingActionButton btnExcluir = (FloatingActionButton) findViewById(R.id.menu_item_excluir);

            // This listener is attached in every case, but the menu holding the button is hidden
            // when opened from a notification or when the event has a folder.
            btnExcluir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(EventoNotiActivity.this);
                    alerta.setIcon(android.R.drawable.ic_dialog_alert);
                    alerta.setTitle(getResources().getString(R.string.str_title_aviso));
                    alerta.setMessage(getResources().getString(R.string.str_excluir_evento));
                    alerta.setPositiveButton(getResources().getString(R.string.str_sim), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The connectivity check picks between the server deletion and the
                            // local-only path.
                            if (session.isOnline(getApplicationContext())) {
                                // The URL is the base address plus the agenda path; the task
                                // itself appends "/" and the event id.
                                new ExcluirEvento(evento.getId()).execute(getString(R.string.url_padrao) + getString(R.string.url_agenda));
                            } else {
                                //salva a exclusão offline apenas se o evento não foi incluído offline
                                if(!agendaDAO.verificaEventoInclusoOffline(evento.getId())) {
                                    session.salvaEventoOfiline(evento, "exclusao");
                                }
                                // Offline, the event is removed locally right away, without
                                // waiting for any server reply.
                                removerEvento();
                            }
                        }
                    });

                    // An empty handler: choosing "no" only closes the dialog and leaves the event
                    // untouched.
                    alerta.setNegativeButton(getResources().getString(R.string.str_nao), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog dialog = alerta.create();
                    dialog.show();
                    // A touch outside the dialog no longer dismisses it, so the user has to answer
                    // the question.
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        }
    }

    /**
     * Sets up the drawer and its toolbar toggle, then fills the header with the stored user's
     * name, email and picture.
     */
    private void inicializaDrawer(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);
        txtNomeUser = (TextView) header.findViewById(R.id.textViewNomeUserNav);
        txtEmailUser = (TextView) header.findViewById(R.id.textViewEmailUserNavi);
        imageViewUser = (ImageView)header.findViewById(R.id.imageViewUser);

        Usuario user = null;
        // The user is stored as JSON under "usuario"; an empty value means no stored user, and the
        // header text views then keep their layout defaults.
        String json = session.pref.getString("usuario", "");

        if (!json.equals("")) {
            user = gson.fromJson(json, Usuario.class);
        }

        if (user != null) {
            txtNomeUser.setText(user.getUsername());
            txtEmailUser.setText(user.getEmail());
        }

        imgFace = session.pref.getString("imgUserFacebook", "");

        // A stored profile-picture string is turned into a rounded bitmap by
        // MainActivity.roundedImage; otherwise the bundled user2 drawable is rounded with a corner
        // radius of 200.
        if(!imgFace.equalsIgnoreCase("")) {
            MainActivity main = new MainActivity();
            imageViewUser.setImageBitmap(main.roundedImage(imgFace));
        } else {
            Bitmap bitmapUser = RoundedImageView.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.user2), 200);
            imageViewUser.setImageBitmap(bitmapUser);
        }
    }

    /**
     * Cancels one pending broadcast for the event: true picks the notification keyed by the start
     * time, false picks the alarm keyed by the end time.
     */
    private void verificaNotiAndAlertToDelete(boolean isNotiOrAlert) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent;

        //verificando se vai pegar notification ou alarme
        if(isNotiOrAlert) {
            intent = new Intent("NOTIFICACAO_DISPARADA");
        } else {
            intent = new Intent("ALARME_DISPARADO");
        }

        // The request code is the event's start time (notification) or end time (alarm) in
        // milliseconds, cut to int (its low 32 bits). For example, 1,500,000,000,000 becomes
        // 1,056,413,696. AlarmManager.cancel only matches a PendingIntent with the same action and
        // the same request code, so the one being cancelled has to be built the same way.
        Calendar time = isNotiOrAlert ? evento.getDataInicial() : evento.getDataFinal();
        PendingIntent p = PendingIntent.getBroadcast(this, (int) time.getTimeInMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A failure to cancel is only printed, so the rest of the deletion still goes ahead.
        try {
            am.cancel(p);
        } catch (Exception e) {
            System.out.println("AlarmManager update was not canceled. " + e.toString());
        }
    }

    /**
     * Turns a stored reminder index into the label at that position in EventoActivity's reminder
     * list; for example, 2 gives the third entry, and any negative value gives "".
     */
    private String buscaTimeAntesNoti(int value) {
        //iniciando variavel com "" para verificar se existe notificação
        String timeAntesNoti = "";

        if(value >= 0) {
            EventoActivity eventoAct = new EventoActivity();
            ArrayAdapter<String> lista = eventoAct.criaListaNoti(this);
            timeAntesNoti = lista.getItem(value);
        }
        return timeAntesNoti;
    }

    /**
     * Removes the event from the database and from the in-memory notification list, cancels its
     * broadcasts, shows a success toast and closes the screen; it reads evento, so it must run
     * before finish.
     */
    private void removerEvento() {
        agendaDAO.excluiEvento();
        agendaDAO.removeNotificationMemoria(evento.getId());

        // Uses the same test as buscaTimeAntesNoti: an index of 0 or more means a reminder was
        // scheduled.
        if(evento.getTimeNotification() >= 0) {
            verificaNotiAndAlertToDelete(true);
        }

        if (evento.getDataAlert() != null) {
            //removendo do alarm
            verificaNotiAndAlertToDelete(false);
        }

        Toasty.success(getBaseContext(), getString(R.string.str_evento_excluido), Toast.LENGTH_SHORT, true).show();

        // Closing the screen returns the user to whatever was below it, since the event shown here
        // no longer exists.
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_evento, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this screen.
            case android.R.id.home:
                retorno = false;
                finish();
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
        }
        return retorno;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_edit) {
            // The account editor receives this app's preference name and app id as extras.
            Intent in = new Intent(this,EditarUserActivity.class);
            in.putExtra("namePref", getResources().getString(R.string.name_pref));
            in.putExtra("appId", getResources().getString(R.string.app_id));
            startActivity(in);
        } else if (id == R.id.nav_config) {
            Intent in = new Intent(this,ConfigurationActivity.class);
            startActivity(in);
        } else if (id == R.id.nav_exit) {
            MainActivity main = new MainActivity();
            main.showLogOut(this);
        } else if (id == R.id.nav_home) {
            Intent in = new Intent(this,MainActivity.class);
            // CLEAR_TOP brings back the existing MainActivity and drops any screens stacked above
            // it.
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("true",true);
            startActivity(in);
        }

        // The drawer is closed after any item, including ones that match none of the branches
        // above.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a second press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //não seleciona o navigation view
        navigationView.getMenu().getItem(0).setChecked(true);
        navigationView.getMenu().getItem(0).setChecked(false);

        // When the "notiEvento" flag is set, this screen hands over to a fresh MainActivity in a
        // cleared task and resets the two session flags.
        boolean acessNoti = session.pref.getBoolean("notiEvento", false);

        if (acessNoti) {
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity of the current task, this
            // one included.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            session.salvaExitNotiEvento(false);
            session.salvaOnResume(false);
        }
    }

    //classe para excluir no servidor
    private class ExcluirEvento extends AsyncTask<String, Void, String> {
        private String idEvento;
        private ProgressDialog dialog;

        ExcluirEvento(String idEvent) {
            this.idEvento = idEvent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the request starts and is
            // dismissed in onPostExecute whatever the result.
            dialog = ProgressDialog.show(EventoNotiActivity.this, getResources().getString(R.string.str_message_please),
                    getResources().getString(R.string.str_message_deleting));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // excluiEvent only returns "500", "403", "204" or "", so the else branch always means
            // 204; a timeout or an unexpected status such as 404 arrives here as "" and shows the
            // error toast.
            if (result.equals("500") || result.equals("403") || result.equals("")) {
                Toasty.error(getBaseContext(), getString(R.string.str_error), Toast.LENGTH_LONG, true).show();
            } else {
                if (result.equals("204")){
                    removerEvento();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the base agenda URL. The event id is appended in excluiEvent.
            return excluiEvent(params[0]);
        }

        /**
         * Builds a DELETE request to url + "/" + idEvento that also carries a JSON body, sends it
         * with the session's token, and maps the status code to a string.
         */
        private String excluiEvent(String url) {
            String result = "";
            JSONObject jsonObject;

            try {
                //DELETE com corpo para enviar o JsonObject na requisição http
                HttpDeleteWithBody httpBody = new HttpDeleteWithBody(url + "/" + idEvento);

                jsonObject = new JSONObject();
                // The body repeats the event id under the key "id_", so the id travels in both the
                // path and the body.
                jsonObject.accumulate("id_", idEvento);
                StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");

                httpBody.setEntity(se);
                // The token from the session is sent with the "JWT " prefix; the request carries
                // JSON in both directions.
                httpBody.setHeader("Authorization", "JWT " + session.returnToken());
                httpBody.setHeader("Accept", "application/json");
                httpBody.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpBody);

                // Only 500, 403 and 204 are mapped; any other status leaves result as "".
                if(httpResponse != null) {
                    StatusLine statusLine = httpResponse.getStatusLine();
                    int code = statusLine.getStatusCode();
                    //verificando código de retorno da requisição
                    if (code == 500) {
                        result = "500";
                    } else if(code == 403) {
                        result = "403";
                    } else if(code == 204) {
                        result = "204";
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

}

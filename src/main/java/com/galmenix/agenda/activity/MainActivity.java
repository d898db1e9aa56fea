/*
 * Runs the agenda's home screen: a navigation drawer with the user's name, email and photo, a text
 * block listing today's events, and a month calendar that marks days holding stored events.
 * onCreate builds the drawer and then calls initialize; when session.checkLogin() returns false,
 * initialize loads today's events from AgendaDAO, wires the calendar and starts sincroAndFind.
 * While online, that starts BuscaEventosPastaAsyncs, which parses folder events into
 * listEventsFolder and on success chains BuscaEventosAsyncs, which merges them with the server
 * agenda and either saves and restarts the activity or redraws the calendar marks. Both tasks go
 * through requestGet, whose status strings decide between an error toast, logout or a blocking
 * dialog. Calendar navigation keeps a month offset from the current month, and clicks on days,
 * menu items or the events text open WeekActivity with intent extras.
 */
package com.galmenix.agenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.marcohc.robotocalendar.RobotoCalendarView;
import com.galmenix.agenda.R;
import com.galmenix.agenda.async.SincronizarDados;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.RoundedImageView;
import com.galmenix.agenda.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.activity.EditarUserActivity;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.CustomHttpClient;

import es.dmoral.toasty.Toasty;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listeners so calendar day and arrow clicks and drawer selections come back to
 * this activity.
 */
public class MainActivity extends AppCompatActivity implements RobotoCalendarView.RobotoCalendarListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Name of the app-private directory, opened through getDir, that holds the downloaded profile
     * photo.
     */
    private static final String ADDRESS_IMG = "profileImg";
    private static final String NAME_IMG = "user-profile.jpg";
    /**
     * Appended to url_autenticador, then followed by the user id and "/foto", to form the photo
     * download URL.
     */
    private static final String URL_IMG_USUARIO = "v1/usuarios/";
    /**
     * Appended to url_padrao; each item in the response carries a nested "evento" object, which
     * BuscaEventosPastaAsyncs reads.
     */
    private static final String URL_EVENTS_FOLDER = "v1/eventos-pastas?preencher=evento";

    /**
     * Shared by requestGet and requestImg; set in onCreate before any task can be started.
     */
    private HttpClient httpClient;
    private UserSessionManager session;
    private Gson gson;
    /**
     * Extras of the launching intent, or null when it has none; sincroAndFind reads its "true" and
     * "atualizaUnder" keys to decide whether to sync.
     */
    private Bundle extras;
    private ImageView imageViewUser;
    private TextView txtNomeUser, txtEmailUser, txtEventos;
    private ProgressBar progressBar;
    private AgendaDAO agendaDAO;
    private RobotoCalendarView robotoCalendarView;
    /**
     * atualCalendar starts as the same object as currentCalendar, but later code reassigns
     * currentCalendar instead of changing it, so atualCalendar keeps the launch date for month
     * comparisons.
     */
    private Calendar atualCalendar, currentCalendar;
    /**
     * Offset in months from the current month: 0 is this month, -1 the previous one, 2 two months
     * ahead.
     */
    private int currentMonthIndex;
    private NavigationView navigationView;
    private Bitmap bitmapUser;
    /**
     * Today's events from AgendaDAO; showEventDay sorts this list in place when it holds more than
     * one event.
     */
    private List<Evento> eventosDay;
    /**
     * Stays null until BuscaEventosPastaAsyncs parses a response; BuscaEventosAsyncs appends these
     * events to the server list.
     */
    private List<Evento> listEventsFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        session = new UserSessionManager(this);

        gson = new Gson();

        session.salvaStatus(false);

        // Must be set before initialize, because sincroAndFind may start tasks that use this
        // client.
        httpClient = CustomHttpClient.getHttpClient();

        // gson has to exist already here, since the drawer header parses the stored "usuario" JSON
        // with it.
        inicializaDrawer(toolbar);

        initialize();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that layout inflation goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {
        // All setup below runs only when checkLogin returns false; otherwise agendaDAO,
        // progressBar and robotoCalendarView stay null.
        if (!session.checkLogin()) {

            agendaDAO = new AgendaDAO(this);

            extras = getIntent().getExtras();

            initialeEffects();

            // onResume relaunches this activity while isLogin reads true, so the flag is handled
            // here before onResume runs.
            if (session.pref.getBoolean("isLogin", false)) {
                session.salvaSeEfetuouLogin(false);
            }

            progressBar = (ProgressBar) findViewById(R.id.progressBarMain);
            txtEventos = (TextView) findViewById(R.id.textViewEventos);

            // Loaded before showEventDay and before the click listener below reads its size.
            eventosDay = agendaDAO.buscaEventosToday();

            showEventDay();

            robotoCalendarView = (RobotoCalendarView) findViewById(R.id.robotoCalendarPicker);
            session.verificaMarkUnderline(true);

            robotoCalendarView.setRobotoCalendarListener(this);

            currentMonthIndex = 0;

            currentCalendar = Calendar.getInstance(Locale.getDefault());

            // Keeps a reference to the launch-time calendar; goToWeekAct compares months against
            // it to set "mesDiferente".
            atualCalendar = currentCalendar;

            // Tapping today's events text opens WeekActivity for the launch date with weekOrDay 0
            // and hora true, but only when at least one event exists.
            txtEventos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventosDay.size() > 0) {
                        goToWeekAct(atualCalendar, 0, true);
                    }
                }
            });

            // Runs last because the tasks it starts use progressBar and agendaDAO, which are
            // assigned above.
            sincroAndFind();
        }
    }

    private void inicializaDrawer(Toolbar toolbar) {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header view 0 holds the photo, name and email views.
        View header = navigationView.getHeaderView(0);

        imageViewUser = (ImageView) header.findViewById(R.id.imageViewUser);

        txtNomeUser = (TextView) header.findViewById(R.id.textViewNomeUserNav);
        txtEmailUser = (TextView) header.findViewById(R.id.textViewEmailUserNavi);

        String json = session.pref.getString("usuario", "");
        Usuario user = null;
        // An empty "usuario" preference leaves user null, so the header keeps its layout defaults
        // and no photo is loaded.
        if (!json.equals("")) {
            user = gson.fromJson(json, Usuario.class);
        }

        if (user != null) {
            txtNomeUser.setText(user.getUsername());
            txtEmailUser.setText(user.getEmail());

            showImageUser(user);
        }
    }

    /**
     * Both entry animations last 3200 ms; showEventDay delays its pulse by 3250 ms so that it
     * starts after they end.
     */
    private void initialeEffects() {
        YoYo.with(Techniques.BounceInUp)
                .duration(3200)
                .playOn(findViewById(R.id.linearLayoutEvents));

        YoYo.with(Techniques.BounceInLeft)
                .duration(3200)
                .playOn(findViewById(R.id.robotoCalendarPicker));
    }

    /**
     * A saved path in "endImgUser" is decoded from local storage. With no saved path, a user with
     * a photo has it downloaded, and BuscarImageAsyncs saves the path so later launches take the
     * local branch. A saved path whose file no longer exists leads to neither branch showing an
     * image.
     */
    private void showImageUser(Usuario user) {
        String diretorio = session.pref.getString("endImgUser", null);

        if (diretorio != null) {
            File file = new File(diretorio);

            if (file.exists()) {
                bitmapUser = session.decodeFile(file, 90);
                if (bitmapUser != null) {
                    imageViewUser.setImageBitmap(bitmapUser);
                }
            }
        } else {
            if (user.getFoto() != null) {
                new BuscarImageAsyncs().execute(getString(R.string.url_autenticador) + URL_IMG_USUARIO + user.getId() + "/foto");
            }

        }
    }

    /**
     * Syncs only while online and only on ordinary launches. Because && binds tighter than ||, the
     * test reads: extras == null || (!"true" && no "atualizaUnder"). The restart that
     * BuscaEventosAsyncs performs after saving carries "true", so the new instance does not sync
     * again.
     */
    private void sincroAndFind() {

        if (session.isOnline(getApplicationContext())) {

            if (extras == null || !extras.getBoolean("true") && !extras.containsKey("atualizaUnder")){
                // Events stored under "eventosOffline" are sent first through SincronizarDados,
                // passing false; the folder fetch is started right after it in any case.
                if(!session.pref.getString("eventosOffline", "").equals("")){
                    SincronizarDados dados = new SincronizarDados(this, false);
                    dados.execute(getString(R.string.url_padrao) + getString(R.string.url_agenda));
                }
                new BuscaEventosPastaAsyncs().execute(getString(R.string.url_padrao) + URL_EVENTS_FOLDER);
            }
        }
    }

    /**
     * Leaves the text untouched when there are no events. One event shows as "<b>HH:mm - HH:mm</b>
     * : name". Several events are sorted by start and joined with two line breaks: events B at
     * 09:00–10:00 and A at 14:00–15:00 become "<b>09:00 - 10:00</b> : B<br /><br /><b>14:00 -
     * 15:00</b> : A".
     */
    private void showEventDay() {
        if (eventosDay.size() != 0) {
            // HH is the 24-hour clock, so 14:05 shows as "14:05" and not "02:05".
            SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");

            if (eventosDay.size() == 1) {
                Date horaForm = eventosDay.get(0).getDataInicial().getTime();
                Date horaFormEnc = eventosDay.get(0).getDataFinal().getTime();

                String horaFormated = horaFormat.format(horaForm);
                String horaFormatedEnc = horaFormat.format(horaFormEnc);
                txtEventos.setText(Html.fromHtml("<b>" + horaFormated + " - " + horaFormatedEnc + "</b> : "
                        + eventosDay.get(0).getNomeEvento()));
                YoYo.with(Techniques.Pulse)
                        .duration(1000)
                        .delay(3250)
                        .playOn(txtEventos);
            } else {
                String eventosStr = "";
                // Compares the two start Calendars by instant; the sort reorders eventosDay
                // itself, so later readers of the field see the sorted order.
                Collections.sort(eventosDay, new Comparator<Evento>() {

                    @Override
                    public int compare(Evento lhs, Evento rhs) {

                        return lhs.getDataInicial().compareTo(rhs.getDataInicial());
                    }
                });
                for (int i = 0; i < eventosDay.size(); i++) {
                    Date horaForm = eventosDay.get(i).getDataInicial().getTime();
                    Date horaFormEnc = eventosDay.get(i).getDataFinal().getTime();

                    String horaFormated = horaFormat.format(horaForm);
                    String horaFormatedEnc = horaFormat.format(horaFormEnc);
                    eventosStr += "<b>" + horaFormated + " - " + horaFormatedEnc + "</b> : "
                            + eventosDay.get(i).getNomeEvento();
                    // The separator is added only between entries, so no trailing break follows
                    // the last event.
                    if ((i + 1) < eventosDay.size()) {
                        eventosStr += "<br /><br />";
                    }
                }
                txtEventos.setText(Html.fromHtml(eventosStr));
                YoYo.with(Techniques.Pulse)
                        .duration(1000)
                        .delay(3250)
                        .playOn(txtEventos);
            }
        }
    }

    private void markUnderlineRandom(Calendar calendar) {
        // Seeded with the current time; nextInt(2) returns 0 or 1, choosing one of the two mark
        // images.
        int style = new Random(System.currentTimeMillis()).nextInt(2);
        switch (style) {
            case 0:
                robotoCalendarView.markCircleImage1(calendar);
                break;
            case 1:
                robotoCalendarView.markCircleImage2(calendar);
                break;
        }
    }

    private void markUnderline(Calendar calendar) {
        robotoCalendarView.markCircleImage1(calendar);
    }

    /**
     * Resetting the offset to 0 makes updateCalendar rebuild the calendar for the current month
     * and mark its events again.
     */
    private void goToTodayCalendar() {
        currentMonthIndex = 0;
        robotoCalendarView.setCalendar(Calendar.getInstance());
        updateCalendar();
    }

    /**
     * Stores the clicked day, so the day-view and week-view menu actions open at that day
     * afterwards.
     */
    @Override
    public void onDayClick(Calendar calendar) {
        currentCalendar = calendar;

        goToWeekAct(currentCalendar, 0, false);
    }

    @Override
    public void onDayLongClick(Calendar date) {

    }

    /**
     * Each arrow moves the offset by one month, and updateCalendar derives the shown month from
     * it.
     */
    @Override
    public void onRightButtonClick() {
        currentMonthIndex++;
        updateCalendar();
    }

    @Override
    public void onLeftButtonClick() {
        currentMonthIndex--;
        updateCalendar();
    }

    /**
     * The month is computed from the current date plus the offset, not from the last shown month.
     * Calendar.add carries the year over: an offset of 2 in December gives February of the next
     * year, and -2 in March gives January.
     */
    private void updateCalendar() {
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        currentCalendar.add(Calendar.MONTH, currentMonthIndex);

        robotoCalendarView.setCalendar(currentCalendar);

        verificaEventos();
    }

    /**
     * Marks every stored event that starts in the shown month and year; a null list marks nothing.
     * Date.getMonth is zero-based, like Calendar.MONTH. Existing marks are never cleared here.
     */
    private void verificaEventos() {
        List<Evento> eventos = session.buscaEventoShared(true);
        if (eventos != null) {
            for (int j = 0; j < eventos.size(); j++) {
                // The month and the year are compared, so only the shown month's events get marked.
                if (eventos.get(j).getDataInicial().getTime().getMonth() == currentCalendar.getTime().getMonth()
                        && eventos.get(j).getDataInicial().get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                    markUnderline(eventos.get(j).getDataInicial());
                }
            }
        }
    }

    /**
     * weekOrDay is 0 from a day click or the events text, 2 from the day-view action and 4 from
     * the week-view action; dataInicial is sent as epoch milliseconds.
     */
    private void goToWeekAct(Calendar date, int weekOrDay, boolean hora) {
        Intent intt = new Intent(getApplicationContext(), WeekActivity.class);
        intt.putExtra("dataInicial", date.getTimeInMillis());
        intt.putExtra("weekOrDay", weekOrDay);
        intt.putExtra("hora", hora);

        // A day of another month, or of the same month in another year, sets "mesDiferente".
        if (date.get(Calendar.MONTH) != atualCalendar.get(Calendar.MONTH)
                || date.get(Calendar.YEAR) != atualCalendar.get(Calendar.YEAR)) {
            intt.putExtra("mesDiferente", true);
        }

        startActivity(intt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The sync action falls through to super after its break, while the other actions return true
     * themselves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_day_view:
                goToWeekAct(currentCalendar, 2, false);
                return true;
            case R.id.action_today:
                goToTodayCalendar();
                return true;
            case R.id.action_week_view:
                goToWeekAct(currentCalendar, 4, false);
                return true;
            case R.id.action_sincronizar:

                // Offline shows the no-connection dialog; online with nothing stored under
                // "eventosOffline" shows an info toast; otherwise SincronizarDados runs with true.
                if (!session.isOnline(getApplicationContext())) {
                    criaDialogAlertConection();
                } else {
                    if (session.pref.getString("eventosOffline", "").equals("")) {
                        Toasty.info(getBaseContext(), getString(R.string.str_dados_ja_atualizados), Toast.LENGTH_SHORT, true).show();
                    } else {
                        SincronizarDados dados = new SincronizarDados(this, true);
                        dados.execute(getString(R.string.url_padrao) + getString(R.string.url_agenda));
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Alert with only an OK button, which just dismisses it.
     */
    private void criaDialogAlertConection() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setIcon(android.R.drawable.ic_dialog_alert);
        alerta.setMessage(R.string.str_no_conect);
        alerta.setPositiveButton(android.R.string.ok, null);
        alerta.setTitle(R.string.str_title_aviso);
        alerta.show();
    }

    /**
     * Public and built on the given context, so other screens can reuse it and the dialog belongs
     * to the caller. On "yes", a WeekActivity caller is finished before logout. "No" only closes
     * the dialog, and touching outside does not dismiss it.
     */
    public void showLogOut(Context context) {

        AlertDialog.Builder confirm = new AlertDialog.Builder(context);
        confirm.setIcon(android.R.drawable.ic_dialog_alert);


        confirm.setTitle(context.getResources()
                .getString(
                        (R.string.str_title_sair)));
        confirm.setMessage(context.getResources()
                .getString(R.string.str_logout_sair));

        confirm.setPositiveButton(
                context.getResources().getString(
                        R.string.str_sim),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context.getClass().getSimpleName().equals("WeekActivity")) {
                            Activity a = (Activity) context;
                            a.finish();
                        }
                        logOut(context);
                    }
                });

        confirm.setNegativeButton(
                context.getResources().getString(
                        R.string.str_nao),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });

        AlertDialog dialog = confirm.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the session field with a manager bound to the given context. For an
     * EventoNotiActivity caller, salvaExitNotiEvento(true) is called before logoutUser.
     */
    public void logOut(Context context) {
        session = new UserSessionManager(context);
        if (context.getClass().getSimpleName().equals("EventoNotiActivity")) {
            session.salvaExitNotiEvento(true);
        }
        session.logoutUser();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_edit) {
            Intent in = new Intent(this, EditarUserActivity.class);
            in.putExtra("namePref", getString(R.string.name_pref));
            in.putExtra("appId", getString(R.string.app_id));
            startActivity(in);
        } else if (id == R.id.nav_config) {
            Intent in = new Intent(this, ConfigurationActivity.class);
            startActivity(in);

        } else if (id == R.id.nav_home) {
            // CLEAR_TOP brings an existing MainActivity to the front, and the "true" extra makes
            // sincroAndFind skip the sync on that launch.
            Intent in = new Intent(this, MainActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("true", true);
            startActivity(in);
        } else if (id == R.id.nav_exit) {
            showLogOut(this);
        }
        // The drawer closes after every selection, including ones that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends a GET with a "JWT" Authorization header built from the session token. Status codes
     * 500, 499, 403 and 402 come back as those strings, and 200 returns the body. Any other
     * status, such as 404, or any thrown exception returns "", which both task callers treat as an
     * error.
     */
    private String requestGet(String url){

        String result = "";
        try {

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "JWT "+ session.returnToken());

            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            InputStream inputStream = response.getEntity().getContent();
            int cod = statusLine.getStatusCode();

            if (cod == 500) {
                result = "500";
            } else if (cod == 499) {
                result = "499";
            } else if (cod == 403) {
                result = "403";
            } else if (cod == 402) {
                result = "402";
            } else if (cod == 200) {

                if (inputStream != null) {
                    result = session.convertInputStreamToString(inputStream);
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

        return result;
    }

    /**
     * Decodes a Base64 image into a Bitmap and returns it with rounded corners, passing 50 to
     * getRoundedCornerBitmap.
     */
    public Bitmap roundedImage(String imgFace) {
        byte[] b = Base64.decode(imgFace, Base64.DEFAULT);

        Bitmap bitmapFace = BitmapFactory.decodeByteArray(b, 0, b.length);
        return RoundedImageView.getRoundedCornerBitmap(bitmapFace, 50);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(navigationView != null){
            // Re-checks the first drawer item each time the screen returns to the front.
            navigationView.getMenu().getItem(0).setChecked(true);
        }
        if(session.pref.getBoolean("underline", false)){
            verificaEventos();
            session.verificaMarkUnderline(false);
        }
        // A nonzero salvaMes value triggers one redraw of the marks; removing the key means the
        // redraw is not repeated on the next resume.
        if (session.pref.getLong("salvaMes", 0) != 0) {
            verificaEventos();
            session.pref.edit().remove("salvaMes").commit();
        }

        // A true "status" flag closes this screen.
        if (session.pref.getBoolean("status", false)) {
            finish();
        }
        // While isLogin is true, the activity restarts in a new task with the back stack cleared.
        if (session.pref.getBoolean("isLogin", false)) {
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Downloads the profile photo in the background into the app-private directory, then decodes
     * and shows it on the main thread. The download reports "OK" only after the file has been
     * fully written.
     */
    private class BuscarImageAsyncs extends AsyncTask<String, Void, String> {

        private File fileT;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("OK")) {

                // fileT is assigned in doInBackground before "OK" is returned, so it is set
                // whenever this branch runs.
                bitmapUser = session.decodeFile(fileT, 70);

                if (bitmapUser != null) {
                    imageViewUser.setImageBitmap(bitmapUser);
                }
            }

        }

        @Override
        protected String doInBackground(String... params) {
            return requestImg(params[0]);
        }

        /**
         * Returns "OK" after a 200 body is written to profileImg/user-profile.jpg and its absolute
         * path is saved, so showImageUser can load the file next time. A 500 returns "500"; other
         * statuses, a null stream or an exception return "", which onPostExecute ignores.
         */
        private String requestImg(String url) {
            String result = "";
            try {

                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("Authorization", "JWT " + session.returnToken());

                org.apache.http.HttpResponse response = httpClient.execute(httpGet);

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = response.getEntity().getContent();
                int cod = statusLine.getStatusCode();

                if (cod == 500) {
                    result = "500";
                } else if (cod == 200) {

                    if (inputStream != null) {

                        FileOutputStream fos;

                        String fname = NAME_IMG;
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir(ADDRESS_IMG, Context.MODE_PRIVATE);

                        fileT = new File(directory, fname);
                        fos = new FileOutputStream(fileT);

                        // Copies in 32 KiB chunks until read reports end of stream.
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = inputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                        fos.close();
                        inputStream.close();
                        result = "OK";
                        session.salvaEnderecoImgUser(fileT.getAbsolutePath());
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

            return result;
        }
    }


    /**
     * Fetches events stored in folders and turns them into Evento objects. Results of 500, 403 or
     * "" show an error and log out, 499 logs out with a token-expired warning, and 402 opens a
     * non-cancelable dialog whose OK logs out. Only a body that is none of these is parsed, and
     * only then is BuscaEventosAsyncs started.
     */
    private class BuscaEventosPastaAsyncs extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("500") || result.equals("403") || result.equals("")) {
                Toasty.error(getBaseContext(), getString(R.string.str_error_sincronizacao), Toast.LENGTH_SHORT, true).show();

                logOut(getBaseContext());

            } else if (result.equals("499")) {
                session.logoutUser();
                Toasty.warning(getBaseContext(), getString(R.string.str_token_exp), Toast.LENGTH_LONG, true).show();
            } else if (result.equals("402")) {
                AlertDialog.Builder confirm = new AlertDialog.Builder(MainActivity.this);
                confirm.setIcon(android.R.drawable.ic_dialog_alert);

                confirm.setTitle(getString(R.string.str_title_aviso));
                confirm.setMessage(getString(R.string.str_validate_exp));

                confirm.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOut(getBaseContext());
                            }
                        });

                AlertDialog dialog = confirm.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {

                try {
                    // A JSONException or ParseException stops the loop, but events already added
                    // stay in listEventsFolder and the chain below still starts. If this
                    // constructor throws, listEventsFolder keeps its previous value.
                    JSONArray array = new JSONArray(result);
                    listEventsFolder = new ArrayList<>();
                    SimpleDateFormat dateReceive = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        JSONObject eventoJSON = object.getJSONObject("evento");
                        Evento evento = new Evento();
                        evento.setId(object.getString("_id"));
                        evento.setNomeEvento(eventoJSON.getString("descricao"));
                        evento.setPasta(object.getString("pasta"));

                        // getString returns the text "null" for a JSON null, so a missing note is
                        // stored as "".
                        if (!object.getString("observacao").equals("null")) {
                            evento.setObs(object.getString("observacao"));
                        } else {
                            evento.setObs("");
                        }

                        String data = object.getString("dataHoraAgenda");
                        String dataInclusao = object.getString("dataCriacao");
                        String dataEnc = object.getString("dataHoraEncerramento");
                        // A JSON null is stored as the literal "null", the same marker used in the
                        // setDataAlteracao call below; the value set after it replaces that call's
                        // value.
                        String dataAlteracao = object.isNull("dataAlteracao") ? "null" : object.getString("dataAlteracao");

                        // Parsed in the device's default time zone; DateFormat.parse reads from
                        // the start of the string and ignores anything after the seconds.
                        Date dataD = dateReceive.parse(data);
                        Date dataDEnc = dateReceive.parse(dataEnc);
                        Calendar inicalCal = Calendar.getInstance();
                        inicalCal.setTime(dataD);
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(dataDEnc);

                        evento.setDataInicial(inicalCal);
                        evento.setDataFinal(endTime);

                        evento.setDataAlteracao("null");
                        evento.setDataInclusao(dataInclusao);
                        evento.setDataAlteracao(dataAlteracao);

                        // The color is picked by the item's position in the array.
                        evento.setColor(agendaDAO.escolheCor(i));

                        evento.setTimeNotification(-1);

                        listEventsFolder.add(evento);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Chained here so the agenda request starts only after the folder events are
                // ready; the error branches never start it.
                new BuscaEventosAsyncs().execute(getString(R.string.url_padrao) + getString(R.string.url_agenda));
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            return requestGet(params[0]);
        }
    }



    /**
     * Fetches the server agenda and reconciles it with stored events, using the same error
     * handling as BuscaEventosPastaAsyncs. On success the folder events are appended to the server
     * list before the comparison. A non-null result is saved and the activity restarts with
     * "true", so the new instance skips syncing; a null result only redraws the calendar marks.
     */
    private class BuscaEventosAsyncs extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result.equals("500") || result.equals("403") || result.equals("")) {
             Toasty.error(getBaseContext(), getString(R.string.str_error_sincronizacao), Toast.LENGTH_SHORT, true).show();

                logOut(getBaseContext());

            }else if(result.equals("499")){
                session.logoutUser();
                Toasty.warning(getBaseContext(), getString(R.string.str_token_exp), Toast.LENGTH_LONG, true).show();
            }else if (result.equals("402")) {
                AlertDialog.Builder confirm = new AlertDialog.Builder(MainActivity.this);
                confirm.setIcon(android.R.drawable.ic_dialog_alert);

                confirm.setTitle(getString(
                        R.string.str_title_aviso));
                confirm.setMessage(getString(R.string.str_validate_exp));

                confirm.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOut(getBaseContext());
                            }
                        });

                AlertDialog dialog = confirm.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {

                List<Evento> eventosServ = agendaDAO.retornaListaEventos(result);

                // Still null when no folder response has been parsed yet, in which case only the
                // server events are compared.
                if(listEventsFolder != null){
                    for (int i = 0; i < listEventsFolder.size(); i++) {
                        eventosServ.add(listEventsFolder.get(i));
                    }
                }

                List<Evento> eventosToSave = agendaDAO.comparaEventosServidorEMemoria(eventosServ);

                if(eventosToSave != null){
                    session.salvaEvento(eventosToSave);
                    finish();
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.putExtra("true", true);
                    startActivity(intent);
                }else{
                    updateCalendar();
                }


                // The success toast appears on both the save-and-restart path and the redraw path.
                Toasty.success(getBaseContext(), getString(R.string.str_dados_atualizados), Toast.LENGTH_SHORT, true).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            return requestGet(params[0]);
        }
    }
}

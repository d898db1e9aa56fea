/*
 * Base class for the Robolectric sign-in tests. Before each test it starts a fresh StandInServer
 * on port 8080 with the SEED users and creates a new Host. The helpers act on views by id, then
 * call host.follow and return whatever activity is on top, so a test can chain one screen after
 * the next. Tests check results in three places: the "agendaPref" preferences, the server's own
 * objects, and the network state that offline saves and online restores. serverEvent writes events
 * straight into the server's data, so the app never has to create them.
 */
package com.galmenix.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.galmenix.agenda.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, started here on the port that the
 * app's settings name, with the users below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Five users, each with one trait that a test relies on: a Facebook id and a photo, two
     * environments (the second holds one dated folder entry), an unconfirmed e-mail, a provisional
     * password, and a validade field.
     */
    static final String SEED = "{\"usuarios\": ["
            + "{\"usuario\": \"ana.souza\", \"senha\": \"senha123\", \"nome\": \"Ana Souza\", \"email\": \"ana@example.com\","
            + " \"emailConfirmado\": true, \"facebookId\": \"fb-ana\", \"foto\": \"src/main/res/drawable/user2.png\"},"
            + "{\"usuario\": \"bruno.lima\", \"senha\": \"senha123\", \"nome\": \"Bruno Lima\", \"email\": \"bruno@example.com\","
            + " \"emailConfirmado\": true, \"ambientes\": [{\"descricao\": \"Casa\"}, {\"descricao\": \"Escritório\","
            + " \"pastas\": [{\"pasta\": \"Processo 7\", \"descricao\": \"Audiência\", \"observacao\": null,"
            + " \"dataHoraAgenda\": \"2027-03-10T14:00:00\", \"dataHoraEncerramento\": \"2027-03-10T15:00:00\"}]}]},"
            + "{\"usuario\": \"carla.dias\", \"senha\": \"senha123\", \"nome\": \"Carla Dias\", \"email\": \"carla@example.com\","
            + " \"emailConfirmado\": false},"
            + "{\"usuario\": \"davi.rocha\", \"senha\": \"provisoria\", \"nome\": \"Davi Rocha\", \"email\": \"davi@example.com\","
            + " \"emailConfirmado\": true, \"senhaProvisoria\": true},"
            + "{\"usuario\": \"eva.nunes\", \"senha\": \"senha123\", \"nome\": \"Eva Nunes\", \"email\": \"eva@example.com\","
            + " \"emailConfirmado\": true, \"validade\": \"2020-01-01\"}]}";

    /**
     * Recreated before every test, so server-side changes made by one test never reach the next.
     */
    protected StandInServer server;
    /**
     * Holds the screen stack that follow reads; each test gets a new one.
     */
    protected Host host;

    @Before
    public void startServer() throws Exception {
        // Binding the fixed port for each test works only because stopServer releases it after the
        // previous test.
        server = new StandInServer(8080, SEED);
        host = new Host();
        // The Facebook SDK keeps its current profile and token in static state; clearing both
        // makes each test start with no Facebook session unless it sets one.
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopServer() {
        // Frees port 8080 so the next test's startServer can bind it again.
        server.stop();
    }

    /** Opens the app and signs in through the login screen; returns the screen on top. */
    protected Activity signIn(String usuario, String senha) {
        // A blank intent is enough: with no saved session, MainActivity forwards to the login
        // screen, and follow returns that screen.
        host.start(MainActivity.class, new Intent());
        Activity login = host.follow();
        type(login, R.id.edtUsername, usuario);
        type(login, R.id.edtPassword, senha);
        // The result depends on the answer: home, the login screen again on failure, or an account
        // screen such as e-mail confirmation or password reset.
        return click(login, R.id.buttonLogin);
    }

    /**
     * Goes through MainActivity again, so the screen returned reflects whatever session is saved
     * in the preferences.
     */
    protected Activity reopen() {
        host.start(MainActivity.class, new Intent());
        return host.follow();
    }

    /**
     * Casts the view to EditText, so an id that names any other kind of view throws
     * ClassCastException.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected Activity click(Activity activity, int id) {
        return click(activity.findViewById(id));
    }

    /**
     * performClick runs the listener synchronously, and follow then reports any screen that the
     * click started.
     */
    protected Activity click(View view) {
        view.performClick();
        return host.follow();
    }

    /**
     * Acts on the most recently shown dialog, whether or not it is still showing;
     * android.R.id.button1 is the positive button of a standard alert.
     */
    protected Activity clickDialog(int button) {
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(button).performClick();
        return host.follow();
    }

    protected static SharedPreferences prefs() {
        // The same preference name that MainActivity passes to the login screen as namePref, so
        // tests read the session that the app saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("agendaPref", Context.MODE_PRIVATE);
    }

    /**
     * Filled by offline and read by online; calling online without a prior offline sets the active
     * network to null.
     */
    private NetworkInfo network;

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        // A null active network is how the shadowed ConnectivityManager reports that no connection
        // exists.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** An event of the user's environment on the server, as the agenda API keeps it. */
    protected StandInServer.Evento serverEvent(String usuario, String descricao, Calendar inicio) {
        StandInServer.Evento evento = new StandInServer.Evento();
        // A local date-time without a zone, the same shape as the dataHoraAgenda values in SEED.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        evento.id = UUID.randomUUID().toString();
        evento.descricao = descricao;
        evento.observacao = "Obs " + descricao;
        evento.dataHoraAgenda = format.format(inicio.getTime());
        // The event ends one hour after it starts. The Calendar is shifted forward and then back
        // because add changes the caller's object: a start of 14:00 gives an end of 15:00, and
        // inicio reads 14:00 again afterwards.
        inicio.add(Calendar.HOUR_OF_DAY, 1);
        evento.dataHoraEncerramento = format.format(inicio.getTime());
        inicio.add(Calendar.HOUR_OF_DAY, -1);
        evento.dataCriacao = "2026-01-01T00:00:00";
        for (StandInServer.Ambiente ambiente : server.ambientes.values()) {
            // Compares by reference with ==, so it relies on porLogin returning the same user
            // object that each environment holds as dono. A user with several environments gets
            // the same event object in each of them.
            if (ambiente.dono == server.porLogin(usuario)) {
                ambiente.agendas.add(evento);
            }
        }
        // Returned so the test can match the generated id against what the app later shows or
        // sends.
        return evento;
    }
}

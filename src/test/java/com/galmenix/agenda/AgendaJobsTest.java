/*
 * Runs the agenda screens end to end under Robolectric against a local test server. Each test
 * seeds events for a user, signs in, and drives the screens through clicks, menu items and
 * broadcasts. It then checks what the screens show, what sits in shared preferences, what the
 * server received, and how many alarms and notifications exist. Helpers build times relative to
 * today, read stored events through UserSessionManager, find calendar cells, and press menu or
 * drawer items. Each press is followed by host.follow(), whose result the tests take as the screen
 * that comes next.
 */
package com.galmenix.agenda;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.galmenix.agenda.activity.ConfigurationActivity;
import com.galmenix.agenda.activity.EventoActivity;
import com.galmenix.agenda.activity.EventoNotiActivity;
import com.galmenix.agenda.activity.MainActivity;
import com.galmenix.agenda.activity.WeekActivity;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 20: the agenda itself, signed in, and the stand-in server. */
public class AgendaJobsTest extends AppTest {

    /**
     * Builds a time at a whole hour, with seconds and milliseconds zeroed so it equals stored
     * times exactly. For example, at(1, 10) is tomorrow at 10:00:00.000, and Calendar.add rolls
     * into the next month when needed.
     */
    private static Calendar at(int daysFromToday, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Reads the events with the same buscaEventoShared(true) call WeekActivity makes, so the tests
     * see the list the screens see.
     */
    private static List<Evento> stored() {
        return new UserSessionManager(RuntimeEnvironment.getApplication()).buscaEventoShared(true);
    }

    /**
     * Returns the first stored event with exactly that name, or null. Tests use the null to prove
     * an event was deleted.
     */
    private static Evento stored(String nome) {
        for (Evento evento : stored()) {
            if (evento.getNomeEvento().equals(nome)) {
                return evento;
            }
        }
        return null;
    }

    private static List<String> names(List<Evento> eventos) {
        List<String> names = new ArrayList<>();
        for (Evento evento : eventos) {
            names.add(evento.getNomeEvento());
        }
        return names;
    }

    /**
     * Treats the picker's second child as rows of TextViews and returns the first cell whose text
     * is the day number, or null if none matches.
     */
    private static TextView dayCell(Activity home, int day) {
        ViewGroup calendar = home.findViewById(R.id.robotoCalendarPicker);
        ViewGroup days = (ViewGroup) calendar.getChildAt(1);
        for (int w = 0; w < days.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) days.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView cell = (TextView) week.getChildAt(d);
                if (cell.getText().toString().equals(String.valueOf(day))) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Fires the drawer item the way a tap would, then returns the screen that follows.
     */
    private Activity drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return host.follow();
    }

    private Activity menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return host.follow();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the details screen with the two extras WeekActivity.onEventClick sends. The name must
     * already be stored, because stored(nome) returns null otherwise.
     */
    private Activity openEvent(String nome) {
        Evento evento = stored(nome);
        return host.start(EventoNotiActivity.class, new Intent().putExtra("idEvento", evento.getId())
                .putExtra("time", evento.getDataInicial().getTimeInMillis()));
    }

    /**
     * switch2 is the notification switch and switch1 the alarm switch. The
     * deleteEventOnlineAndOffline test counts one alarm when only switch1 is on.
     */
    private Activity newEvent(Calendar time, String nome, boolean notificacao, boolean alarme) {
        Activity evento = host.start(EventoActivity.class, new Intent().putExtra("time", time.getTimeInMillis()));
        type(evento, R.id.editTextEvento, nome);
        ((Switch) evento.findViewById(R.id.switch2)).setChecked(notificacao);
        ((Switch) evento.findViewById(R.id.switch1)).setChecked(alarme);
        return menu(evento, R.id.action_done);
    }

    /**
     * Counts scheduled alarms. Later tests count two for an event with both notification and
     * alarm, and one for an alarm alone.
     */
    private static int alarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms().size();
    }

    @Test
    public void homeShowsTodayAndMarkedDays() {
        serverEvent("ana.souza", "Reunião", at(0, 9));
        Activity home = signIn("ana.souza", "senha123");

        assertTrue(home instanceof MainActivity);
        // The events line reads start - end : name for today's seeded event.
        assertEquals("09:00 - 10:00 : Reunião", text(home, R.id.textViewEventos));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // A day that has events gets a background on its cell.
        assertNotNull(dayCell(home, today).getBackground());
        assertEquals("Ana Souza", text(home, R.id.textViewNomeUserNav));
        assertEquals("ana@example.com", text(home, R.id.textViewEmailUserNavi));
        assertNotNull(prefs().getString("endImgUser", null));
        assertNotNull(((ImageView) home.findViewById(R.id.imageViewUser)).getDrawable());

        // In the picker header, child 1 is the month label and child 2 moves to the next month.
        // After one move the old label is gone, and action_today brings it back.
        ViewGroup header = (ViewGroup) ((ViewGroup) home.findViewById(R.id.robotoCalendarPicker)).getChildAt(0);
        String month = ((TextView) header.getChildAt(1)).getText().toString();
        click(header.getChildAt(2));
        assertTrue(!Host.visibleTexts(home).contains(month));
        menu(home, R.id.action_today);
        assertTrue(Host.visibleTexts(home).contains(month));

        // Tapping the events line opens the week screen with "hora" set, so it scrolls to the
        // event's hour. finish then follow returns to the home screen.
        Activity week = click(home, R.id.textViewEventos);
        assertTrue(week instanceof WeekActivity);
        assertTrue(week.getIntent().getBooleanExtra("hora", false));
        week.finish();
        host.follow();
        // Tapping a day cell opens one-day mode 0 at that date.
        week = click(dayCell(home, today));
        assertTrue(week instanceof WeekActivity);
        assertEquals(0, week.getIntent().getIntExtra("weekOrDay", -1));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(week.getIntent().getLongExtra("dataInicial", 0));
        assertEquals(today, day.get(Calendar.DAY_OF_MONTH));
        week.finish();
        host.follow();
        // The week menu item opens mode 4. WeekActivity.mostraDiasOuSemana saves 4 under
        // "tipoWeek".
        week = menu(home, R.id.action_week_view);
        assertEquals(4, week.getIntent().getIntExtra("weekOrDay", -1));
        assertEquals(4, prefs().getInt("tipoWeek", -1));
    }

    @Test
    public void syncMergesServerChangesIntoStoredEvents() {
        serverEvent("ana.souza", "Reunião", at(1, 9));
        StandInServer.Evento mudado = serverEvent("ana.souza", "Dentista", at(2, 9));
        StandInServer.Evento excluido = serverEvent("ana.souza", "Academia", at(3, 9));
        signIn("ana.souza", "senha123");
        assertEquals(3, stored().size());

        // A server-side change sets the description and dataAlteracao, and a deletion only sets
        // dataExclusao.
        mudado.descricao = "Dentista às 10h";
        mudado.dataAlteracao = "2026-06-01T00:00:00";
        excluido.dataExclusao = "2026-06-01T00:00:00";
        serverEvent("ana.souza", "Cinema", at(4, 20));
        assertTrue(reopen() instanceof MainActivity);

        // Three before, minus the deleted one, plus the new one, gives three. The changed event
        // now appears under its new description.
        List<String> names = names(stored());
        assertEquals(3, names.size());
        assertTrue(names.contains("Reunião"));
        assertTrue(names.contains("Dentista às 10h"));
        assertTrue(names.contains("Cinema"));
    }

    /**
     * Each block ends the session a different way, and each one lands on the login screen.
     */
    @Test
    public void syncAnswersThatEndTheSession() {
        signIn("ana.souza", "senha123");
        server.expiraTokens();
        assertTrue(reopen() instanceof LoginActivity);
        assertEquals("Sua sessão expirou, entre novamente", ShadowToast.getTextOfLatestToast());

        signIn("ana.souza", "senha123");
        // An unknown CSRF token is refused by the server. That shows the sync error toast rather
        // than the expiry toast.
        prefs().edit().putString("tokenCsrf", "desconhecido").commit();
        assertTrue(reopen() instanceof LoginActivity);
        assertEquals("Erro ao sincronizar os dados", ShadowToast.getTextOfLatestToast());

        // This seeded user's account has expired. The confirm button of the warning leads to
        // login.
        Activity home = signIn("eva.nunes", "senha123");
        assertTrue(Host.visibleTexts(home).contains("A validade da sua conta expirou"));
        assertTrue(clickDialog(android.R.id.button1) instanceof LoginActivity);

        signIn("ana.souza", "senha123");
        // With the server gone, reopening also falls back to login.
        server.stop();
        assertTrue(reopen() instanceof LoginActivity);
    }

    /**
     * The first sync has nothing to send and reports the data as already current.
     */
    @Test
    public void offlineChangesAreSentLater() {
        Activity home = signIn("ana.souza", "senha123");
        menu(home, R.id.action_sincronizar);
        assertEquals("Os dados já estão atualizados", ShadowToast.getTextOfLatestToast());

        offline();
        newEvent(at(1, 15), "Feira", false, false);
        // An event created offline is queued under "eventosOffline" as an inclusion.
        assertTrue(prefs().getString("eventosOffline", "").contains("inclusao"));
        Activity evento = click(openEvent("Feira"), R.id.menu_item_editar);
        type(evento, R.id.editTextEvento, "Feira livre");
        menu(evento, R.id.action_done);
        home = reopen();
        // A manual sync while offline shows the no-connection message.
        menu(home, R.id.action_sincronizar);
        assertTrue(Host.visibleTexts(home).contains("Sem conexão com a internet"));

        online();
        // Back online, the queue is emptied. The create and the later edit end up as one server
        // record with the edited name, and the stored event takes the server's id.
        assertTrue(reopen() instanceof MainActivity);
        assertEquals("", prefs().getString("eventosOffline", ""));
        assertEquals(1, server.ambientes.values().iterator().next().agendas.size());
        assertEquals("Feira livre", server.ambientes.values().iterator().next().agendas.get(0).descricao);
        assertEquals(server.ambientes.values().iterator().next().agendas.get(0).id, stored("Feira livre").getId());

        // an inclusion the server took is not posted again when a later item fails
        offline();
        newEvent(at(2, 15), "Bazar", false, false);
        Activity editar = click(openEvent("Feira livre"), R.id.menu_item_editar);
        type(editar, R.id.editTextEvento, "Feira fechada");
        menu(editar, R.id.action_done);
        // Marking the server copy deleted makes the queued edit of it fail during the next sync.
        server.ambientes.values().iterator().next().agendas.get(0).dataExclusao = "2026-06-01T00:00:00";
        online();
        reopen();
        // The second reopen retries the queue. The deleted record is still listed, so a count of 2
        // means the new event was posted only once.
        reopen();
        assertEquals(2, server.ambientes.values().iterator().next().agendas.size());
    }

    @Test
    public void weekViewShowsStoredEventsAndOpensThem() {
        serverEvent("ana.souza", "Reunião", at(0, 9));
        Activity home = signIn("ana.souza", "senha123");
        WeekActivity week = (WeekActivity) click(home, R.id.textViewEventos);
        WeekView weekView = week.findViewById(R.id.weekView);
        Calendar today = Calendar.getInstance();
        // WeekView counts months from 1, so the current month is passed as MONTH + 1. The same
        // month one year later holds nothing.
        List<? extends WeekViewEvent> shown = weekView.getMonthChangeListener().onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
        assertEquals(1, shown.size());
        assertEquals("09:00 - Reunião", shown.get(0).getName());
        assertEquals(0, weekView.getMonthChangeListener().onMonthChange(today.get(Calendar.YEAR) + 1, today.get(Calendar.MONTH) + 1).size());

        // The object passed is one onMonthChange returned, so the identity match in onEventClick
        // finds it and sends its stored id.
        weekView.getEventClickListener().onEventClick(shown.get(0), new RectF());
        Activity details = host.follow();
        assertEquals(stored("Reunião").getId(), details.getIntent().getStringExtra("idEvento"));
        details.finish();
        host.follow();

        // The empty slot's time becomes the new event's start, shown as 14:00.
        weekView.getEmptyViewClickListener().onEmptyViewClicked(at(0, 14));
        Activity evento = host.follow();
        assertTrue(evento instanceof EventoActivity);
        assertEquals("14:00", text(evento, R.id.editTextHora));
        type(evento, R.id.editTextEvento, "Almoço tardio");
        menu(evento, R.id.action_done).finish();
        assertTrue(host.follow() instanceof WeekActivity);
        // The week screen's onResume reload is what brings the count up to two.
        assertEquals(2, weekView.getMonthChangeListener().onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1).size());
    }

    @Test
    public void createEventSendsItAndSchedulesNotificationAndAlarm() {
        signIn("ana.souza", "senha123");
        Activity evento = host.start(EventoActivity.class, new Intent().putExtra("time", at(1, 10).getTimeInMillis()));
        type(evento, R.id.editTextEvento, "");
        menu(evento, R.id.action_done);
        // Saving with an empty name is refused, and the error shows on the name's layout.
        assertEquals("Campo obrigatório", ((TextInputLayout) evento.findViewById(R.id.inputLayoutEvento)).getError());

        type(evento, R.id.editTextEvento, "Dentista");
        ((Switch) evento.findViewById(R.id.switch2)).setChecked(true);
        ((Switch) evento.findViewById(R.id.switch1)).setChecked(true);
        Activity details = menu(evento, R.id.action_done);
        assertTrue(details instanceof EventoNotiActivity);
        assertEquals(at(1, 10).getTimeInMillis(), details.getIntent().getLongExtra("time", 0));
        assertEquals("Dentista", text(details, R.id.textViewNomeEvento));
        StandInServer.Evento noServidor = server.ambientes.values().iterator().next().agendas.get(0);
        assertEquals("Dentista", noServidor.descricao);
        assertEquals(noServidor.id, stored("Dentista").getId());
        // Both switches were on, so one alarm is set for the notification and one for the alarm.
        assertEquals(2, alarms());

        Activity outro = host.start(EventoActivity.class, new Intent().putExtra("time", at(1, 10).getTimeInMillis()));
        type(outro, R.id.editTextEvento, "Volta");
        type(outro, R.id.editTextDataEnc, "");
        menu(outro, R.id.action_done);
        assertEquals("Campo obrigatório", ((TextInputLayout) outro.findViewById(R.id.inputLayoutDataEnc)).getError());
        // Focusing the end date opens the date picker, which is then the latest dialog.
        outro.findViewById(R.id.editTextDataEnc).requestFocus();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar ontem = at(-1, 0);
        // The start date is set to today before yesterday is picked, so the end date comes out
        // earlier and is refused.
        type(outro, R.id.editTextData, new java.text.SimpleDateFormat("dd/MM/yyyy").format(at(0, 0).getTime()));
        picker.updateDate(ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH));
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        assertTrue(Host.visibleTexts(outro).contains("A data final não pode ser anterior à data inicial"));
    }

    @Test
    public void editEventReplacesTheStoredCopy() {
        serverEvent("ana.souza", "Reunião", at(1, 9));
        signIn("ana.souza", "senha123");
        Activity details = openEvent("Reunião");
        Activity evento = click(details, R.id.menu_item_editar);
        assertEquals("Reunião", text(evento, R.id.editTextEvento));
        type(evento, R.id.editTextEvento, "Reunião de pais");
        menu(evento, R.id.action_done);

        // An online edit updates the server record, sets its dataAlteracao, and leaves one stored
        // copy under the new name.
        StandInServer.Evento noServidor = server.ambientes.values().iterator().next().agendas.get(0);
        assertEquals("Reunião de pais", noServidor.descricao);
        assertNotNull(noServidor.dataAlteracao);
        assertEquals(names(stored()).toString(), "[Reunião de pais]");

        // An offline edit is queued as an alteration and still replaces the stored copy at once.
        offline();
        evento = click(openEvent("Reunião de pais"), R.id.menu_item_editar);
        type(evento, R.id.editTextEvento, "Reunião adiada");
        menu(evento, R.id.action_done);
        assertTrue(prefs().getString("eventosOffline", "").contains("alteracao"));
        assertEquals(names(stored()).toString(), "[Reunião adiada]");
    }

    @Test
    public void eventDetailsShowTimesNotificationAndAlarm() {
        // This user has several environments, so sign-in shows a list, and position 1 picks the
        // second one.
        signIn("bruno.lima", "senha123");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.follow();
        Activity pasta = openEvent("Audiência");
        assertEquals("14:00", text(pasta, R.id.textViewHoraClock));
        assertEquals("15:00", text(pasta, R.id.textViewHoraClockEnc));
        // menu_yellow is hidden for this event, shown for the event with notification and alarm,
        // and hidden again when "isNoti" is set.
        assertEquals(View.GONE, pasta.findViewById(R.id.menu_yellow).getVisibility());

        newEvent(at(1, 10), "Dentista", true, true);
        Activity details = openEvent("Dentista");
        assertEquals("Dentista", text(details, R.id.textViewNomeEvento));
        // "10 minutos antes" is the default setting, position 2 of the notification list.
        assertEquals("10 minutos antes", text(details, R.id.textViewNotification));
        assertEquals("10:00", text(details, R.id.textViewHoraAlarm));
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(at(1, 10).getTime()), text(details, R.id.textViewDataDescAlarm));
        assertEquals(View.VISIBLE, details.findViewById(R.id.menu_yellow).getVisibility());

        Evento evento = stored("Dentista");
        Activity fromNotification = host.start(EventoNotiActivity.class, new Intent().putExtra("idEvento", evento.getId())
                .putExtra("time", evento.getDataInicial().getTimeInMillis()).putExtra("isNoti", true));
        assertEquals(View.GONE, fromNotification.findViewById(R.id.menu_yellow).getVisibility());
    }

    @Test
    public void deleteEventOnlineAndOffline() {
        signIn("ana.souza", "senha123");
        newEvent(at(1, 10), "Dentista", false, true);
        assertEquals(1, alarms());
        Activity details = openEvent("Dentista");
        click(details, R.id.menu_item_excluir);
        Activity week = clickDialog(android.R.id.button1);
        assertTrue(week instanceof WeekActivity);
        assertNull(stored("Dentista"));
        assertNotNull(server.ambientes.values().iterator().next().agendas.get(0).dataExclusao);
        // Deleting online sets dataExclusao on the server record, removes the stored copy, and
        // cancels its alarm.
        assertEquals(0, alarms());

        serverEvent("ana.souza", "Academia", at(2, 7));
        reopen();
        // Offline, deleting an event the server already has queues an exclusion.
        offline();
        click(openEvent("Academia"), R.id.menu_item_excluir);
        clickDialog(android.R.id.button1);
        assertNull(stored("Academia"));
        assertTrue(prefs().getString("eventosOffline", "").contains("exclusao"));

        prefs().edit().remove("eventosOffline").commit();
        // An event created and deleted while offline leaves the queue empty, so the server never
        // hears of it.
        newEvent(at(1, 18), "Feira", false, false);
        click(openEvent("Feira"), R.id.menu_item_excluir);
        clickDialog(android.R.id.button1);
        assertNull(stored("Feira"));
        assertEquals("", prefs().getString("eventosOffline", ""));
    }

    @Test
    public void notificationAndAlarmBroadcasts() throws Exception {
        signIn("ana.souza", "senha123");
        newEvent(at(1, 10), "Dentista", true, true);
        String id = stored("Dentista").getId();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The device's default notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));

        // A broadcast with the event id under "Uid" posts a notification titled with the event
        // name. Its content intent opens the details for that id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("NOTIFICACAO_DISPARADA").putExtra("Uid", id));
        host.follow();
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Dentista", shadowOf(notification).getContentTitle());
        notification.contentIntent.send();
        Activity details = host.follow();
        assertTrue(details instanceof EventoNotiActivity);
        assertEquals(id, details.getIntent().getStringExtra("idEvento"));

        // The alarm broadcast posts a second notification, titled "Lembrete", with a "Parar"
        // action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ALARME_DISPARADO").putExtra("Uid", id));
        host.follow();
        // The alarm's own thread waits 10 s on the host's clock, which does not hold it: let it end
        // before the stop button is pressed.
        Thread.sleep(500);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Notification alarm = shadowOf(nm).getAllNotifications().get(1);
        assertEquals("Lembrete", shadowOf(alarm).getContentTitle());
        assertEquals("Parar", alarm.actions[0].title);
        // swiping it away counts as the stop button: it is not posted again
        alarm.deleteIntent.send();
        host.follow();
        // Swiping it away sets "salvaNotiClicked".
        assertTrue(prefs().getBoolean("salvaNotiClicked", false));
        alarm.actions[0].actionIntent.send();
        host.follow();
        // The stop action removes the alarm notification and leaves only the first one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void bootSchedulesStoredNotificationsAndAlarmsAgain() {
        signIn("ana.souza", "senha123");
        newEvent(at(1, 10), "Dentista", true, true);
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The list is copied first, because each cancel removes an entry from the shadow's list.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms())) {
            alarmManager.cancel(alarm.operation);
        }
        assertEquals(0, alarms());

        // After the boot broadcast, both the notification and the alarm are scheduled again from
        // stored events.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.follow();
        assertEquals(2, alarms());
    }

    @Test
    public void settingsPickTheDefaultNotificationTime() {
        Activity home = signIn("ana.souza", "senha123");
        Activity config = drawer(home, R.id.nav_config);
        assertTrue(config instanceof ConfigurationActivity);
        ListView list = config.findViewById(R.id.listViewNoti);
        // With no saved choice, row 2 is checked.
        assertEquals(2, list.getCheckedItemPosition());
        // Clicking row 4 saves 4 under "notiConfig", and a new event then starts at "20 minutos
        // antes".
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals(4, prefs().getInt("notiConfig", -1));

        Activity evento = host.start(EventoActivity.class, new Intent().putExtra("time", at(1, 10).getTimeInMillis()));
        assertEquals("20 minutos antes", text(evento, R.id.textViewMostraNoti));
    }

    @Test
    public void logoutKeepsTheUsersDataForTheNextSignIn() {
        serverEvent("ana.souza", "Reunião", at(1, 9));
        Activity home = signIn("ana.souza", "senha123");
        // A non-default setting is saved so the test can show it survives logout.
        prefs().edit().putInt("notiConfig", 5).commit();
        drawer(home, R.id.nav_exit);
        Activity login = clickDialog(android.R.id.button1);
        assertTrue(login instanceof LoginActivity);
        // Logout clears the stored events and keeps a copy of the user's data under
        // "dadosUserLogout".
        assertEquals("", prefs().getString("evento", ""));
        assertTrue(prefs().getString("dadosUserLogout", "").contains("Reunião"));

        type(login, R.id.edtUsername, "ana.souza");
        type(login, R.id.edtPassword, "senha123");
        // Signing in again as the same user restores both the setting and the events.
        assertTrue(click(login, R.id.buttonLogin) instanceof MainActivity);
        assertEquals(5, prefs().getInt("notiConfig", -1));
        assertEquals("[Reunião]", names(stored()).toString());
    }

    @Test
    public void standInServerServesItsSeedFile() throws Exception {
        server.stop();
        // Replaces the server with one on port 8080 that loads its seed from a JSON file under the
        // working directory. Events seeded this way carry pasta and obs values.
        server = new StandInServer(8080, new String(Files.readAllBytes(Paths.get("stubs/seed-example.json")), "UTF-8"));
        signIn("maria.silva", "segredo1");
        Evento audiencia = stored("Audiência");
        assertEquals("Processo 42", audiencia.getPasta());
        assertEquals("Fórum central", audiencia.getObs());
    }
}

/*
 * Robolectric tests that pin down rules the app relies on by calling its validators, input masks,
 * AgendaDAO and UserSessionManager directly, without screens. Most tests store events through the
 * session, hand the DAO server-style JSON built by evento, and then read the outcome back through
 * those classes or straight from the agendaPref preferences file by the keys those classes are
 * expected to use. Robolectric gives each test a fresh application, so that file starts empty in
 * every test.
 */
package com.galmenix.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.Mask;
import com.galmenix.autenticadorcadastro.util.MaskType;
import com.galmenix.autenticadorcadastro.util.MaskUtil;
import com.galmenix.autenticadorcadastro.util.Validador;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserSessionManager session = new UserSessionManager(context);
    private final AgendaDAO dao = new AgendaDAO(context);
    /**
     * The file the tests read raw keys from: evento for stored events, eventosOffline for the send
     * queue, haveNoti for notification records, usuario and notiConfig for the logged-in user, and
     * dadosUserLogout for data kept at logout.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("agendaPref", Context.MODE_PRIVATE);

    /**
     * Builds one event in the server's JSON shape with a fixed one-hour schedule. dataAlteracao
     * and dataExclusao are pasted in raw, so callers pass null for a JSON null, or a string that
     * already carries its quotes for a timestamp.
     */
    private static String evento(String id, String descricao, String dataAlteracao, String dataExclusao) {
        return "{\"_id\": \"" + id + "\", \"descricao\": \"" + descricao + "\", \"observacao\": \"\","
                + " \"dataHoraAgenda\": \"2027-02-10T09:00:00\", \"dataHoraEncerramento\": \"2027-02-10T10:00:00\","
                + " \"dataCriacao\": \"2027-01-01T08:00:00\", \"dataAlteracao\": " + dataAlteracao
                + ", \"dataExclusao\": " + dataExclusao + "}";
    }

    /**
     * A local event that starts now and ends one hour later.
     */
    private static Evento local(String id, String nome) {
        Calendar inicio = Calendar.getInstance();
        Calendar fim = (Calendar) inicio.clone();
        fim.add(Calendar.HOUR_OF_DAY, 1);
        return new Evento(id, nome, "obs", inicio, fim, 0, -1, null, "1970-01-01T00:00:00", "null", null);
    }

    @Test
    public void cpfAndCnpjCheckDigitsAndEmailFormat() {
        // The last two digits of 52998224725 are the standard CPF check digits. Weights 10 down to
        // 2 over 529982247 sum to 295; 295 mod 11 is 9, and 11 minus 9 gives 2. Weights 11 down to
        // 2 over 5299822472 sum to 347, which leaves remainder 6 and gives 5. Breaking either
        // check digit, as the next two lines do, must fail, as must repeated digits or only ten
        // digits.
        assertTrue(Validador.validaCPF("52998224725"));
        assertFalse(Validador.validaCPF("52998224724"));
        assertFalse(Validador.validaCPF("52998224715"));
        assertFalse(Validador.validaCPF("11111111111"));
        assertFalse(Validador.validaCPF("5299822472"));
        // CNPJ uses weights 5,4,3,2,9,8,7,6,5,4,3,2 over the first twelve digits: for 112223330001
        // they sum to 102, which leaves remainder 3, so the first check digit is 11 minus 3, that
        // is 8. The next two lines break the second check digit and then the first.
        assertTrue(Validador.validaCNPJ("11222333000181"));
        assertFalse(Validador.validaCNPJ("11222333000182"));
        assertFalse(Validador.validaCNPJ("11222333000191"));
        assertFalse(Validador.validaCNPJ("00000000000000"));
        assertTrue(Validador.validaEmailCorreto("ana@example.com"));
        assertFalse(Validador.validaEmailCorreto("ana@"));
        assertFalse(Validador.validaEmailCorreto("ana.example.com"));
    }

    @Test
    public void fieldChecksShowAndClearTheirMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // TextInputLayout from the design library needs an AppCompat theme on its context, so the
        // plain Activity gets the app theme before the layout is built.
        activity.setTheme(R.style.AppTheme);
        TextInputLayout layout = new TextInputLayout(activity);
        EditText campo = new EditText(activity);
        layout.addView(campo);
        campo.setText("   ");
        // Whitespace alone counts as empty. A failed check is expected to show its message on the
        // layout, and a passing one to clear it back to null.
        assertFalse(Validador.validaCampoNotNullInput(campo, "Preencha", true, layout));
        assertEquals("Preencha", layout.getError());
        campo.setText("abcde");
        assertTrue(Validador.validaCampoNotNullInput(campo, "Preencha", true, layout));
        assertNull(layout.getError());
        // The same five-character text that passed the empty check fails a minimum of six.
        assertFalse(Validador.validaMinCaracterInput(campo, "Mínimo", 6, layout));
        assertEquals("Mínimo", layout.getError());
        campo.setText("abcdef");
        assertTrue(Validador.validaMinCaracterInput(campo, "Mínimo", 6, layout));
        assertNull(layout.getError());
    }

    @Test
    public void masksLayDigitsIntoPlace() {
        EditText telefone = new EditText(context);
        // Each # takes one digit, non-digits are dropped and digits past the last # are cut:
        // 1a2345678901234 fills the groups with 12, 3456 and 78901 and loses 234.
        telefone.addTextChangedListener(Mask.insert("(##)####-#####", telefone));
        telefone.setText("1a2345678901234");
        assertEquals("(12)3456-78901", telefone.getText().toString());
        // Text that fits only part of the pattern stays as typed, with no separator added after
        // its last digit.
        telefone.setText("(12)3");
        assertEquals("(12)3", telefone.getText().toString());

        EditText documento = new EditText(context);
        // With true, the mask follows the digit count: eleven digits get the CPF layout, and a
        // twelfth switches to the CNPJ layout, filled as far as the digits go.
        documento.addTextChangedListener(MaskUtil.insert(documento, MaskType.CPF, true));
        documento.setText("52998224725");
        assertEquals("529.982.247-25", documento.getText().toString());
        documento.setText("529.982.247-251");
        assertEquals("52.998.224/7251", documento.getText().toString());
        documento.setText("11222333000181");
        assertEquals("11.222.333/0001-81", documento.getText().toString());

        EditText cpf = new EditText(context);
        // With false, the mask stays CPF and drops the digits past the eleventh, here the trailing
        // 01.
        cpf.addTextChangedListener(MaskUtil.insert(cpf, MaskType.CPF, false));
        cpf.setText("112223330001");
        assertEquals("112.223.330-00", cpf.getText().toString());
    }

    @Test
    public void serverListDropsDeletedEventsAndKeepsLocalNotificationSettings() throws Exception {
        // a carries notification settings the server JSON lacks, so after the merge they can only
        // have come from the stored copy.
        Evento a = local("a", "A");
        a.setTimeNotification(3);
        a.setDataAlert(Calendar.getInstance());
        List<Evento> salvos = new ArrayList<>();
        salvos.add(a);
        salvos.add(local("b", "B"));
        session.salvaEvento(salvos);

        // b comes back with an exclusion timestamp, so it is expected to vanish from the returned
        // list and from the stored events as well.
        List<Evento> servidor = dao.retornaListaEventos("[" + evento("a", "A", "null", "null") + ","
                + evento("b", "B", "null", "\"2027-01-05T00:00:00\"") + "]");
        assertEquals(1, servidor.size());
        assertEquals(3, servidor.get(0).getTimeNotification());
        assertEquals(a.getDataAlert().getTimeInMillis(), servidor.get(0).getDataAlert().getTimeInMillis());
        // A JSON null from the server is expected as the four-letter string null, not a Java null.
        assertEquals("null", servidor.get(0).getDataAlteracao());
        assertEquals(1, session.buscaEventoShared(true).size());
        // Text that is not JSON gives null rather than an empty list.
        assertNull(dao.retornaListaEventos("nao e json"));

        // the server's answer to a queued inclusion that it has deleted meanwhile
        dao.alteraEventoInclusoOffline("a", evento("a", "A", "null", "\"2027-01-06T00:00:00\""));
        assertEquals("A", session.buscaEventoShared(true).get(0).getNomeEvento());

        // only the event that has a folder gets it
        List<Evento> pastas = dao.retornaListaEventos("[" + evento("p", "P", "null", "null").replace("{", "{\"pasta\": \"Processo 7\", ")
                + "," + evento("c", "C", "null", "null") + "]");
        assertEquals("Processo 7", pastas.get(0).getPasta());
        // An event without the key reads as null, not as an empty string.
        assertNull(pastas.get(1).getPasta());
    }

    @Test
    public void mergeWithStoredEvents() {
        // With nothing stored yet, the whole server list is expected back.
        List<Evento> servidor = dao.retornaListaEventos("[" + evento("a", "A", "null", "null") + "]");
        assertEquals(servidor, dao.comparaEventosServidorEMemoria(servidor));
        session.salvaEvento(servidor);

        // nothing changed
        assertNull(new AgendaDAO(context).comparaEventosServidorEMemoria(dao.retornaListaEventos("[" + evento("a", "A", "null", "null") + "]")));
        // changed on the server later, and a new one
        List<Evento> novos = new AgendaDAO(context).comparaEventosServidorEMemoria(dao.retornaListaEventos("["
                + evento("a", "A2", "\"2027-01-03T00:00:00\"", "null") + "," + evento("c", "C", "null", "null") + "]"));
        // The changed A and the new C are both returned, in the server's order.
        assertEquals(2, novos.size());
        assertEquals("A2", novos.get(0).getNomeEvento());
        assertEquals("C", novos.get(1).getNomeEvento());
        // changed here later than on the server, in the same hour: queued to be sent again
        session.salvaEvento(dao.retornaListaEventos("[" + evento("a", "A3", "\"2027-01-03T10:40:00\"", "null") + "]"));
        // Only the queue is checked here, not the list this call returns.
        new AgendaDAO(context).comparaEventosServidorEMemoria(dao.retornaListaEventos("[" + evento("a", "A2", "\"2027-01-03T10:05:00\"", "null") + "]"));
        assertTrue(prefs.getString("eventosOffline", "").contains("A3"));
    }

    @Test
    public void storedEventsRoundTrip() {
        // Fills every optional field so the round trip through stored JSON covers them; the color
        // is set but not checked.
        Evento pasta = local("p", "Audiência");
        pasta.setPasta("Processo 7");
        pasta.setColor(0xff1e88e5);
        pasta.setTimeNotification(4);
        Calendar alerta = Calendar.getInstance();
        pasta.setDataAlert(alerta);
        List<Evento> lista = new ArrayList<>();
        lista.add(pasta);
        lista.add(local("q", "Livre"));
        session.salvaEvento(lista);

        List<Evento> lidos = session.buscaEventoShared(true);
        assertEquals("Processo 7", lidos.get(0).getPasta());
        assertEquals(4, lidos.get(0).getTimeNotification());
        assertEquals(alerta.getTimeInMillis(), lidos.get(0).getDataAlert().getTimeInMillis());
        // Dates must come back equal to the millisecond.
        assertEquals(pasta.getDataInicial().getTimeInMillis(), lidos.get(0).getDataInicial().getTimeInMillis());
        // The plain event must read back with no folder and no alert, rather than empty values.
        assertNull(lidos.get(1).getPasta());
        assertNull(lidos.get(1).getDataAlert());
        // a note that was never written
        lista.get(1).setObs(null);
        // A null note must not stop the list from being saved.
        session.salvaEvento(lista);
        assertEquals(2, session.buscaEventoShared(true).size());

        // addEvento appends to the stored list; once the evento key is removed, it starts a new
        // list holding only the added event.
        session.addEvento(local("r", "Terceiro"));
        assertEquals(3, session.buscaEventoShared(true).size());
        prefs.edit().remove("evento").commit();
        session.addEvento(local("s", "Primeiro"));
        assertEquals(1, session.buscaEventoShared(true).size());
    }

    @Test
    public void offlineQueueRules() throws Exception {
        Evento a = local("a", "A");
        // An inclusion is tracked apart from the eventosOffline queue, which stays empty.
        session.salvaEventoOfiline(a, "inclusao");
        assertTrue(dao.verificaEventoInclusoOffline("a"));
        assertEquals("", prefs.getString("eventosOffline", ""));

        Evento b = local("b", "B");
        session.salvaEventoOfiline(b, "alteracao");
        b.setNomeEvento("B2");
        session.salvaEventoOfiline(b, "alteracao");
        // Queuing the same event twice leaves one entry, updated to the latest version. Its evento
        // value is expected to read B2, and buscaEventoShared(false) to list B2 first.
        JSONArray fila = new JSONArray(prefs.getString("eventosOffline", ""));
        assertEquals(1, fila.length());
        assertEquals("B2", fila.getJSONObject(0).getString("evento"));
        assertEquals("B2", session.buscaEventoShared(false).get(0).getNomeEvento());
        // An exclusion of an already queued event changes the type of its existing entry instead
        // of adding a second one. b never counts as an offline inclusion.
        session.salvaEventoOfiline(b, "exclusao");
        assertEquals("exclusao", new JSONArray(prefs.getString("eventosOffline", "")).getJSONObject(0).getString("type"));
        assertFalse(dao.verificaEventoInclusoOffline("b"));
        assertEquals(1, new JSONArray(prefs.getString("eventosOffline", "")).length());
    }

    @Test
    public void notificationRecords() throws Exception {
        // Recording an id again replaces its earlier record with the new flags and moves it to the
        // end: after a, b, a the records are b then a, and a has isAlarm true.
        dao.verificaSeLancouNoti("a", true, false);
        dao.verificaSeLancouNoti("b", false, false);
        dao.verificaSeLancouNoti("a", true, true);
        JSONArray registros = new JSONArray(prefs.getString("haveNoti", ""));
        assertEquals(2, registros.length());
        assertEquals("a", registros.getJSONObject(1).getString("id"));
        assertTrue(registros.getJSONObject(1).getBoolean("isAlarm"));

        dao.removeNotificationMemoria("b");
        dao.removeNotificationMemoria("a");
        registros = new JSONArray(prefs.getString("haveNoti", ""));
        assertEquals(1, registros.length());
        assertEquals("b", registros.getJSONObject(0).getString("id"));
    }

    /**
     * Logs a user in by writing the usuario JSON and notification setting straight into the
     * preferences, with one stored event so that logout has something to keep.
     */
    private void entra(String id, int notiConfig) {
        List<Evento> eventos = new ArrayList<>();
        eventos.add(local("e-" + id, "Evento de " + id));
        session.salvaEvento(eventos);
        prefs.edit().putString("usuario", "{\"id\": \"" + id + "\"}").putInt("notiConfig", notiConfig).commit();
    }

    @Test
    public void logoutKeepsEachUsersDataOnce() throws Exception {
        entra("u1", 1);
        new UserSessionManager(context).logoutUser();
        entra("u2", 2);
        new UserSessionManager(context).logoutUser();
        // a user without events logs out between them
        prefs.edit().putString("usuario", "{\"id\": \"u3\"}").commit();
        new UserSessionManager(context).logoutUser();
        entra("u1", 3);
        new UserSessionManager(context).logoutUser();

        // Expected: u1 is kept only once, with its latest setting 3, and placed after u2; u3, who
        // had no events, leaves no entry.
        JSONArray dados = new JSONArray(prefs.getString("dadosUserLogout", ""));
        assertEquals(2, dados.length());
        assertEquals(2, dados.getJSONObject(0).getJSONObject("u2").getInt("notiConfig"));
        assertEquals(3, dados.getJSONObject(1).getJSONObject("u1").getInt("notiConfig"));
        // Logout is also expected to clear the stored events and end the session.
        assertEquals("", prefs.getString("evento", ""));
        assertFalse(session.isUserLoggedIn());
    }
}

/*
 * Draws the stored events in a WeekView calendar, one or seven days wide, starting at the date in
 * the intent. It loads two lists side by side. The WeekViewEvent list from AgendaDAO feeds the
 * calendar month by month. The Evento list from the session matches it position by position and is
 * read only when an event is clicked, to get that event's id and start time. Tapping an empty slot
 * opens the new-event screen at that time. onResume reloads both lists when another screen has set
 * the edited or changed flag.
 */
package com.galmenix.agenda.activity;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.galmenix.agenda.R;
import com.galmenix.agenda.entidade.Evento;
import com.galmenix.agenda.util.AgendaDAO;
import com.galmenix.agenda.util.UserSessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stored events on one day ("weekOrDay" 0 or 2) or on seven days (4), from "dataInicial".
 */
public class WeekActivity extends AppCompatActivity implements MonthLoader.MonthChangeListener,
        WeekView.EventClickListener, WeekView.EmptyViewClickListener {

    private WeekView weekView;
    private AgendaDAO agendaDAO;
    private UserSessionManager session;
    /**
     * Must stay in the same order as eventosSalvos, because onEventClick uses a position in one
     * list to index the other.
     */
    private List<WeekViewEvent> eventos;
    private List<Evento> eventosSalvos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        agendaDAO = new AgendaDAO(this);
        session = new UserSessionManager(this);
        // Both lists are loaded before any listener is attached, so they exist when WeekView first
        // asks for a month.
        carregaEventos();

        weekView = (WeekView) findViewById(R.id.weekView);
        weekView.setMonthChangeListener(this);
        weekView.setOnEventClickListener(this);
        weekView.setEmptyViewClickListener(this);

        Bundle extras = getIntent().getExtras();
        Calendar data = Calendar.getInstance();
        // The start date arrives as milliseconds. "hora" decides whether the view also scrolls to
        // that date's hour.
        data.setTimeInMillis(extras.getLong("dataInicial"));

        // The mode is set before goToDate, and mostraDiasOuSemana also saves it to the session as
        // the last week type.
        mostraDiasOuSemana(extras.getInt("weekOrDay"));
        weekView.goToDate(data);
        if (extras.getBoolean("hora")) {
            weekView.goToHour(data.get(Calendar.HOUR_OF_DAY));
        }
        // MainActivity.onResume redraws its marks when the day lies in another month.
        if (extras.getBoolean("mesDiferente")) {
            session.salvaMes(data.getTimeInMillis());
        }
    }

    private void carregaEventos() {
        eventos = agendaDAO.retornaEventos();
        eventosSalvos = session.buscaEventoShared(true);
    }

    private void mostraDiasOuSemana(int weekOrDay) {
        session.salvaTipoWeek(weekOrDay);
        // Only 4 gives seven days. Both 0 and 2, and any other value, show one day.
        weekView.setNumberOfVisibleDays(weekOrDay == 4 ? 7 : 1);
    }

    /**
     * WeekView asks for three months and joins them, so each answer holds only that month's events.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        List<WeekViewEvent> doMes = new ArrayList<>();
        if (eventos != null) {
            for (WeekViewEvent evento : eventos) {
                // Calendar.MONTH counts from 0 while newMonth counts from 1. For June, WeekView
                // passes 6 and the start time's month field holds 5.
                if (evento.getStartTime().get(Calendar.YEAR) == newYear
                        && evento.getStartTime().get(Calendar.MONTH) == newMonth - 1) {
                    doMes.add(evento);
                }
            }
        }
        // A new list is built on each call. It is empty when nothing is loaded or no event falls
        // in that month.
        return doMes;
    }

    /**
     * retornaEventos keeps the stored order, so the event's position names the stored event.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // The match is by identity, which works because WeekView hands back the same objects that
        // onMonthChange returned from eventos. Once that object is found, its index i picks the
        // matching stored event.
        for (int i = 0; i < eventos.size(); i++) {
            if (eventos.get(i) == event) {
                Intent intent = new Intent(this, EventoNotiActivity.class);
                intent.putExtra("idEvento", eventosSalvos.get(i).getId());
                intent.putExtra("time", eventosSalvos.get(i).getDataInicial().getTimeInMillis());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onEmptyViewClicked(Calendar time) {
        Intent intent = new Intent(this, EventoActivity.class);
        intent.putExtra("time", time.getTimeInMillis());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either flag triggers a reload. Both are cleared afterwards so the next resume does not
        // reload again.
        if (session.pref.getBoolean("eventoEditado", false) || session.pref.getBoolean("changeEvent", false)) {
            carregaEventos();
            // Makes WeekView ask onMonthChange again, so it reads the lists just reloaded.
            weekView.notifyDatasetChanged();
            session.salvaEventoEditado(false);
            session.salvaEventoAlterado(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_week, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_day_view:
                // The menu uses 2 for one day and 4 for seven days, the same codes that come in
                // through "weekOrDay".
                mostraDiasOuSemana(2);
                return true;
            case R.id.action_week_view:
                mostraDiasOuSemana(4);
                return true;
            case R.id.action_sair:
                // MainActivity is created here only to run its logout flow, with this activity
                // passed as the context.
                new MainActivity().showLogOut(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

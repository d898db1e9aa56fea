/*
 * Lets the user choose how long before an event its notification fires, shown as a single-choice
 * list whose checked row is the saved choice. Each click stores the row position in the session.
 * New events read that position from "notiConfig" as their starting notification time. The rows
 * come from EventoActivity.criaListaNoti, so a position means the same thing on both screens only
 * while both use that one list.
 */
package com.galmenix.agenda.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmenix.agenda.R;
import com.galmenix.agenda.util.UserSessionManager;

/**
 * Picks the notification time that new events start with (EventoActivity.notiConfiguration).
 */
public class ConfigurationActivity extends AppCompatActivity {

    private UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Gives the list its starting checked row from "notiConfig" and stores the row on each
        // click.
        session = new UserSessionManager(this);

        ListView listView = (ListView) findViewById(R.id.listViewNoti);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // EventoActivity is created here only to build the adapter. The positions of its rows are
        // the numbers stored under "notiConfig".
        listView.setAdapter(new EventoActivity().criaListaNoti(this));

        // Without a saved choice, new events start with the third entry (10 minutes before).
        listView.setItemChecked(session.pref.getInt("notiConfig", 2), true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is saved the moment a row is tapped, with no confirm step. Leaving
                // through the up arrow keeps the last tap.
                session.salvaPosNotiConfig(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

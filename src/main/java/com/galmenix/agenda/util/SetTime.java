/*
 * Binds a 24-hour time picker to a text field: when the field gains focus a TimePickerDialog opens
 * at the calendar's hour and minute. The chosen time is written into the field as HH:mm and into
 * the calendar. A calendar passed in is updated in place, so the caller's object sees the chosen
 * time; with null, a private one starts at the current time.
 */
package com.galmenix.agenda.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SetTime implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener {
    private EditText editText;
    private Calendar myCalendar;
    private Context context;
    private SimpleDateFormat sdf;
    private Date dataD;
    private String horaForm;

    public SetTime(EditText editText, Context ctx, Calendar calendar) {
        this.editText = editText;
        this.editText.setOnFocusChangeListener(this);

        if (calendar == null) {
            myCalendar = Calendar.getInstance();
        } else {
            myCalendar = calendar;
        }

        context = ctx;
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dataD = new Date();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = myCalendar.get(Calendar.MINUTE);

            new TimePickerDialog(context, this, hour, minute, true).show();
            // Focus is dropped at once so that a later tap focuses the field again and reopens the
            // dialog.
            editText.clearFocus();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        dataD.setHours(hourOfDay);
        dataD.setMinutes(minute);
        horaForm = sdf.format(dataD);
        editText.setText(horaForm);

        // Only hour and minute change; the calendar's date and seconds stay as they were.
        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        myCalendar.set(Calendar.MINUTE, minute);
    }
}

/*
 * Stand-in for the RobotoCalendarView library, which no package registry here serves: a month view
 * built in code with a title, a button for the previous and the next month and one cell per day.
 * Only the members the app calls are here.
 */
package com.marcohc.robotocalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RobotoCalendarView extends LinearLayout {

    public interface RobotoCalendarListener {
        void onDayClick(Calendar date);

        void onDayLongClick(Calendar date);

        void onRightButtonClick();

        void onLeftButtonClick();
    }

    private static final int COLOR_MARK_1 = Color.rgb(30, 136, 229);
    private static final int COLOR_MARK_2 = Color.rgb(67, 160, 71);

    private final TextView title;
    private final LinearLayout days;
    private final TextView[] cells = new TextView[31];
    private Calendar shown;
    private RobotoCalendarListener listener;

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        Button left = new Button(context);
        left.setText("<");
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftButtonClick();
                }
            }
        });
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        Button right = new Button(context);
        right.setText(">");
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightButtonClick();
                }
            }
        });
        header.addView(left);
        header.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(right);
        addView(header);

        days = new LinearLayout(context);
        days.setOrientation(VERTICAL);
        addView(days);

        setCalendar(Calendar.getInstance());
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the month of the given date: a row a week, Sunday first.
     */
    public void setCalendar(Calendar calendar) {
        shown = (Calendar) calendar.clone();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", new Locale("pt", "BR")).format(shown.getTime()));
        days.removeAllViews();

        int blank = shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int total = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int i = 0; i < blank + total; i++) {
            if (i % 7 == 0) {
                week = new LinearLayout(getContext());
                week.setWeightSum(7);
                days.addView(week);
            }
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (i >= blank) {
                final int day = i - blank + 1;
                cell.setText(String.valueOf(day));
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDayClick(dayOf(day));
                        }
                    }
                });
                cell.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onDayLongClick(dayOf(day));
                        }
                        return true;
                    }
                });
                cells[day - 1] = cell;
            }
        }
    }

    public void markCircleImage1(Calendar date) {
        mark(date, COLOR_MARK_1);
    }

    public void markCircleImage2(Calendar date) {
        mark(date, COLOR_MARK_2);
    }

    /**
     * A day of another month than the one shown is left alone.
     */
    private void mark(Calendar date, int color) {
        if (date.get(Calendar.YEAR) == shown.get(Calendar.YEAR) && date.get(Calendar.MONTH) == shown.get(Calendar.MONTH)) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            TextView cell = cells[date.get(Calendar.DAY_OF_MONTH) - 1];
            cell.setBackground(circle);
            cell.setTextColor(Color.WHITE);
        }
    }

    private Calendar dayOf(int day) {
        Calendar date = (Calendar) shown.clone();
        date.set(Calendar.DAY_OF_MONTH, day);
        return date;
    }
}

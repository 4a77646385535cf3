package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.Calendar;

/**
 * Stand-in for the PickerView library's time picker (no registry serves it), under the names
 * that UserInfoActivity calls: a date picker built on DatePickerDialog, limited to a range, that
 * hands the picked date to its listener.
 */
public class a_2 {
    private final Context context;
    private final b listener;
    private final Calendar start;
    private final Calendar end;
    private final Calendar selected;
    private final int backgroundColor;

    private a_2(a_3 builder) {
        context = builder.context;
        listener = builder.listener;
        start = builder.start;
        end = builder.end;
        selected = builder.date != null ? (Calendar) builder.date.clone() : Calendar.getInstance();
        backgroundColor = builder.backgroundColor;
    }

    /** Preselects a date. */
    public void y(Calendar date) {
        selected.setTime(date.getTime());
    }

    /** Shows the picker; a confirmed date goes to the listener. */
    public void u() {
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            selected.set(year, month, day);
            listener.a(selected.getTime(), view);
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        if (start != null) dialog.getDatePicker().setMinDate(start.getTimeInMillis());
        if (end != null) dialog.getDatePicker().setMaxDate(end.getTimeInMillis());
        if (backgroundColor != 0 && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
        dialog.show();
    }

    /** Listener of the picked date. */
    public interface b {
        void a(java.util.Date date, View v);
    }

    /** Builder: only the range, the preselected date and the background are used here. */
    public static class a_3 {
        private final Context context;
        private final b listener;
        private Calendar start;
        private Calendar end;
        private Calendar date;
        private int backgroundColor;

        public a_3(Context context, b listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Labels at the centre only: a date dialog has none. */
        public a_3 U(boolean centerLabel) { return this; }
        /** Which of year, month, day, hour, minute, second show: a date dialog shows the first three. */
        public a_3 f0(boolean[] type) { return this; }
        public a_3 V(int color) { backgroundColor = color; return this; }
        public a_3 e0(int color) { return this; }
        public a_3 a0(boolean outsideCancelable) { return this; }
        public a_3 c0(int color) { return this; }
        public a_3 W(int color) { return this; }
        public a_3 d0(int color) { return this; }
        public a_3 X(int size) { return this; }
        public a_3 b0(Calendar start, Calendar end) { this.start = start; this.end = end; return this; }
        public a_3 Y(Calendar date) { this.date = date; return this; }
        public a_3 Z(float lineSpacing) { return this; }
        public a_2 T() { return new a_2(this); }
    }
}

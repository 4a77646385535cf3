/*
 * Shows the platform DatePickerDialog instead of the library's wheel picker. The Builder's date is
 * cloned, and setDate and each confirmed pick overwrite that one copy.
 */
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
public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;
    private final Calendar start;
    private final Calendar end;
    private final Calendar selected;
    private final int backgroundColor;

    private TimePickerView(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        start = builder.start;
        end = builder.end;
        selected = builder.date != null ? (Calendar) builder.date.clone() : Calendar.getInstance();
        backgroundColor = builder.backgroundColor;
    }

    /** Preselects a date. */
    public void setDate(Calendar date) {
        selected.setTime(date.getTime());
    }

    /** Shows the picker; a confirmed date goes to the listener. */
    public void show() {
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            selected.set(year, month, day);
            listener.onTimeSelect(selected.getTime(), view);
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        if (start != null) dialog.getDatePicker().setMinDate(start.getTimeInMillis());
        if (end != null) dialog.getDatePicker().setMaxDate(end.getTimeInMillis());
        if (backgroundColor != 0 && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
        dialog.show();
    }

    /** Listener of the picked date. */
    public interface OnTimeSelectListener {
        void onTimeSelect(java.util.Date date, View v);
    }

    /** Builder: only the range, the preselected date and the background are used here. */
    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar start;
        private Calendar end;
        private Calendar date;
        private int backgroundColor;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Labels at the centre only: a date dialog has none. */
        public Builder isCenterLabel(boolean centerLabel) { return this; }
        /** Which of year, month, day, hour, minute, second show: a date dialog shows the first three. */
        public Builder setType(boolean[] type) { return this; }
        public Builder setBgColor(int color) { backgroundColor = color; return this; }
        public Builder setTitleBgColor(int color) { return this; }
        public Builder setOutSideCancelable(boolean outsideCancelable) { return this; }
        public Builder setSubmitColor(int color) { return this; }
        public Builder setCancelColor(int color) { return this; }
        public Builder setTextColorCenter(int color) { return this; }
        public Builder setContentSize(int size) { return this; }
        public Builder setRangDate(Calendar start, Calendar end) { this.start = start; this.end = end; return this; }
        public Builder setDate(Calendar date) { this.date = date; return this; }
        public Builder setLineSpacingMultiplier(float lineSpacing) { return this; }
        public TimePickerView build() { return new TimePickerView(this); }
    }
}

// Stand-in for the AOSP date-time picker's TimePickerDialog (com.android.datetimepicker), used because
// that library is not served by any registry here. A framework DialogFragment showing a
// RadialPickerLayout (the framework's TimePicker); OK reports the time through OnTimeSetListener.
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows the start time in an AlertDialog holding the framework's TimePicker, unlike the library's
 * dialog, which draws its own radial clock face. Pressing OK passes the picker's hour and minute
 * to the listener, and the dialog restores the time and 24-hour setting from the saved bundle.
 */
public class TimePickerDialog extends DialogFragment {
    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR_VIEW = "is_24_hour_view";

    private OnTimeSetListener callback;
    private RadialPickerLayout timePicker;
    private int initialHourOfDay;
    private int initialMinute;
    private boolean is24HourMode;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog ret = new TimePickerDialog();
        ret.initialize(callback, hourOfDay, minute, is24HourMode);
        return ret;
    }

    public void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        this.callback = callback;
        this.initialHourOfDay = hourOfDay;
        this.initialMinute = minute;
        this.is24HourMode = is24HourMode;
    }

    public void setOnTimeSetListener(OnTimeSetListener callback) {
        this.callback = callback;
    }

    public void setStartTime(int hourOfDay, int minute) {
        initialHourOfDay = hourOfDay;
        initialMinute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_HOUR_OF_DAY)) {
            initialize(callback, savedInstanceState.getInt(KEY_HOUR_OF_DAY), savedInstanceState.getInt(KEY_MINUTE),
                    savedInstanceState.getBoolean(KEY_IS_24_HOUR_VIEW));
        }
        timePicker = new RadialPickerLayout(getActivity(), null);
        timePicker.initialize(initialHourOfDay, initialMinute, is24HourMode);
        return new AlertDialog.Builder(getActivity()).setView(timePicker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onTimeSet(timePicker, timePicker.getHours(), timePicker.getMinutes());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (timePicker != null) {
            outState.putInt(KEY_HOUR_OF_DAY, timePicker.getHours());
            outState.putInt(KEY_MINUTE, timePicker.getMinutes());
            outState.putBoolean(KEY_IS_24_HOUR_VIEW, is24HourMode);
        }
    }
}

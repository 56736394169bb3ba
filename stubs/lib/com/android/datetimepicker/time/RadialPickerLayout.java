// Stand-in for the AOSP date-time picker's RadialPickerLayout (com.android.datetimepicker), used because
// that library is not served by any registry here. It hands on to the framework's TimePicker.
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    private final TimePicker timePicker;

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        timePicker = new TimePicker(context);
        addView(timePicker);
    }

    void initialize(int initialHoursOfDay, int initialMinutes, boolean is24HourMode) {
        timePicker.setIs24HourView(is24HourMode);
        setTime(initialHoursOfDay, initialMinutes);
    }

    public void setTime(int hours, int minutes) {
        timePicker.setCurrentHour(hours);
        timePicker.setCurrentMinute(minutes);
    }

    /** The hour of day, 0-23. */
    public int getHours() {
        return timePicker.getCurrentHour();
    }

    public int getMinutes() {
        return timePicker.getCurrentMinute();
    }
}

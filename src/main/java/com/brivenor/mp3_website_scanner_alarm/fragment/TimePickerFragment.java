package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog that picks a time of day, starting from the current time, and sends the choice to its
 * target fragment.
 */
public class TimePickerFragment extends DialogFragment {

    private int hour = 0;
    private int minute = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), timePickerListener, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener (){
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                    hour = hourOfDay;
                    minute = minutes;
                    Intent i = new Intent();
                    i.putExtra("hour", hour);
                    i.putExtra("minute", minute);
                    // The result is passed by a direct call with result code 50 and extras "hour"
                    // (0–23) and "minute" (0–59) to the target fragment. An activity that opens
                    // the picker without a target fragment takes the time as its OnTimeSetListener.
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 50, i);
                    } else {
                        ((TimePickerDialog.OnTimeSetListener) getActivity()).onTimeSet(view, hourOfDay, minutes);
                    }
                    dismiss();
                }
            };
}

/*
 * Shows a time picker seeded from an epoch-millisecond time given to newInstance. The result goes
 * back to a target fragment as an activity result, or otherwise to a host activity that implements
 * TimeCallback. A shared Calendar holds the seeded time, and picking a time changes only its hour
 * and minute. The value is reported both when a time is set and when the dialog is dismissed.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Holds the seeded time plus any picked hour and minute; date, seconds and milliseconds stay
     * as seeded.
     */
    final Calendar calendar = Calendar.getInstance();
    private TimeCallback callback;

    interface TimeCallback {
        public void setTime(long time);
    }

    private void notifyTimeChanged(int status, long dateTime) {
        if (getActivity() == null) {
            return;
        }
        // A target fragment wins: it gets the time as the "INSPECTION_DATE" extra on the host
        // activity's intent. Without one, the activity callback is used if set.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    status, getActivity().getIntent()
                            .putExtra("INSPECTION_DATE", dateTime));
        } else {
            if (callback != null) {
                callback.setTime(dateTime);
            }
        }
    }

    public static TimePickerFragment newInstance(long time) {
        Bundle args = new Bundle();
        args.putLong("CURRENT_INSPECTION_DATE", time);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                // If the activity does not implement TimeCallback, the failed cast is ignored and
                // callback stays null.
                callback = (TimeCallback) activity;
            } catch (ClassCastException e) {}
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        long currentInspectionTime = getArguments().getLong("CURRENT_INSPECTION_DATE");

        calendar.clear();
        calendar.setTimeInMillis(currentInspectionTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        // A seeded time whose local clock reads 14:30 opens at hour 14, minute 30, in 12- or
        // 24-hour style per the device setting.
        return new TimePickerDialog(getActivity(), this, hour, min, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Notify the target even if no new time was picked
        notifyTimeChanged(Activity.RESULT_OK, calendar.getTimeInMillis());
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int min) {
        // Picking 9:05 keeps the seeded date and sets the calendar to 09:05 on it.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        notifyTimeChanged(Activity.RESULT_OK, calendar.getTimeInMillis());
    }
}

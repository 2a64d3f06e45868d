/*
 * Shows a date picker preset to the timestamp given to newInstance and sends the result back to
 * its caller. The chosen date is kept in the shared calendar field, which onDateSet and onDismiss
 * both read when they deliver. The date goes to a target fragment through onActivityResult when
 * one is set, otherwise to a host activity that implements DateSetCallback. Because onDismiss also
 * delivers, closing the dialog without choosing still sends the calendar's current value, which is
 * the initial date.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Shared by onCreateDialog, onDateSet and onDismiss, so it always holds the last date shown or
     * chosen.
     */
    final Calendar calendar = Calendar.getInstance();

    private DateSetCallback dateCallback;

    interface DateSetCallback {
        void setDate(long timestamp);
    }

    // Sends the date to the target fragment if there is one, otherwise to the hosting activity.
    private void deliverDate(int resultCode, long date) {
        // A detached fragment has no activity, so nothing is delivered.
        if (getActivity() == null) {
            return;
        }
        if (getTargetFragment() != null) {
            Activity activity = getActivity();
            // The date is added to the host activity's own intent, and that intent is passed as
            // the result data.
            Intent i = activity.getIntent().putExtra("INSPECTION_DATE", date);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        } else if (dateCallback != null) {
            dateCallback.setDate(date);
        }
    }

    public static DatePickerFragment newInstance(long timestamp) {
        Bundle args = new Bundle();
        args.putLong("CURRENT_INSPECTION_DATE", timestamp);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // An activity that does not implement the callback leaves it null, so delivery
                // then only reaches a target fragment.
                dateCallback = (DateSetCallback) activity;
            } catch (ClassCastException ignored) {
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        long dateInMillis = getArguments().getLong("CURRENT_INSPECTION_DATE");
        calendar.clear();
        calendar.setTimeInMillis(dateInMillis);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only year, month and day change, so the time of day from the initial timestamp is kept.
        // For example, a start of 3 March at 14:30 with 10 April chosen gives 10 April at 14:30.
        calendar.set(year, month, dayOfMonth);
        deliverDate(Activity.RESULT_OK, calendar.getTimeInMillis());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        deliverDate(Activity.RESULT_OK, calendar.getTimeInMillis());
    }
}

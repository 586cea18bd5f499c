/*
 * Shows a TimePickerDialog preset to a given time, or to the current time when none is set.
 * onAttach stores the host context, and onCreateDialog builds the dialog with it, so the dialog
 * depends on attach having run. The listener comes from setTimeSetListener, or else from a parent
 * fragment or host that implements OnTimeSetListener. Only the preset time is written to saved
 * state; after recreation the listener comes only from those fallbacks.
 */
package app.helpers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

    private static final String KEY_INITIAL_MILLIS = "initial_millis";

    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private long initialMillis = 0L; // optional: preset time (HH:mm)
    private Context hostContext;

    public TimePickerFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the preset after recreation, keeping the field's value if the key is absent.
        if (savedInstanceState != null) {
            initialMillis = savedInstanceState.getLong(KEY_INITIAL_MILLIS, initialMillis);
        }
        if (timeSetListener == null) {
            if (getParentFragment() instanceof TimePickerDialog.OnTimeSetListener) {
                timeSetListener = (TimePickerDialog.OnTimeSetListener) getParentFragment();
            } else if (hostContext instanceof TimePickerDialog.OnTimeSetListener) {
                timeSetListener = (TimePickerDialog.OnTimeSetListener) hostContext;
            }
        }
        Calendar calendar = Calendar.getInstance();
        // A preset of 0 or less uses the current time.
        if (initialMillis > 0L) {
            calendar.setTimeInMillis(initialMillis);
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // 12- or 24-hour mode follows the user's system setting.
        return new TimePickerDialog(hostContext, timeSetListener, hour, minute, DateFormat.is24HourFormat(hostContext));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_INITIAL_MILLIS, initialMillis);
    }

    public void setInitialMillis(long millis) {
        this.initialMillis = millis;
    }

    public void setTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.timeSetListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.hostContext = context;
    }
}

/*
 * Shows a 24-hour TimePickerDialog that opens at the hour and minute given to newInstance, and
 * passes the time the user sets to a registered listener. newInstance stores both values in the
 * fragment's arguments, and onCreateDialog reads them back each time the dialog is built.
 */
package dsv.microtransportDelivery.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimeDialogFragment extends DialogFragment {

    public static String TAG = "TimeDialogFragment";
    public interface TimeDialogFragmentListener {
        void TimeDialogFragmentTimeSet(int hour, int minute);
    }
    /**
     * Static, so every instance shares one listener and it outlives a recreated fragment; the last
     * call to the setter wins.
     */
    static TimeDialogFragmentListener sListener;
    public static TimeDialogFragment newInstance(Context context,int hour, int minute) {
        TimeDialogFragment f = new TimeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The final true selects 24-hour display, so hourOfDay in the callback ranges over 0 to
        // 23.
        return new TimePickerDialog(getActivity(), timeSetListener, getArguments().getInt("hour"), getArguments().getInt("minute"), true);

    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // If no listener has been set, the chosen time is dropped.
            if (sListener != null) {
                sListener.TimeDialogFragmentTimeSet(hourOfDay,minute);
            }
        }
    };

    public void setTimeDialogFragmentListener(TimeDialogFragmentListener listener) {
        sListener = listener;
    }
}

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
        void TimeDialogFragmentDateSet(int hour, int minute);
    }
    static Context sContext;
    static TimeDialogFragmentListener sListener;
    static int sHour;
    static int sMinute;
    public static TimeDialogFragment newInstance(Context context,int hour, int minute) {
        TimeDialogFragment f = new TimeDialogFragment();
        sContext = context;
        sHour =hour;
        sMinute =minute;
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(sContext, timeSetListener, sHour, sMinute, true);

    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            sListener.TimeDialogFragmentDateSet(hourOfDay,minute);
        }
    };

    public void setTimeDialogFragmentListener(TimeDialogFragmentListener listener) {
        sListener = listener;
    }
}

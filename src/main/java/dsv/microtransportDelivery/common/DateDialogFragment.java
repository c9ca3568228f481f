/*
 * Shows a DatePickerDialog and reports the picked date to a listener. newInstance stores the
 * context and starting date in static fields that onCreateDialog reads later, so every instance
 * shares them and newInstance must run before the dialog is shown. The listener is also static and
 * must be set before the user picks a date, because onDateSet calls it without a null check.
 */
package dsv.microtransportDelivery.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DateDialogFragment extends DialogFragment {
    public static String TAG = "DateDialogFragment";
    static Context sContext;
    static DateDialogFragmentListener sListener;

    static int sYear;
    static int sMonthOfYear;
    static int sDayOfMonth;

    public interface DateDialogFragmentListener {
        void dateDialogFragmentDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public static DateDialogFragment newInstance(Context context, int year, int mounthOfYear, int dayOfMonth) {
        DateDialogFragment dateDialogFragment = new DateDialogFragment();
        sContext = context;
        // A year of 0 or 1970 counts as no date, so the picker opens on today's date.
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
        if (year == 0 || year == 1970){
            Calendar calendar = Calendar.getInstance();
            sYear  = calendar.get(Calendar.YEAR);
            sMonthOfYear = calendar.get(Calendar.MONTH);
            sDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        }else {
            sYear = year;
            sMonthOfYear = mounthOfYear;
            sDayOfMonth = dayOfMonth;
        }
        Bundle bundle = new Bundle();

        dateDialogFragment.setArguments(bundle);

        return dateDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(sContext, dateSetListener, sYear, sMonthOfYear, sDayOfMonth);
    }

    public void setDateDialogFragmentListener(DateDialogFragmentListener dialogFragmentListener) {
        sListener = dialogFragmentListener;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // Values pass through exactly as the picker gives them, so monthOfYear stays
                    // zero-based for the listener.
                    sListener.dateDialogFragmentDateSet(year, monthOfYear, dayOfMonth);
                }
            };
}

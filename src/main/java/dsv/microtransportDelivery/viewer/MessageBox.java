/*
 * Shows an error dialog with the given message, an error icon, a cancel button that only dismisses
 * it and a custom inflated view. Any mode other than 1 shows nothing.
 */
package dsv.microtransportDelivery.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import dsv.microtransportDelivery.R;

public class MessageBox {
	public static void Show(Context context, int mode, String errMsg) {

		if (mode == 1) {
           AlertDialog.Builder alertBox = new AlertDialog.Builder(context, R.style.mtThemeDialog);
               LayoutInflater inflater = LayoutInflater.from(context);
            final View dialogLayout = inflater.inflate(R.layout.notetextdialog, null);

            alertBox.setTitle("Error")
                    .setMessage(errMsg)
                    .setIcon(R.drawable.error)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setView(dialogLayout);

            AlertDialog alert = alertBox.create();
            alert.show();
		}
	}
}

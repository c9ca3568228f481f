/*
 * Tests ChequeActivity for stop VRD-101. A received cheque must have a number, a bank and a value
 * before OK stores it. A cheque that was not received must have a reason. Either way OK writes one
 * Payment row, marks both of the stop's orders paid and finishes the screen. openCheque waits for
 * the orders and reject reasons to be stored before the screen opens, and the helpers read single
 * columns back.
 */
package dsv.microtransportDelivery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.ChequeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ChequeActivity: the cheque of a cash-on-delivery stop, received or not, stored as a Payment row. */
public class ChequeTest extends AppTest {
    private ChequeActivity activity;

    /** driver1 signed in, A-100's orders and the reject reasons fetched the app's way, then VRD-101's cheque screen. */
    private void openCheque() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        // The cursors are not needed and are closed at once; the wait below polls until the rows
        // are stored.
        app.getContentResolver().query(DatabaseAdapter.ORDERS_URI, null, "1=1", null, null).close();
        app.getContentResolver().query(DatabaseAdapter.REJECT_REASONS_URI, null, "", null, null).close();
        // Two orders of VRD-101 and four reject reasons with a non-empty TypeId show that both
        // fetches finished.
        waitUntil(() -> values(DatabaseAdapter.ORDERS_URI, "IsPaid", "VehicleRouteDetailId='VRD-101'").size() == 2
                && values(DatabaseAdapter.REJECT_REASONS_URI, "Name", "TypeId!=''").size() == 4);
        Intent intent = new Intent(app, ChequeActivity.class).putExtra("VehicleRouteDetailId", "VRD-101");
        activity = Robolectric.buildActivity(ChequeActivity.class, intent).setup().get();
    }

    private List<String> values(Uri uri, String column, String selection) {
        List<String> list = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                list.add(c.getString(c.getColumnIndex(column)));
            }
        }
        return list;
    }

    private List<String> payments() {
        return values(DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId", null);
    }

    private String payment(String column) {
        // Reads the column from the first Payment row.
        return values(DatabaseAdapter.PAYMENTS_URI, column, null).get(0);
    }

    private void ok() {
        activity.findViewById(R.id.btnOKCheque).performClick();
    }

    @Test
    public void receivedChequeNeedsNumberBankAndValueThenIsStoredAndMarksTheStopPaid() throws Exception {
        openCheque();
        activity.findViewById(R.id.rbReceived).performClick();
        EditText number = activity.findViewById(R.id.etChequeNumber);
        EditText bank = activity.findViewById(R.id.etBankName);
        EditText value = activity.findViewById(R.id.etChequeValue);

        // Each OK flags only the first empty field, in the order number, bank, value. Filling that
        // field moves the error to the next one.
        ok();
        assertEquals("Required", number.getError());
        number.setText("004471");
        ok();
        assertNull(number.getError());
        assertEquals("Required", bank.getError());
        bank.setText("Gulf Bank");
        ok();
        assertEquals("Required", value.getError());
        // No payment is written while any field fails.
        assertTrue(payments().isEmpty());

        // typed key by key: at most 7 digits before the point and 2 after it
        for (char key : "12345678.999".toCharArray()) {
            // append goes through the field's input filters like typed keys. The eighth integer
            // digit and the third decimal are dropped, so 12345678.999 ends as 1234567.99.
            value.append(String.valueOf(key));
        }
        assertEquals("1234567.99", value.getText().toString());
        ok();

        assertEquals("[VRD-101]", payments().toString());
        assertEquals("y", payment("IsCollected"));
        assertEquals("004471", payment("CheaqueNumber"));
        assertEquals("Gulf Bank", payment("BankName"));
        // A numeric selection compares the amount as a number, whatever text form the column
        // returns.
        assertEquals("[VRD-101]", values(DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId", "CollectedAmount=1234567.99").toString());
        assertEquals("driver1", payment("CreatedBy"));
        // Both orders of the stop are marked paid, not just one.
        assertEquals("[y, y]", values(DatabaseAdapter.ORDERS_URI, "IsPaid", "VehicleRouteDetailId='VRD-101'").toString());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void chequeNotReceivedNeedsAReason() throws Exception {
        openCheque();
        activity.findViewById(R.id.rbNotReceved).performClick();
        Spinner reason = activity.findViewById(R.id.sNotCollectReason);

        ok();
        // OK with the first spinner row still selected counts as no reason chosen.
        assertEquals("Select Reason", ShadowToast.getTextOfLatestToast());
        assertTrue(payments().isEmpty());

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < reason.getCount(); i++) {
            Cursor row = (Cursor) reason.getItemAtPosition(i);
            shown.add(row.getString(row.getColumnIndex("Name")));
        }
        // Of the four reject reasons stored, only two appear after the first row.
        assertEquals("[اختر السبب, Customer has no cash, Cheque not ready]", shown.toString());
        // Selecting by index in the shown list keeps the test independent of row order.
        reason.setSelection(shown.indexOf("Cheque not ready"));
        ok();

        // IsCollected is "0" here, where a received cheque stores "y".
        assertEquals("0", payment("IsCollected"));
        assertEquals("RR-4", payment("RejectReasonId"));
        // A cheque that was not collected still marks the stop's orders paid.
        assertEquals("[y, y]", values(DatabaseAdapter.ORDERS_URI, "IsPaid", "VehicleRouteDetailId='VRD-101'").toString());
        assertTrue(activity.isFinishing());
    }
}

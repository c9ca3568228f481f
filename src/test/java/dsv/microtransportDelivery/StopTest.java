/*
 * Opens driver1's stops in MainActivity and works on one stop's detail view. openStops signs in,
 * starts WorkManager, builds the activity and waits for the two stop rows; openStop clicks a row
 * and flushes the fragment transaction before the detail view is read. The check-in test swipes
 * three times under different conditions (no permission, no known location, a simulated location)
 * and watches EventUpdates with a content observer, because the upload removes the rows it sends.
 * The cheque test marks every order delivered through the provider, then opens a stop that is not
 * cash on delivery and one that is.
 */
package dsv.microtransportDelivery;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.ChequeActivity;
import dsv.microtransportDelivery.viewer.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stop (DeliveryOrderDetailFragment): swipe check in with the location, map, cheque button. */
public class StopTest extends AppTest {
    /**
     * Set by openStops, which each test calls first; openStop and the waits read both fields.
     */
    private MainActivity activity;
    private RecyclerView rows;

    /** driver1's stops list, filled from the server. */
    private void openStops() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        startWorkManager();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows = activity.findViewById(R.id.rvDeliveryOrders);
        // Two rows are driver1's two stops.
        waitUntil(() -> rows.getChildCount() == 2);
    }

    /**
     * Without executePendingTransactions the detail fragment would not be in place yet; the root
     * of tvPoint's view tree is returned so later lookups search the whole window.
     */
    private View openStop(int row) throws Exception {
        rows.getChildAt(row).performClick();
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.findViewById(R.id.tvPoint).getRootView();
    }

    /**
     * Returns -1 when no row exists for the status, so a missing row is not mistaken for a count
     * of 0.
     */
    private int ordersCount(int orderStatusId) {
        try (Cursor c = app.getContentResolver().query(DatabaseAdapter.ORDER_STATUSES_URI, null, "OrderStatusId=" + orderStatusId, null, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("OrdersCount")) : -1;
        }
    }

    /** Slides the swipe button's thumb from its start to the end, as a finger does. */
    private static void swipe(View button) {
        // All four events share down time t and are 50 ms apart; y stays on the vertical middle of
        // the button.
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        // The press starts at x=2, at the left edge where the thumb rests, then moves to half the
        // width and to the full width; for a 300 px button that is 2, 150, 300.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, button.getWidth() / 2f, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, button.getWidth(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, button.getWidth(), y, 0));
        // idle runs what the swipe posted, so the check-in's effects can be asserted right after.
        idle();
    }

    @Test
    public void checkInStoresAndUploadsTheEventWithTheLocationAndTheMapNavigatesToTheStop() throws Exception {
        openStops();
        waitUntil(() -> ordersCount(0) == 3);    // the fetch has counted the orders by status
        View stop = openStop(0);
        View checkIn = stop.findViewById(R.id.sbCheckIn);
        // Before check-in the swipe button for checking in is shown.
        assertEquals(View.VISIBLE, checkIn.getVisibility());

        // the event rows as stored, before the upload sends and removes them
        List<String> stored = new CopyOnWriteArrayList<>();
        // With a null handler, onChange runs on the thread that sends the notification, which is
        // why stored is a CopyOnWriteArrayList; each change reads the pending rows with Status '0'
        // before the upload removes them.
        app.getContentResolver().registerContentObserver(DatabaseAdapter.EVENT_UPDATES_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try (Cursor c = app.getContentResolver().query(DatabaseAdapter.EVENT_UPDATES_URI, null, "Status='0'", null, null)) {
                    while (c.moveToNext()) {
                        stored.add(c.getString(c.getColumnIndex("EventType")) + " " + c.getString(c.getColumnIndex("VehicleRouteDetailId"))
                                + " " + c.getDouble(c.getColumnIndex("Latitude")) + "," + c.getDouble(c.getColumnIndex("Longitude")));
                    }
                }
            }
        });

        // no location permission: refused, the progress taken away again
        swipe(checkIn);
        // Without the permission, the check-in is refused and its progress dialog is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // no location known yet: refused
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        swipe(checkIn);
        assertEquals("Unable to get current Location,make sure your location service is active", ShadowToast.getTextOfLatestToast());
        // Neither refused swipe stored an event row.
        assertTrue(stored.isEmpty());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.2051);
        here.setLongitude(55.2712);
        here.setTime(System.currentTimeMillis());
        // simulateLocation gives the LocationManager a current GPS fix, the one thing the second
        // swipe lacked.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        swipe(checkIn);
        // Exactly one pending row was seen, with the event type, the stop's id and the simulated
        // coordinates.
        assertEquals("[CHECKIN VRD-101 25.2051,55.2712]", stored.toString());
        assertEquals(1, ordersCount(0));
        // Two orders moved from status 0 to status 1: status 0 falls from 3 to 1, and status 1 now
        // counts 2.
        assertEquals(2, ordersCount(1));
        assertEquals(View.GONE, checkIn.getVisibility());
        // After check-in, the check-in swipe is hidden and the offload swipe takes its place.
        assertEquals(View.VISIBLE, stop.findViewById(R.id.sbOffload).getVisibility());
        // Only the prefix up to "at " is matched, since the logged time is whenever the check-in
        // ran.
        waitUntil(() -> serverLog().contains("EventUpdate -> 200 CHECKIN VRD-101 at "));

        stop.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // Navigation goes to the stop's own coordinates, which differ from the simulated position
        // of the device.
        assertEquals("google.navigation:q=25.2048,55.2708", map.getDataString());
    }

    @Test
    public void aDeliveredUnpaidCashOnDeliveryStopOffersTheCheque() throws Exception {
        openStops();
        // both stops delivered, as the capture screen leaves their orders
        ContentValues delivered = new ContentValues();
        delivered.put("Status", "0");
        delivered.put("DeliveredDate", "05/01/2026 09:15");
        delivered.put("OrderStatus", 3);
        // The selection covers every order of asset A-100, so both stops become delivered and
        // await upload.
        app.getContentResolver().update(DatabaseAdapter.ORDERS_URI, delivered, "HRAssetId='A-100'", null);
        // Waits until the list itself shows status 3, showing it has reread the provider.
        waitUntil(() -> "3".equals(((TextView) rows.getChildAt(1).findViewById(R.id.tvStatusId)).getText().toString()));

        View stop = openStop(1);    // not cash on delivery
        assertEquals(View.VISIBLE, stop.findViewById(R.id.sbCheckOut).getVisibility());
        // Delivered, so check-out is offered; the cheque button stays gone for a stop that is not
        // cash on delivery.
        assertEquals(View.GONE, stop.findViewById(R.id.btnCheque).getVisibility());
        // Going back rebuilds the list's views, so rows is looked up again and its two children
        // awaited.
        activity.getFragmentManager().popBackStackImmediate();
        rows = activity.findViewById(R.id.rvDeliveryOrders);
        waitUntil(() -> rows.getChildCount() == 2);

        stop = openStop(0);
        View cheque = stop.findViewById(R.id.btnCheque);
        assertEquals(View.VISIBLE, cheque.getVisibility());
        cheque.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChequeActivity.class.getName(), next.getComponent().getClassName());
        // The cheque screen is told which stop through the VehicleRouteDetailId extra.
        assertEquals("VRD-101", next.getStringExtra("VehicleRouteDetailId"));

        // the cheque screen answers OK: the stop is paid, no cheque button any more
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        idle();
        // A paid stop makes the button INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, cheque.getVisibility());
    }
}

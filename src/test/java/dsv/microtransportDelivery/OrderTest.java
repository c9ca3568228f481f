/*
 * Robolectric tests of driver1's orders at a stop, shown in MainActivity. ordersOfStop signs in,
 * simulates a GPS fix, waits until the lookup tables and the stop's orders are stored, then shows
 * the stop's list. openOrder clicks a row and returns the OrderDetailFragment it opens. The tests
 * cover a refused delivery stored with its reason and position, an order with no check-in time,
 * and row actions that follow the order's status. The static helpers are also called from
 * MainActivityV1Test and OrdersExpandListTest; holdBackgroundTasks and release must be used as a
 * pair.
 */
package dsv.microtransportDelivery;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.MainActivity;
import dsv.microtransportDelivery.viewer.OrderDetailFragment;
import dsv.microtransportDelivery.viewer.OrdersListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A stop's orders, an order's delivery status and reject reason, finishing without capture. */
public class OrderTest extends AppTest {
    /**
     * The ETA that goes with stop VRD-101, kept as a string because onOrderEvent and newInstance
     * both take it as one.
     */
    static final String ETA_101 = "1767597000000";

    @Test
    public void refusedOrderIsFinishedWithItsReasonAndLocationThenUploaded() throws Exception {
        MainActivity activity = ordersOfStop("VRD-101", ETA_101);
        View detail = openOrder(activity, "WB1001").getView();
        Spinner statuses = detail.findViewById(R.id.sDeliveryStatus);
        // Each spinner starts with the "Select..." entry, followed by the stored lookup names.
        assertEquals(asList("Select...", "Delivered in full", "Delivered with damage", "Refused by customer"), names(statuses));

        pick(statuses, "Refused by customer");
        Spinner reasons = detail.findViewById(R.id.sRejectReason);
        // Choosing the refusal status makes the reject reason spinner visible.
        assertEquals(View.VISIBLE, reasons.getVisibility());
        assertEquals(asList("Select...", "Goods damaged", "Wrong items"), names(reasons));
        pick(reasons, "Wrong items");

        // Holding the upload keeps the stored row in place, so it can be read before it is sent.
        List<Runnable> held = holdBackgroundTasks();
        detail.findViewById(R.id.btnSaveSign).performClick();
        idle();
        List<ContentValues> uploads = rows(DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB1001'");
        assertEquals(1, uploads.size());
        // The stored ids are those of the picked status and reason. The coordinates equal the fix
        // simulated in ordersOfStop, compared within 1e-9.
        assertEquals("DS-3", uploads.get(0).getAsString("DeliveryStatusId"));
        assertEquals("RR-2", uploads.get(0).getAsString("RejectReasonTypeId"));
        assertEquals(25.2048, uploads.get(0).getAsDouble("DeliveryLatitude"), 1e-9);
        assertEquals(55.2708, uploads.get(0).getAsDouble("DeliveryLongitude"), 1e-9);
        ContentValues order = rows(DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1001'").get(0);
        assertEquals("0", order.getAsString("Status"));
        assertFalse(order.getAsString("DeliveredDate").isEmpty());

        // Once released, the upload sends WB1001 with no images and status DS-3.
        release(held);
        waitUntil(() -> serverLog().contains("DeliverOrderV3 -> 200 delivered WB1001 (0 images, status DS-3)"));
    }

    @Test
    public void anOrderWithoutACheckInTimeOpens() throws Exception {
        MainActivity activity = ordersOfStop("VRD-101", ETA_101);
        ContentValues noCheckIn = new ContentValues();
        // putNull clears WB1002's CheckInTime; its detail must still open and show the order's
        // description.
        noCheckIn.putNull("CheckInTime");
        RuntimeEnvironment.getApplication().getContentResolver().update(DatabaseAdapter.ORDERS_URI, noCheckIn, "WaybillNo='WB1002'", null);
        View detail = openOrder(activity, "WB1002").getView();
        assertEquals("Dairy", ((TextView) detail.findViewById(R.id.tvOrderDesc)).getText().toString());
    }

    @Test
    public void anOrderActiveAgainShowsItsActionsAndEachStopsListKeepsItsStop() throws Exception {
        MainActivity activity = ordersOfStop("VRD-101", ETA_101);
        OrdersListFragment orders = (OrdersListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = orders.getListView();
        backgroundTasksDone();  // the orders' fetch is over
        // WB1002 marked as sending while the orders are fetched again, then fetched back active; the list asked anew each time
        ContentValues status = new ContentValues();
        status.put("Status", "2");
        RuntimeEnvironment.getApplication().getContentResolver().update(DatabaseAdapter.ORDERS_URI, status, "WaybillNo='WB1002'", null);
        orders.getOrders();
        // actions returns -1 while the row is absent, so the wait goes on until the row is shown.
        waitUntil(() -> actions(list, "WB1002") == View.GONE);
        View inactive = row(list, "WB1002");
        status.put("Status", "1");
        RuntimeEnvironment.getApplication().getContentResolver().update(DatabaseAdapter.ORDERS_URI, status, "WaybillNo='WB1002'", null);
        orders.getOrders();
        waitUntil(() -> actions(list, "WB1002") == View.VISIBLE);
        // the list reuses a row view, as when it scrolls: the inactive order's row for the active order
        View reused = list.getAdapter().getView(list.getPositionForView(row(list, "WB1002")), inactive, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.actions_list_item).getVisibility());

        // the next stop's list made before this stop's list is shown
        OrdersListFragment first = OrdersListFragment.newInstance("VRD-101", ETA_101);
        OrdersListFragment.newInstance("VRD-102", "1767604200000");
        activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, first).addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();
        openOrder(activity, "WB1002");
    }

    /** The order's row in the list, or null while the list shows none. */
    private static View row(ListView list, String waybill) {
        // Only the laid-out children are searched, so an order scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (waybill.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvWaybillNo)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The visibility of the actions in the order's row, or -1 while the list shows no such row. */
    private static int actions(ListView list, String waybill) {
        View row = row(list, waybill);
        return row == null ? -1 : row.findViewById(R.id.actions_list_item).getVisibility();
    }

    /**
     * driver1's MainActivity at a GPS location, once the lookups and the stop's orders are fetched,
     * showing the stop's orders as the Deliver swipe does.
     */
    static MainActivity ordersOfStop(String stop, String eta) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedIn("driver1", "pass1", "A-100", "P-100");
        startWorkManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.2048);
        here.setLongitude(55.2708);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "1=1" selects every row. The lookup tables must reach their full counts (4, 5 and 2),
        // and the stop must have orders, before the list is shown.
        waitUntil(() -> rows(DatabaseAdapter.DELIVERY_STATUSES_URI, "1=1").size() == 4
                && rows(DatabaseAdapter.REJECT_REASONS_URI, "1=1").size() == 5
                && rows(DatabaseAdapter.OPERATORS_URI, "1=1").size() == 2
                && !rows(DatabaseAdapter.ORDERS_URI, "VehicleRouteDetailId='" + stop + "'").isEmpty());
        // executePendingTransactions commits the fragment change at once, so the list is the
        // current fragment when the activity is returned.
        activity.onOrderEvent(3, stop, here.getLatitude(), here.getLongitude(), eta);
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }

    /** Clicks the order's row in the list shown and returns the order detail it opens. */
    static OrderDetailFragment openOrder(MainActivity activity, String waybill) throws Exception {
        ListView list = ((OrdersListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        // A one-element array lets the lambda store the row it found.
        View[] row = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (waybill.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvWaybillNo)).getText().toString())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        // getPositionForView maps the row view to its adapter position, so the click also works on
        // a scrolled list.
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return (OrderDetailFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner item is a Cursor moved to that row, so the label is read from its Name
            // column.
            Cursor c = (Cursor) spinner.getItemAtPosition(i);
            names.add(c.getString(c.getColumnIndex("Name")));
        }
        return names;
    }

    static void pick(Spinner spinner, String name) {
        int position = names(spinner).indexOf(name);
        // fail gives a clear message instead of passing -1 to setSelection.
        if (position < 0) {
            fail(name + " is not listed");
        }
        spinner.setSelection(position);
        idle();
    }

    static List<ContentValues> rows(Uri uri, String where) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            // Each row is copied into ContentValues, so the cursor can be closed before the rows
            // are used.
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Holds back the AsyncTasks started from now on (the upload), so what was stored can be seen first. */
    static List<Runnable> holdBackgroundTasks() {
        List<Runnable> held = new ArrayList<>();
        // Tasks from now on are queued into the returned list instead of being executed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void release(List<Runnable> held) {
        // The override is removed before the held tasks run, so tasks they start run normally
        // instead of being queued again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }
}

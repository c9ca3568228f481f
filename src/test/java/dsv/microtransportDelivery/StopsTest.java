/*
 * Tests MainActivity's stops list through DeliveryOrdersListFragment: the row texts, search,
 * upload of a pending check in, the menu items and close trip. The methods run in name order: the
 * a_ tests run against the server's unchanged trip, and b_ runs last because closing the trip
 * leaves A-100 with no orders. openStops signs in, builds MainActivity, takes the list fragment
 * and its RecyclerView, and waits for two rows; menu actions go through the fragment's mMenu.
 */
package dsv.microtransportDelivery;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.MTContentProvider;
import dsv.microtransportDelivery.viewer.ChangePasswordActivity;
import dsv.microtransportDelivery.viewer.DeliveryOrdersListFragment;
import dsv.microtransportDelivery.viewer.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's stops list and close trip. Ordered: closing the trip empties driver1's list on the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StopsTest extends AppTest {
    private MainActivity activity;
    private DeliveryOrdersListFragment list;
    private RecyclerView rows;

    /** driver1 signed in opens MainActivity; waits for the two stops of A-100. */
    private void openStops() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        startWorkManager();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fragment is the one placed in fragment_container.
        list = (DeliveryOrdersListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        rows = activity.findViewById(R.id.rvDeliveryOrders);
        waitUntil(() -> rows.getChildCount() == 2);
    }

    /**
     * Reads a text from the i-th child view as laid out, so i must be under the current child
     * count.
     */
    private String row(int i, int textId) {
        return ((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString();
    }

    private void menu(int itemId) {
        // performIdentifierAction runs the item's action as if it had been picked from the menu.
        list.mMenu.performIdentifierAction(itemId, 0);
    }

    @Test
    public void a_aStopWithoutAnEtaShowsNoOtherStopsTime() throws Exception {
        openStops();
        // Before the change, the first row shows an ETA.
        assertFalse(row(0, R.id.tvETAAtPOD).isEmpty());
        // the second stop loses its ETA and comes first, in the row that showed the first stop's
        ContentValues noEta = new ContentValues();
        noEta.put("ETAAtPOD_utc", "");
        app.getContentResolver().update(DatabaseAdapter.ORDERS_URI, noEta, "VehicleRouteDetailId='VRD-102'", null);
        waitUntil(() -> row(0, R.id.tvConsignee).startsWith("Creek Hardware"));
        // The recycled row's ETA text is cleared, not left showing the time of the stop that used
        // the row before.
        assertEquals("", row(0, R.id.tvETAAtPOD));
    }

    @Test
    public void a_listsTheStopsSearchesSyncsAndOpensChangePassword() throws Exception {
        openStops();
        assertEquals("Palm Grocers-C-301", row(0, R.id.tvConsignee));
        // Palm Grocers holds two orders, the third belongs to Creek Hardware; together they are
        // the three orders counted below.
        assertEquals("2", row(0, R.id.tvOrdersCount));
        assertEquals("Creek Hardware-Industrial Area 4", row(1, R.id.tvConsignee));
        assertEquals("Check In", row(1, R.id.tvStatus));
        // all rows (no selection), also through a provider made with the app's context
        try (Cursor stops = app.getContentResolver().query(DatabaseAdapter.DELIVERRY_ORDERS_URI, null, null, null, null);
             Cursor orders = new MTContentProvider(app).query(DatabaseAdapter.ORDERS_URI, null, null, null, null)) {
            assertEquals(2, stops.getCount());
            assertEquals(3, orders.getCount());
        }

        SearchView search = (SearchView) list.mMenu.findItem(R.id.miSearch).getActionView();
        // With submit false, the list filters as the text changes, without a submit.
        search.setQuery("Creek", false);
        // Both the adapter's count and the laid-out children must fall to one, so the view has
        // caught up with the filter.
        waitUntil(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals("Creek Hardware-Industrial Area 4", row(0, R.id.tvConsignee));
        search.setQuery("", false);
        // Clearing the query brings back both stops.
        waitUntil(() -> rows.getChildCount() == 2);

        // a check in made offline waits in EventUpdates; sync uploads it and refetches the stops
        pendingCheckIn("VRD-102", "05/01/2026 08:30");
        menu(R.id.miSync);
        // After the refetch, the checked-in stop's status reads Offload.
        waitUntil(() -> rows.getChildCount() == 2 && row(1, R.id.tvStatus).startsWith("Offload"));
        waitUntil(() -> serverLog().contains("EventUpdate -> 200 CHECKIN VRD-102 at 05/01/2026 08:30"));

        menu(R.id.miChangePassword);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The change password item opens ChangePasswordActivity.
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void a_syncStillUploadsWhenTheDriverLeavesMeanwhile() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        startWorkManager();
        pendingCheckIn("VRD-101", "05/01/2026 07:45");
        // Background tasks are held back while the activity runs through pause, stop and destroy,
        // then released, so the upload starts only after the screen is gone.
        List<Runnable> held = OrderTest.holdBackgroundTasks();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        OrderTest.release(held);
        waitUntil(() -> serverLog().contains("EventUpdate -> 200 CHECKIN VRD-101 at 05/01/2026 07:45"));
    }

    private void closeTrip() throws Exception {
        menu(R.id.miCloseTrip);
        // Close trip runs as a started service whose command extra is "closetrip"; once it has
        // been started, runStartedServices runs it.
        waitUntil(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "closetrip".equals(i.getStringExtra("command"))));
        runStartedServices();
    }

    @Test
    public void b_closeTripIsRefusedWhileOrdersAreUndeliveredThenClosesTheTrip() throws Exception {
        openStops();
        closeTrip();
        // The exact two-language toast shows the refusal reached the driver.
        assertEquals("undelivered orders are Exist/يوجد طلبات غير مسلمة", ShadowToast.getTextOfLatestToast());
        // The server refused because all three orders of A-100 were still undelivered.
        waitUntil(() -> serverLog().contains("closetrip/A-100 -> 200 refused, 3 orders undelivered"));

        // every order delivered as the capture screen leaves it: waiting for upload (Status 0)
        ContentValues delivered = new ContentValues();
        delivered.put("Status", "0");
        delivered.put("DeliveredDate", "05/01/2026 09:15");
        delivered.put("OrderStatus", 3);
        app.getContentResolver().update(DatabaseAdapter.ORDERS_URI, delivered, "HRAssetId='A-100'", null);
        closeTrip();
        // The delivered orders are uploaded through DeliverOrderV3.
        waitUntil(() -> serverLog().contains("DeliverOrderV3 -> 200 delivered WB1003"));
        waitUntil(() -> serverLog().contains("closetrip/A-100 -> 200 closed trip of A-100"));
        // Once the trip is closed, the list empties.
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
        // The server's refetch for A-100 now returns no orders.
        waitUntil(() -> serverLog().contains("driverordersV2/A-100 -> 200 0 orders of A-100 (trip closed)"));
    }
}

/*
 * Robolectric tests that run MainActivityV1 through whole driver tasks. Each test signs a driver
 * in, starts WorkManager and builds the activity, then acts through the views. It checks the
 * result in three places: the rows the orders list shows, the provider tables read through the
 * content resolver, and the text the test server logs. The private helpers at the end read the
 * list's visible children and cursor columns. openOrder, waybills and struckThrough treat a row's
 * index among the visible children as its adapter position.
 */
package dsv.microtransportDelivery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.MainActivityV1;
import dsv.microtransportDelivery.viewer.OrdersListFragmentV1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivityV1, its orders list, order detail, capture, rating, QC, receipt and trip documents. */
public class MainActivityV1Test extends AppTest {

    @Test
    public void ordersListFillsFromTheServerAndSearchNarrowsIt() throws Exception {
        // openOrders returns only once driver2's two orders are listed, so the list holds exactly
        // WB2001 and WB2002 here.
        MainActivityV1 activity = openOrders("driver2");
        assertEquals(List.of("WB2001", "WB2002"), waybills(activity));
        // Writing DeliveredDate straight into the provider marks WB2001 delivered without going
        // through a capture, so later searches can show it struck through.
        ContentValues delivered = new ContentValues();
        delivered.put("DeliveredDate", "05/01/2026 09:15");
        app.getContentResolver().update(DatabaseAdapter.ORDERS_URI, delivered, "WaybillNo='WB2001'", null);

        // The SearchView is the action view of the options menu's miSearch item. With submit
        // false, setQuery only changes the text, and the list narrows as the text changes, so
        // every step below waits rather than asserting at once.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.miSearch).getActionView();
        search.setQuery("Desert", false);
        waitUntil(() -> waybills(activity).equals(List.of("WB2002")));
        // A delivery-note number finds WB2001, so the search covers more than waybills; the wait
        // also needs the row to be struck through as delivered.
        search.setQuery("DN-9101", false);
        waitUntil(() -> waybills(activity).equals(List.of("WB2001")) && struckThrough(activity, "WB2001"));
        // the delivered order's row, which has no actions, shows WB2002 next, which has them
        search.setQuery("Desert", false);
        waitUntil(() -> waybills(activity).equals(List.of("WB2002")));
        // Child 0 is the only row now, so its actions must be visible again on the reused view.
        assertEquals(View.VISIBLE, list(activity).getChildAt(0).findViewById(R.id.actions_list_item).getVisibility());
        // A query containing a single quote must still run and simply match no order.
        search.setQuery("O'Hara", false);
        waitUntil(() -> waybills(activity).isEmpty());
        // Clearing the text restores both orders.
        search.setQuery("", false);
        waitUntil(() -> waybills(activity).size() == 2);
    }

    @Test
    public void offlineListAsksTheServerForTheOrdersOnce() throws Exception {
        signedIn("driver2", "pass2", "A-200", "P-200");
        Global.Mode = 0;   // signed in offline; the server can be reached again
        Global.UserStartPage = "MainActivityV1";
        startWorkManager();
        // Splitting the log on the orders URL yields one more piece for each logged request, so
        // comparing two lengths counts the requests made in between.
        int fetches = serverLog().split("driverordersV2/A-200").length;
        MainActivityV1 activity = Robolectric.buildActivity(MainActivityV1.class).setup().get();
        waitUntil(() -> waybills(activity).size() == 2);
        // Ten rounds of a 100 ms sleep and idle() give any further fetch about a second to appear,
        // so the check below also catches repeated fetches.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
        // Exactly one fetch was made by the activity opened offline.
        assertEquals(fetches + 1, serverLog().split("driverordersV2/A-200").length);
    }

    @Test
    public void signingDeliversPrintsTheReceiptAndUploadsOnceRated() throws Exception {
        MainActivityV1 activity = openOrders("driver2");
        openOrder(activity, "WB2001");
        click(activity, R.id.btnSign);
        // Pressing done on an empty signature pad must be refused with a toast and store nothing.
        click(activity, R.id.btnCaptureDone);
        assertEquals("Please sign first", ShadowToast.getTextOfLatestToast());

        View pad = activity.findViewById(R.id.signPad);
        // A down event at (10,10) and a move to (90,60) draw one stroke, so the pad now holds a
        // signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 60, 0));
        ((EditText) activity.findViewById(R.id.edReceivedBy)).setText("Nadia");
        click(activity, R.id.btnCaptureDone);

        // The capture is kept as an upload row carrying the signature image blob, the SIGN type
        // and the receiver's name.
        try (Cursor upload = query(DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB2001'")) {
            assertTrue(upload.moveToFirst());
            assertEquals("SIGN", text(upload, "CaptureType"));
            assertEquals("y", text(upload, "IsSignatureImage"));
            assertEquals("Nadia", text(upload, "ReceivedBy"));
            assertNotNull(upload.getBlob(upload.getColumnIndex("UploadBlob")));
        }
        // The order itself is finished locally: Status "0" and a non-empty DeliveredDate.
        try (Cursor order = query(DatabaseAdapter.ORDERS_URI, "WaybillNo='WB2001'")) {
            assertTrue(order.moveToFirst());
            assertEquals("0", text(order, "Status"));
            assertFalse(text(order, "DeliveredDate").isEmpty());
        }
        // The receipt is checked through the messages logged under the ReceiptPrinter tag,
        // gathered via Robolectric's ShadowLog.
        List<String> printed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReceiptPrinter")) {
            printed.add(item.msg);
        }
        // Passing the printed lines as the assertion message shows all of them if one is missing.
        assertTrue(printed.toString(), printed.containsAll(List.of("Delivery Receipt", "INVOICE #: WB2001", "Gloves box of 100")));

        // WB2001 takes a delivery rate: nothing is uploaded until the driver rates
        assertFalse(serverLog().contains("delivered WB2001"));
        // The rating dialog is the latest dialog shown after the capture.
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(R.id.dialog_ratingbar)).setRating(4);
        rating.findViewById(R.id.rank_dialog_button).performClick();
        assertFalse(rating.isShowing());
        // After rating, both the delivery with its one image and the rate of 4 must reach the
        // server.
        waitUntil(() -> serverLog().contains("delivered WB2001 (1 images") && serverLog().contains("rate 4 for WB2001"));
        // The sent rate row is removed, and the delivered WB2001 leaves the list, which then holds
        // only WB2002.
        waitUntil(() -> count(DatabaseAdapter.ORDER_DELIVERY_RATES_URI) == 0 && waybills(activity).equals(List.of("WB2002")));
    }

    @Test
    public void scanOfflineIsKeptUntilSyncUploadsItAndRefetches() throws Exception {
        MainActivityV1 activity = openOrders("driver1");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before the sync. Setting it to
        // null makes the app see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openOrder(activity, "WB1001");
        click(activity, R.id.btnScan);
        click(activity, R.id.btnTakePicture);

        // The take-picture button starts an ACTION_IMAGE_CAPTURE intent. The test plays the
        // camera: it writes a 40×30 JPEG to the EXTRA_OUTPUT URI the app passed, then returns
        // RESULT_OK.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Images taken: 1", ((TextView) activity.findViewById(R.id.tvImagesCount)).getText().toString());
        click(activity, R.id.btnCaptureDone);

        try (Cursor upload = query(DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB1001'")) {
            assertTrue(upload.moveToFirst());
            assertEquals("SCAN", text(upload, "CaptureType"));
            assertNotNull(upload.getBlob(upload.getColumnIndex("UploadBlob")));
        }
        // With no connection, the scan stays stored and nothing is sent.
        assertFalse(serverLog().contains("delivered WB1001"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        int fetches = serverLog().split("driverordersV2/A-100").length;
        // The sync menu item must both upload the kept scan and fetch the orders again. The wait
        // needs the upload in the log, a new fetch, and WB1001 listed again as struck through.
        shadowOf(activity).clickMenuItem(R.id.miSync);
        waitUntil(() -> serverLog().contains("delivered WB1001 (1 images")
                && serverLog().split("driverordersV2/A-100").length > fetches
                && waybills(activity).contains("WB1001") && struckThrough(activity, "WB1001"));

        // a delivered order no longer opens
        openOrder(activity, "WB1001");
        // Clicking the delivered row leaves the orders list fragment in place instead of opening a
        // detail.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OrdersListFragmentV1);
    }

    @Test
    public void captureThatCannotBeReadLeavesTheOrderToBeTakenAgain() throws Exception {
        MainActivityV1 activity = openOrders("driver1");
        openOrder(activity, "WB1001");
        click(activity, R.id.btnScan);
        click(activity, R.id.btnTakePicture);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // The result arrives without anything written to the output URI, so the capture has no
        // readable image.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);   // the camera saved no picture
        click(activity, R.id.btnCaptureDone);

        // Done then shows a toast, and the order's Status stays other than "0", so it can be
        // captured again.
        assertEquals("Capture could not be saved", ShadowToast.getTextOfLatestToast());
        try (Cursor order = query(DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1001'")) {
            assertTrue(order.moveToFirst());
            assertFalse("0".equals(text(order, "Status")));
        }
    }

    @Test
    public void qcOfAnOrderJustCreatedIsStoredAndSent() throws Exception {
        MainActivityV1 activity = openOrders("driver2");
        openOrder(activity, "WB2002");
        // WB2002's detail hides its action buttons, leaving QC as the action under test.
        assertEquals(View.GONE, activity.findViewById(R.id.llOrderDetailsButtons).getVisibility());
        click(activity, R.id.btnQCBy);

        // After QC the button turns INVISIBLE, which keeps its space in the layout, and QCBy holds
        // the signed-in user's name.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnQCBy).getVisibility());
        try (Cursor order = query(DatabaseAdapter.ORDERS_URI, "WaybillNo='WB2002'")) {
            assertTrue(order.moveToFirst());
            assertEquals("driver2", text(order, "QCBy"));
        }
        waitUntil(() -> serverLog().contains("QC of VD-200 by driver2"));
        // Once the QC is sent, its queued row is removed from the QC table.
        waitUntil(() -> count(DatabaseAdapter.QC_URI) == 0);
    }

    @Test
    public void tripDocumentsAreListedAndOpened() throws Exception {
        MainActivityV1 activity = openOrders("driver2");
        // Clearing the services started so far leaves only those started by the documents button
        // for runStartedServices to run.
        shadowOf(app).clearStartedServices();   // the version check at start is UpdateTest's
        openOrder(activity, "WB2002");
        click(activity, R.id.btnViewDocuments);
        runStartedServices();
        assertTrue(serverLog().contains("2 documents of VD-200"));

        RecyclerView documents = activity.findViewById(R.id.rvTripDocuments);
        // Both listed documents must appear as rows, the first shown by its file name.
        waitUntil(() -> documents.getChildCount() == 2);
        TextView first = (TextView) documents.getChildAt(0);
        assertEquals("delivery-note.txt", first.getText().toString());
        // Clicking a document starts its download. The app then starts an ACTION_VIEW intent for a
        // text/plain content URI, whose content the test reads back through the resolver.
        first.performClick();
        runStartedServices();
        assertTrue(serverLog().contains("sent delivery-note.txt"));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Delivery note DN-9102"));
        }
    }

    @Test
    public void syncStillUploadsWhenTheDriverLeavesMeanwhile() throws Exception {
        signedIn("driver2", "pass2", "A-200", "P-200");
        Global.UserStartPage = "MainActivityV1";
        startWorkManager();
        pendingCheckIn("VRD-202", "05/01/2026 07:45");
        // Background tasks are held while the activity is built, paused, stopped and destroyed.
        // Released afterwards, the pending check-in must still be uploaded.
        List<Runnable> held = OrderTest.holdBackgroundTasks();
        Robolectric.buildActivity(MainActivityV1.class).setup().pause().stop().destroy();
        OrderTest.release(held);
        waitUntil(() -> serverLog().contains("EventUpdate -> 200 CHECKIN VRD-202 at 05/01/2026 07:45"));
    }

    /** Signed in online as driver1 or driver2 (at a known place), MainActivityV1 showing the driver's orders from the server. */
    private MainActivityV1 openOrders(String user) throws Exception {
        // Only "driver2" gets the driver2 account, ids and MainActivityV1 start page; any other
        // name gets driver1's account with MainActivity as the start page.
        boolean driver2 = user.equals("driver2");
        signedIn(user, driver2 ? "pass2" : "pass1", driver2 ? "A-200" : "A-100", driver2 ? "P-200" : "P-100");
        Global.UserStartPage = driver2 ? "MainActivityV1" : "MainActivity";
        // Location permission is granted and a GPS fix simulated before the activity starts, so
        // the activity finds a fixed position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0805);
        here.setLongitude(55.1390);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        startWorkManager();
        MainActivityV1 activity = Robolectric.buildActivity(MainActivityV1.class).setup().get();
        // driver2 has two orders and driver1 three; the wait ends once that many rows are shown.
        waitUntil(() -> waybills(activity).size() == (driver2 ? 2 : 3));
        return activity;
    }

    private static void openOrder(MainActivityV1 activity, String waybillNo) {
        ListView list = list(activity);
        // If the waybill is not shown, indexOf gives -1 and getChildAt returns null. The click
        // also assumes the list is unscrolled, since row indexes are used as positions.
        int row = waybills(activity).indexOf(waybillNo);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
    }

    private static void click(MainActivityV1 activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    private static ListView list(MainActivityV1 activity) {
        // This casts whatever fragment is in fragment_container, so it throws once a detail
        // fragment has replaced the list.
        return ((OrdersListFragmentV1) activity.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    /** The waybills of the rows the list shows. */
    private static List<String> waybills(MainActivityV1 activity) {
        ListView list = list(activity);
        List<String> shown = new ArrayList<>();
        // Only rows the ListView has laid out are read, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tvWaybillNo)).getText().toString());
        }
        return shown;
    }

    /** Whether the list shows the order as delivered (struck through). */
    private static boolean struckThrough(MainActivityV1 activity, String waybillNo) {
        int row = waybills(activity).indexOf(waybillNo);
        TextView waybill = list(activity).getChildAt(row).findViewById(R.id.tvWaybillNo);
        // Any other paint flags on the text are ignored; only the strike-through bit is tested.
        return (waybill.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /**
     * The caller must close the returned cursor, as the try-with-resources blocks above do.
     */
    private Cursor query(Uri uri, String where) {
        return app.getContentResolver().query(uri, null, where, null, null);
    }

    private int count(Uri uri) {
        // A null where clause counts every row of the table.
        try (Cursor c = query(uri, null)) {
            return c.getCount();
        }
    }

    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        // A null column is read as "" so callers can call isEmpty or equals without a null check.
        return value == null ? "" : value;
    }
}

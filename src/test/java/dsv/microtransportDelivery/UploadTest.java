/*
 * Exercises SyncData's two upload entry points and eDeliveryWorker against the server, starting
 * from rows written through the app's ContentResolver. pendingRows signs a user in, waits for that
 * user's orders to arrive through the provider, then writes one pending row (Status "0") of each
 * kind. Each test then uploads and checks the server log and which rows remain. A sent row is
 * deleted; a row the server refuses, or that an IOException stops, stays pending.
 * Global.UserStartPage decides whether a delivered order is kept with Status "1" (MainActivity) or
 * deleted (MainActivityV1). logStart, set in pendingRows, limits assertLogged to requests made by
 * the current test.
 */
package dsv.microtransportDelivery;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.SyncData;
import dsv.microtransportDelivery.schedules.eDeliveryWorker;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** SyncData uploads and the eDeliveryWorker that runs them. */
public class UploadTest extends AppTest {
    /**
     * Server log length when pendingRows began; assertLogged depends on it, so every test calls
     * pendingRows before assertLogged.
     */
    private int logStart;

    @Test
    public void uploadSendsEveryPendingRowAndClearsIt() throws Exception {
        ContentResolver cr = pendingRows("driver1", "pass1", "A-100", "P-100", "WB1001");
        // With "MainActivity" the delivered order is kept and marked Status "1"; the next test
        // shows the V1 outcome.
        Global.UserStartPage = "MainActivity";

        SyncData.uploadDeliveries(cr);

        // assertLogged checks only that each text appears, not their order. The payment line shows
        // the amount stored as 1234567.99 arrives unrounded.
        assertLogged("/DeliverOrderV3 -> 200 delivered WB1001 (1 images, status DS-1)",
                "/LocationUpdate -> 200 received 1 locations",
                "/EventUpdate -> 200 CHECKIN VRD-101 at 05/01/2026 08:00",
                "/SavePayment -> 200 paid VRD-101 (collected y, amount 1234567.99)",
                "/LocationTracker -> 200 received 1 locations",
                "/SaveQC -> 200 QC of VD-100 by driver1",
                "/DeliveryRate -> 200 rate 4.5 for WB1001");
        assertEquals("1", status(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1001'"));
        for (Uri uri : new Uri[] {DatabaseAdapter.ORDER_UPLOADS_URI, DatabaseAdapter.LOCATION_UPDATES_URI,
                DatabaseAdapter.EVENT_UPDATES_URI, DatabaseAdapter.PAYMENTS_URI, DatabaseAdapter.LOCATION_TRACKER_URI,
                DatabaseAdapter.QC_URI, DatabaseAdapter.ORDER_DELIVERY_RATES_URI}) {
            // Every kind of pending row, including the order's upload row, is deleted once its
            // request succeeded.
            assertEquals(uri.toString(), 0, count(cr, uri, ""));
        }
    }

    @Test
    public void refusedUploadKeepsTheRowsAndStartPageV1DeletesTheDeliveredOrder() throws Exception {
        ContentResolver cr = pendingRows("driver2", "pass2", "A-200", "P-200", "WB2002");
        Global.UserStartPage = "MainActivityV1";
        // A wrong password makes DeliverOrderV3 answer 401. The order then stays at Status "0",
        // its upload row is kept, and each other kind still has its one pending row.
        Global.Password = "wrong";
        SyncData.uploadDeliveries(cr);
        assertLogged("/DeliverOrderV3 -> 401");
        assertEquals("0", status(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='WB2002'"));
        assertEquals(1, count(cr, DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB2002'"));
        for (Uri uri : new Uri[] {DatabaseAdapter.LOCATION_UPDATES_URI, DatabaseAdapter.EVENT_UPDATES_URI,
                DatabaseAdapter.PAYMENTS_URI, DatabaseAdapter.LOCATION_TRACKER_URI, DatabaseAdapter.QC_URI,
                DatabaseAdapter.ORDER_DELIVERY_RATES_URI}) {
            assertEquals(uri.toString(), 1, count(cr, uri, "Status='0'"));
        }

        // The retry sends the kept upload row. Under V1, success deletes the order instead of
        // marking it, and the pending event row is gone too.
        Global.Password = "pass2";
        SyncData.uploadDeliveries(cr);
        assertLogged("delivered WB2002 (1 images, status DS-1)");
        assertEquals(0, count(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='WB2002'"));
        assertEquals(0, count(cr, DatabaseAdapter.EVENT_UPDATES_URI, ""));
    }

    @Test
    public void legacyUploadSendsDeliveriesEventsPaymentsAndTracker() throws Exception {
        ContentResolver cr = pendingRows("driver1", "pass1", "A-100", "P-100", "WB1002");
        Global.UserStartPage = "MainActivity";

        SyncData.uploadDeliveriesLegacy(cr);

        assertLogged("/DeliverOrderV3 -> 200 delivered WB1002 (1 images, status DS-1)",
                "/LocationUpdate -> 200 received 1 locations",
                "/EventUpdate -> 200 CHECKIN VRD-101",
                "/SavePayment -> 200 paid VRD-101 (collected y, amount 1234567.99)",
                "/LocationTracker -> 200 received 1 locations");
        assertEquals("1", status(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1002'"));
        for (Uri uri : new Uri[] {DatabaseAdapter.ORDER_UPLOADS_URI, DatabaseAdapter.LOCATION_UPDATES_URI,
                DatabaseAdapter.EVENT_UPDATES_URI, DatabaseAdapter.PAYMENTS_URI, DatabaseAdapter.LOCATION_TRACKER_URI}) {
            assertEquals(uri.toString(), 0, count(cr, uri, ""));
        }
    }

    @Test
    public void aRefusedPaymentQcOrRateAfterASentOneStaysPending() throws Exception {
        ContentResolver cr = pendingRows("driver1", "pass1", "A-100", "P-100", "WB1001");
        Global.UserStartPage = "MainActivity";
        // Second rows after the ones pendingRows wrote: a payment for stop VRD-999, which the
        // server answers 404, and a QC and a rate with few fields set, which it answers 500.
        insert(cr, DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId", "VRD-999", "IsCollected", "y", "CreatedBy", "driver1");
        insert(cr, DatabaseAdapter.QC_URI, "VehicleDetailId", "VD-100");
        insert(cr, DatabaseAdapter.ORDER_DELIVERY_RATES_URI, "DeliveryRate", 3.0);

        SyncData.uploadDeliveries(cr);
        assertLogged("/SavePayment -> 200 paid VRD-101", "/SavePayment -> 404 unknown stop VRD-999", "/SaveQC -> 200",
                "/SaveQC -> 500", "/DeliveryRate -> 200", "/DeliveryRate -> 500");
        // Exactly one row per kind stays pending: the refused one. The earlier, accepted row of
        // the same kind was deleted.
        for (Uri uri : new Uri[] {DatabaseAdapter.PAYMENTS_URI, DatabaseAdapter.QC_URI, DatabaseAdapter.ORDER_DELIVERY_RATES_URI}) {
            assertEquals(uri.toString(), 1, count(cr, uri, "Status='0'"));
        }

        cr.delete(DatabaseAdapter.PAYMENTS_URI, null, null);
        // Payments are rebuilt as an accepted row followed by a refused one, so the legacy upload
        // is checked for the same rule on its payment step.
        insert(cr, DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId", "VRD-101", "IsCollected", "y", "CreatedBy", "driver1");
        insert(cr, DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId", "VRD-999", "IsCollected", "y", "CreatedBy", "driver1");
        SyncData.uploadDeliveriesLegacy(cr);
        assertEquals(1, count(cr, DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId='VRD-999' AND Status='0'"));
    }

    @Test
    public void aNetworkErrorLeavesTheRowsPending() throws Exception {
        // Listed in the order the upload reaches each kind; the legacy variant below lists only
        // four kinds, matching the requests its online test logs.
        offlineUploads(pendingRows("driver1", "pass1", "A-100", "P-100", "WB1001"), false, DatabaseAdapter.LOCATION_UPDATES_URI,
                DatabaseAdapter.EVENT_UPDATES_URI, DatabaseAdapter.PAYMENTS_URI, DatabaseAdapter.LOCATION_TRACKER_URI,
                DatabaseAdapter.QC_URI, DatabaseAdapter.ORDER_DELIVERY_RATES_URI);
    }

    @Test
    public void aNetworkErrorLeavesTheRowsPendingInTheLegacyUpload() throws Exception {
        offlineUploads(pendingRows("driver1", "pass1", "A-100", "P-100", "WB1002"), true, DatabaseAdapter.LOCATION_UPDATES_URI,
                DatabaseAdapter.EVENT_UPDATES_URI, DatabaseAdapter.PAYMENTS_URI, DatabaseAdapter.LOCATION_TRACKER_URI);
    }

    /** Without the server, each upload stops at the first kind of rows it can't send; those taken away, the next reaches the next kind. */
    private static void offlineUploads(ContentResolver cr, boolean legacy, Uri... uris) throws Exception {
        Global.UserStartPage = "MainActivity";
        stopServer();
        // The uris must follow the upload's own order. The first call has to fail at location
        // updates with everything pending; once those rows are deleted, the next call must fail at
        // events, and so on.
        for (Uri uri : uris) {
            // The IOException must escape the upload; a swallowed error would fail here.
            assertThrows(IOException.class, () -> {
                if (legacy) {
                    SyncData.uploadDeliveriesLegacy(cr);
                } else {
                    SyncData.uploadDeliveries(cr);
                }
            });
            // The blocking kind still has its one row at Status "0", so a failed send neither
            // deletes nor marks it.
            assertEquals(uri.toString(), 1, count(cr, uri, "Status='0'"));
            cr.delete(uri, null, null);
        }
    }

    @Test
    public void uploadTakesTheStoredUsersCredentialsWhenTheUserIdIsEmpty() throws Exception {
        ContentResolver cr = pendingRows("driver2", "pass2", "A-200", "P-200", "WB2002");
        Global.UserStartPage = "MainActivity";
        ContentValues user = new ContentValues();
        user.put("UserId", "driver2");
        user.put("Password", "pass2");
        user.put("HRAssetId", "A-200");
        cr.insert(DatabaseAdapter.USER_URI, user);
        // With the globals emptied, the 200 from DeliverOrderV3 can only come from credentials
        // read from the stored user row inserted above.
        Global.UserId = "";
        Global.Password = "";

        SyncData.uploadDeliveries(cr);
        assertLogged("/DeliverOrderV3 -> 200 delivered WB2002");
    }

    @Test
    public void workerIsOneUniquePeriodicJobOnNetworkAndUploads() throws Exception {
        startWorkManager();
        ContentResolver cr = pendingRows("driver1", "pass1", "A-100", "P-100", "WB1003");
        Global.UserStartPage = "MainActivity";

        eDeliveryWorker.enqueueSelf();
        // Called twice on purpose: the checks below expect one scheduler job and one unique work
        // item named "eDeliveryWorker", so a second call must not add work.
        eDeliveryWorker.enqueueSelf();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitUntil(() -> jobScheduler.getAllPendingJobs().size() == 1);
        // NETWORK_TYPE_ANY is what WorkManager's job scheduler uses for a CONNECTED constraint;
        // the WorkSpec check below confirms the constraint from WorkManager's side.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobScheduler.getAllPendingJobs().get(0).getNetworkType());
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("eDeliveryWorker").get();
        assertEquals(1, work.size());
        String id = work.get(0).getId().toString();
        // The lookup runs on a common-pool thread and the test blocks on its result.
        WorkSpec spec = CompletableFuture.supplyAsync(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
        assertTrue(spec.isPeriodic());
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());

        // the job's turn: the scheduler hands the enqueued work spec to WorkManager, which builds and runs the worker
        workManager.startWork(id);
        assertLogged("delivered WB1003 (1 images");
        // Polled because the worker runs asynchronously and may write the order's Status after its
        // request is logged.
        waitUntil(() -> "1".equals(status(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1003'")));
        assertEquals(0, count(cr, DatabaseAdapter.ORDER_UPLOADS_URI, ""));
    }

    /**
     * Signed in, the user's orders fetched by the provider, then the rows the screens store: the order
     * delivered with a signature image, a location update, a check-in event, a cheque payment, a tracker
     * point, a QC and a delivery rate.
     */
    private ContentResolver pendingRows(String user, String password, String asset, String personalId, String waybillNo) throws Exception {
        // Taken before sign-in, so the sign-in and order-fetch requests fall inside the searched
        // log too.
        logStart = serverLog().length();
        signedIn(user, password, asset, personalId);
        ContentResolver cr = app.getContentResolver();
        // This query starts the provider's fetch. The rows arrive later, so the next line polls
        // until the waybill is stored.
        cr.query(DatabaseAdapter.ORDERS_URI, null, "1=1", null, null);
        waitUntil(() -> count(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='" + waybillNo + "'") == 1);
        // Ids derived from the asset: for "A-100", charAt(2) is '1', giving stop "VRD-101", and
        // substring(2) gives vehicle "VD-100"; "A-200" gives "VRD-201" and "VD-200". The tests'
        // log lines "paid VRD-101" and "QC of VD-100" rely on these matching the server's data.
        String stop = "VRD-" + asset.charAt(2) + "01";
        String vehicle = "VD-" + asset.substring(2);

        ContentValues upload = new ContentValues();
        upload.put("WaybillNo", waybillNo);
        // The server counts each multipart part that has a filename as an image, so this one row
        // is logged as "1 images".
        upload.put("UploadBlob", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        upload.put("CaptureType", "SIGN");
        upload.put("IsSignatureImage", "y");
        upload.put("ReceivedBy", "Omar");
        upload.put("MobileNo", "0501234567");
        upload.put("Remarks", "ok");
        upload.put("DeliveryStatusId", "DS-1");
        upload.put("DeliveryLatitude", 25.2);
        upload.put("DeliveryLongitude", 55.27);
        cr.insert(DatabaseAdapter.ORDER_UPLOADS_URI, upload);
        ContentValues delivered = new ContentValues();
        // The order is marked delivered but still pending, so the upload picks it up; after a
        // successful upload it becomes "1", or is deleted under V1.
        delivered.put("Status", "0");
        delivered.put("UserId", user);
        delivered.put("DeliveredDate", "05/01/2026 09:30");
        delivered.put("OrderStatus", 3);
        cr.update(DatabaseAdapter.ORDERS_URI, delivered, "WaybillNo='" + waybillNo + "'", null);

        insert(cr, DatabaseAdapter.LOCATION_UPDATES_URI, "VehicleDetailId", vehicle, "Latitude", 25.2, "Longitude", 55.27, "Speed", 40.0);
        insert(cr, DatabaseAdapter.EVENT_UPDATES_URI, "VehicleRouteDetailId", stop, "EventDate", "05/01/2026 08:00",
                "EventType", "CHECKIN", "Latitude", 25.2, "Longitude", 55.27);
        insert(cr, DatabaseAdapter.PAYMENTS_URI, "VehicleRouteDetailId", stop, "IsCollected", "y", "CheaqueNumber", "CH-1",
                "BankName", "Emirates Bank", "CollectedAmount", 1234567.99, "CreatedBy", user);
        insert(cr, DatabaseAdapter.LOCATION_TRACKER_URI, "TrackerType", "GPS", "TrackerId", asset, "Latitude", 25.2,
                "Longitude", 55.27, "Speed", 40.0);
        insert(cr, DatabaseAdapter.QC_URI, "VehicleDetailId", vehicle, "QCBy", user);
        insert(cr, DatabaseAdapter.ORDER_DELIVERY_RATES_URI, "WaybillNo", waybillNo, "DeliveryRate", 4.5);
        return cr;
    }

    /**
     * Pairs alternate column name and value. A value that is not a Double is cast to String, so an
     * Integer would throw ClassCastException, and an odd-length array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void insert(ContentResolver cr, Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Double) {
                values.put((String) pairs[i], (Double) value);
            } else {
                values.put((String) pairs[i], (String) value);
            }
        }
        // Every inserted row is marked pending, which is what the uploads pick up and the
        // Status='0' counts look for.
        values.put("Status", "0");
        cr.insert(uri, values);
    }

    /** Waits for the lines in the server's log since pendingRows (the server logs a request once it has answered it). */
    private void assertLogged(String... lines) throws Exception {
        try {
            // The method reference's receiver is evaluated each time the lambda runs, so every
            // poll searches a fresh copy of the log.
            waitUntil(() -> Arrays.stream(lines).allMatch(serverLog().substring(logStart)::contains));
        } catch (AssertionError e) {
            // Replaces waitUntil's error with the expected lines and everything logged since
            // logStart, to show what did arrive.
            throw new AssertionError(Arrays.toString(lines) + " not in\n" + serverLog().substring(logStart));
        }
    }

    private static int count(ContentResolver cr, Uri uri, String selection) {
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private static String status(ContentResolver cr, Uri uri, String selection) {
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            // The Status of the first matching row as text, or null when no row matches.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("Status")) : null;
        }
    }
}

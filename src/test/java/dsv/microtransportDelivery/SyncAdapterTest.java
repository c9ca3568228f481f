/*
 * Calls SyncAdapter.onPerformSync directly with a provider client, then checks what reaches the
 * server's log and what is left in the provider. The upload test gets a real token from
 * LoginService, stores two delivered orders (one with an image, one without), a location and a
 * pending check in, runs the sync under a non-UTC default zone and expects every pending row gone.
 * The network-error test shows that pending rows survive a failed upload. The last test checks
 * that MainActivity requests the sync with the signed-in credentials as extras.
 */
package dsv.microtransportDelivery;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.LoginService;
import dsv.microtransportDelivery.data.SyncAdapter;
import dsv.microtransportDelivery.viewer.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The sync adapter's upload, and the main screen's request for it. */
public class SyncAdapterTest extends AppTest {

    @Test
    public void syncUploadsTheDeliveryLocationsAndEventsWithTheLoginToken() throws Exception {
        // The token comes from the server, which checks it on each upload.
        String token = login();

        ContentResolver cr = app.getContentResolver();
        // The query starts the orders fetch; the wait below is for the two waybills to arrive
        // before they are marked delivered.
        cr.query(DatabaseAdapter.ORDERS_URI, null, "1=1", null, null);
        waitUntil(() -> count(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo IN ('WB1001','WB1002')") == 2);
        ContentValues upload = new ContentValues();
        upload.put("WaybillNo", "WB1001");
        // The blob is counted as one image in the upload, as the log line for WB1001 shows.
        upload.put("UploadBlob", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        upload.put("CaptureType", "SIGN");
        upload.put("DeliveryStatusId", "DS-2");
        cr.insert(DatabaseAdapter.ORDER_UPLOADS_URI, upload);
        ContentValues delivered = new ContentValues();
        delivered.put("Status", "0");
        delivered.put("UserId", "driver1");
        delivered.put("DeliveredDate", "05/01/2026 09:30");
        cr.update(DatabaseAdapter.ORDERS_URI, delivered, "WaybillNo='WB1001'", null);
        ContentValues rejected = new ContentValues();   // a rejection: no image
        rejected.put("WaybillNo", "WB1002");
        rejected.put("DeliveryStatusId", "DS-3");
        cr.insert(DatabaseAdapter.ORDER_UPLOADS_URI, rejected);
        // The same delivered values mark WB1002, whose upload row has no blob, so it goes up with
        // 0 images.
        cr.update(DatabaseAdapter.ORDERS_URI, delivered, "WaybillNo='WB1002'", null);
        ContentValues location = new ContentValues();
        location.put("VehicleDetailId", "VD-100");
        location.put("Latitude", 25.2);
        location.put("Longitude", 55.27);
        location.put("Speed", 40.0);
        location.put("Status", "0");
        location.put("ReportDate", "2026-01-05 08:15:00"); // UTC, as SQLite's CURRENT_TIMESTAMP
        cr.insert(DatabaseAdapter.LOCATION_UPDATES_URI, location);
        pendingCheckIn("VRD-102", "05/01/2026 08:00");

        TimeZone zone = TimeZone.getDefault();
        // Dubai is UTC+4: a report date converted to local time would be logged as 12:15, but the
        // log must read 08:15, the stored value as it is.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai")); // a device that is not on UTC
        try {
            sync(token);
        } finally {
            // The default zone is restored even if the sync throws, so other tests keep their own
            // zone.
            TimeZone.setDefault(zone);
        }

        // The sync uploads orders through DeliverOrderV2, with the image count and delivery status
        // of each.
        assertLogged("POST sync.example /webapi/microtransportwcf.svc/DeliverOrderV2 -> 200 delivered WB1001 (1 images, status DS-2)",
                "POST sync.example /webapi/microtransportwcf.svc/DeliverOrderV2 -> 200 delivered WB1002 (0 images, status DS-3)",
                "POST sync.example /webapi/microtransportwcf.svc/LocationUpdate -> 200 received 1 locations at 05/01/2026 08:15",
                "POST sync.example /webapi/microtransportwcf.svc/EventUpdate -> 200 CHECKIN VRD-102 at 05/01/2026 08:00");
        // WB1001 has left the orders table once its delivery was uploaded.
        assertEquals(0, count(cr, DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1001'"));
        // An empty selection counts every row, so every upload table is empty after a successful
        // sync.
        assertEquals(0, count(cr, DatabaseAdapter.ORDER_UPLOADS_URI, ""));
        assertEquals(0, count(cr, DatabaseAdapter.LOCATION_UPDATES_URI, ""));
        assertEquals(0, count(cr, DatabaseAdapter.EVENT_UPDATES_URI, ""));
    }

    @Test
    public void aNetworkErrorLeavesTheLocationsAndEventsPending() throws Exception {
        ContentResolver cr = app.getContentResolver();
        ContentValues location = new ContentValues();
        location.put("VehicleDetailId", "VD-100");
        location.put("Status", "0");
        cr.insert(DatabaseAdapter.LOCATION_UPDATES_URI, location);
        pendingCheckIn("VRD-102", "05/01/2026 08:00");
        // With the server stopped, every upload fails on the network.
        stopServer();

        sync("token");
        // The failed location upload leaves the row pending, with Status still '0'.
        assertEquals(1, count(cr, DatabaseAdapter.LOCATION_UPDATES_URI, "Status='0'"));
        cr.delete(DatabaseAdapter.LOCATION_UPDATES_URI, null, null);   // so that the next sync reaches the events
        sync("token");
        // The event's upload fails in turn, and its row stays pending too.
        assertEquals(1, count(cr, DatabaseAdapter.EVENT_UPDATES_URI, "Status='0'"));
    }

    /**
     * The extras carry the token and the credentials under TOKEN, USER and PASS, the keys
     * MainActivity's sync request is checked for below; the client is closed by the try block.
     */
    private void sync(String token) {
        Bundle extras = new Bundle();
        extras.putString("TOKEN", token);
        extras.putString("USER", "driver1");
        extras.putString("PASS", "pass1");
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(Global.AUTHORITY)) {
            new SyncAdapter(app, true).onPerformSync(new Account("MT_SYNC", "com.dsv.microTransportDelivery"), extras,
                    Global.AUTHORITY, client, new SyncResult());
        }
    }

    @Test
    public void mainScreenRequestsTheSyncWithTheSignedInCredentials() throws Exception {
        startWorkManager();
        signedIn("driver1", "pass1", "A-100", "P-100");
        String token = login();

        // setup alone makes MainActivity request the sync.
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(Global.syncAccount, Global.AUTHORITY);
        // Exactly one sync request was made for Global.syncAccount and the authority.
        assertEquals(1, status.syncRequests);
        // The request carries the token LoginService obtained and the signed-in user and password.
        assertEquals(token, status.syncExtras.getString("TOKEN"));
        assertEquals("driver1", status.syncExtras.getString("USER"));
        assertEquals("pass1", status.syncExtras.getString("PASS"));
    }

    /** Signs driver1 in through LoginService "login" and gives the token the server issued. */
    private String login() {
        // The receiver's handler is bound to the main looper, so replies from the service are
        // handled on the test's main thread.
        Intent login = new Intent(app, LoginService.class).putExtra("command", "login").putExtra("userid", "driver1")
                .putExtra("password", "pass1").putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())));
        // handleIntent runs the service's work right away on the test thread, so Global.Token is
        // set when it returns.
        Robolectric.buildIntentService(LoginService.class, login).create().handleIntent();
        assertFalse(Global.Token.isEmpty());
        return Global.Token;
    }

    /** Waits for the lines in the server's log (the server logs a request once it has answered it). */
    private static void assertLogged(String... lines) throws Exception {
        // waitUntil fails with an AssertionError when the lines don't all appear; it is replaced
        // by one listing the expected lines and the whole log.
        try {
            waitUntil(() -> Arrays.stream(lines).allMatch(serverLog()::contains));
        } catch (AssertionError e) {
            throw new AssertionError(Arrays.toString(lines) + " not in\n" + serverLog());
        }
    }

    /**
     * Counts the rows matching selection; an empty selection counts them all.
     */
    private static int count(ContentResolver cr, Uri uri, String selection) {
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}

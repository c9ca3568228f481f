/*
 * Drives the delivery capture screen of MainActivity from start to end. driver1 opens a stop's
 * order, marks it delivered in full, and finishes either with a signature drawn on the pad or with
 * camera scans, choosing among them in GalleryActivity. Done writes an ORDER_UPLOADS row with the
 * image and the captured fields, updates the order's status columns and removes the stored image
 * file. Background tasks are held until these local effects are checked, then released so the
 * upload shows in the server log. The last test checks that Done stops without a picture, and
 * stops when a required operator cannot be chosen.
 */
package dsv.microtransportDelivery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.GalleryActivity;
import dsv.microtransportDelivery.viewer.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static dsv.microtransportDelivery.OrderTest.ETA_101;
import static dsv.microtransportDelivery.OrderTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Capture by signature or scan, picking among scans in the gallery; Done's refusals. */
public class CaptureTest extends AppTest {
    /**
     * Set by capture. The camera and gallery intents start from this activity, so their results
     * are delivered back through it.
     */
    private MainActivity activity;

    @Test
    public void signatureIsStoredWithTheFieldsAndTheOrderDeliveredThenUploaded() throws Exception {
        View screen = capture("VRD-101", ETA_101, "WB1001", R.id.btnSign, false);
        OrderTest.pick(screen.findViewById(R.id.sOperator), "Crane operator Lina");
        ((EditText) screen.findViewById(R.id.edReceivedBy)).setText("Omar Haddad");
        ((EditText) screen.findViewById(R.id.edMobileNo)).setText("0501234567");
        ((EditText) screen.findViewById(R.id.edCaptureRemarks)).setText("Left at reception");
        View pad = screen.findViewById(R.id.signPad);
        // A down, a move and an up draw one stroke on the pad, giving it a signature to store.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60);
        touch(pad, MotionEvent.ACTION_UP, 150, 20);

        // The number of JPEG files before Done; after Done the count must be the same, with the
        // signature's file gone.
        int images = images().length;
        // Held so the stored row and order can be checked before the upload runs.
        List<Runnable> held = OrderTest.holdBackgroundTasks();
        screen.findViewById(R.id.btnCaptureDone).performClick();
        idle();
        List<ContentValues> uploads = rows(DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB1001'");
        assertEquals(1, uploads.size());
        ContentValues row = uploads.get(0);
        assertTrue(row.getAsByteArray("UploadBlob").length > 0);
        assertEquals("SIGN", row.getAsString("CaptureType"));
        assertEquals("y", row.getAsString("IsSignatureImage"));
        // OP-2 is the id stored for the operator name picked above.
        assertEquals("OP-2", row.getAsString("OperatorId"));
        assertEquals("Omar Haddad", row.getAsString("ReceivedBy"));
        assertEquals("0501234567", row.getAsString("MobileNo"));
        assertEquals("Left at reception", row.getAsString("Remarks"));
        assertEquals("DS-1", row.getAsString("DeliveryStatusId"));
        assertEquals(25.2048, row.getAsDouble("DeliveryLatitude"), 1e-9);
        assertDelivered("WB1001");
        assertEquals("the signature's image file is deleted", images, images().length);

        OrderTest.release(held);
        // Once released, the upload reaches the server; the log line confirms one image and status
        // DS-1.
        waitUntil(() -> serverLog().contains("DeliverOrderV3 -> 200 delivered WB1001 (1 images, status DS-1)"));
    }

    @Test
    public void ofTwoScansOnlyTheOnePickedInTheGalleryIsStored() throws Exception {
        View screen = capture("VRD-102", "1767604200000", "WB1003", R.id.btnScan, false);
        Uri first = takePicture(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the second picture a little later
        Uri second = takePicture(screen);
        // Both pictures are counted before Done.
        assertEquals("Images taken: 2", ((TextView) screen.findViewById(R.id.tvImagesCount)).getText().toString());

        screen.findViewById(R.id.btnCaptureDone).performClick();
        // With two scans, Done opens GalleryActivity for a result instead of storing at once.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        // The grid fills its thumbnails in the background, so the test waits until both are laid
        // out.
        waitUntil(() -> grid.getChildCount() == 2);
        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick(); // the thumbnail shows its picture
        Intent view = shadowOf(gallery).getNextStartedActivity();
        // The thumbnail opens the second picture's own URI for viewing.
        assertEquals(second, view.getData());
        assertEquals("image/*", view.getType());
        checkBoxOf(grid.getChildAt(0)).performClick(); // leaves only the second picked
        gallery.findViewById(R.id.btnFinish).performClick();

        List<Runnable> held = OrderTest.holdBackgroundTasks();
        // The gallery's result is handed back to the capture screen, which then stores only the
        // picked scan.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        idle();
        List<ContentValues> uploads = rows(DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB1003'");
        assertEquals(1, uploads.size());
        assertEquals("SCAN", uploads.get(0).getAsString("CaptureType"));
        // Scans carry no signature flag, unlike the "y" a signature gets.
        assertNull(uploads.get(0).getAsString("IsSignatureImage"));
        assertDelivered("WB1003");
        // Only the stored scan's file is removed; the unpicked one stays.
        assertTrue("the unpicked scan is kept", exists(first));
        assertFalse("the stored scan's file is deleted", exists(second));

        OrderTest.release(held);
        waitUntil(() -> serverLog().contains("DeliverOrderV3 -> 200 delivered WB1003 (1 images, status DS-1)"));
    }

    @Test
    public void doneIsRefusedWithoutAPictureAndWithoutTheRequiredOperator() throws Exception {
        View screen = capture("VRD-101", ETA_101, "WB1002", R.id.btnScan, true); // WB1002 needs an operator
        screen.findViewById(R.id.btnCaptureDone).performClick();
        // The picture is checked before the operator.
        assertEquals("Please take a picture first", ShadowToast.getTextOfLatestToast());

        takePicture(screen);
        screen.findViewById(R.id.btnCaptureDone).performClick();
        idle();
        // With the operators deleted, none can be chosen, so the required operator blocks Done.
        assertEquals("Please select the operator", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(DatabaseAdapter.ORDER_UPLOADS_URI, "WaybillNo='WB1002'").isEmpty());
        // Nothing was stored, and Status is still "1" rather than the "0" a delivered order gets.
        assertEquals("1", rows(DatabaseAdapter.ORDERS_URI, "WaybillNo='WB1002'").get(0).getAsString("Status"));
    }

    /**
     * driver1 opens the order of the stop, picks "Delivered in full" and clicks Sign or Scan; with
     * noOperators, as when the server lists none for the driver. Returns the capture screen.
     */
    private View capture(String stop, String eta, String waybill, int button, boolean noOperators) throws Exception {
        activity = OrderTest.ordersOfStop(stop, eta);
        if (noOperators) {
            // Removes the locally stored operators, so the operator list is empty.
            app.getContentResolver().delete(DatabaseAdapter.OPERATORS_URI, null, null);
        }
        View detail = OrderTest.openOrder(activity, waybill).getView();
        OrderTest.pick(detail.findViewById(R.id.sDeliveryStatus), "Delivered in full");
        detail.findViewById(button).performClick();
        // The capture screen replaces the detail through a fragment transaction. Running pending
        // transactions makes its view available at once.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** Take Picture, and the camera app writes a small JPEG where it was asked to and answers OK. */
    private Uri takePicture(View screen) throws Exception {
        screen.findViewById(R.id.btnTakePicture).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app chooses where the camera writes through EXTRA_OUTPUT; the test writes a 32x24
        // JPEG there.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // An empty OK intent is enough, since the picture is already at the requested URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        return output;
    }

    private boolean exists(Uri uri) throws Exception {
        // Opening succeeds only while the file exists. Once it has been deleted, the resolver
        // throws FileNotFoundException.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private static String[] images() {
        // list returns null when the folder does not exist yet, and that counts as no images.
        String[] names = new java.io.File(com.scanlibrary.ScanConstants.IMAGE_PATH).list((dir, name) -> name.endsWith(".jpg"));
        return names == null ? new String[0] : names;
    }

    private static void assertDelivered(String waybill) {
        ContentValues order = rows(DatabaseAdapter.ORDERS_URI, "WaybillNo='" + waybill + "'").get(0);
        assertEquals("0", order.getAsString("Status"));
        // OrderStatus 3, Status "0" and a non-empty DeliveredDate together mark a delivered order.
        assertEquals(Integer.valueOf(3), order.getAsInteger("OrderStatus"));
        assertFalse(order.getAsString("DeliveredDate").isEmpty());
    }

    private static void touch(View view, int action, float x, float y) {
        // Both times are 0; the pad receives only the action and the coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static CheckBox checkBoxOf(View item) {
        ViewGroup group = (ViewGroup) item;
        // Only the item's direct children are searched.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) group.getChildAt(i);
            }
        }
        throw new AssertionError("no check box");
    }
}

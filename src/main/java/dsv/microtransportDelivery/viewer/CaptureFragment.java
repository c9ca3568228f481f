/*
 * Screen for recording proof of delivery for one waybill, either by taking photos (SCAN) or by a
 * signature on the pad (SIGN). Arguments choose the mode and carry the waybill's status ids.
 * onDone checks the required input, then either turns a signature into a JPEG or lets the user
 * pick among several photos in GalleryActivity. complete gathers the form fields and the last
 * known location into a bundle for the host activity's OnCaputeCompleted callback. mUris collects
 * taken photos across camera round trips and is replaced by clearFragment.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.scanlibrary.ScanConstants;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.DatabaseAdapter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class CaptureFragment extends Fragment {

    public static final byte SCAN = 1;
    public static final byte SIGN = 2;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_IMAGES = 2;

    private OnCaputeCompleted mListener;
    private String mWaybillNo, mOperatorRequired, mDeliveryStatusId, mRejectReasonTypeId;
    private byte mActionId;
    /**
     * Content URIs of the photos taken so far, in the order taken; GalleryActivity selections are
     * matched to this list by index.
     */
    private ArrayList<Uri> mUris = new ArrayList<>();
    /**
     * Where the camera is told to write the current photo; it is added to mUris only when the
     * camera returns RESULT_OK.
     */
    private Uri mImageUri;

    private TextView tvWaybillNo;
    private TextView tvImagesCount;
    private Spinner sOperator;
    private Spinner sCommodityAcceptance;
    private EditText edReceivedBy;
    private EditText edMobileNo;
    private EditText edRemarks;
    private View llScan;
    private View llSign;
    private SignatureView mSignPad;

    public interface OnCaputeCompleted {
        void onCaputeCompleted(ArrayList<Uri> uris, Bundle bundle, String captureType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.capture_fragment_view, container, false);
        tvWaybillNo = (TextView) view.findViewById(R.id.tvCaptureWaybillNo);
        tvImagesCount = (TextView) view.findViewById(R.id.tvImagesCount);
        sOperator = (Spinner) view.findViewById(R.id.sOperator);
        sCommodityAcceptance = (Spinner) view.findViewById(R.id.sCommodityAcceptance);
        edReceivedBy = (EditText) view.findViewById(R.id.edReceivedBy);
        edMobileNo = (EditText) view.findViewById(R.id.edMobileNo);
        edRemarks = (EditText) view.findViewById(R.id.edCaptureRemarks);
        llScan = view.findViewById(R.id.llScan);
        llSign = view.findViewById(R.id.llSign);
        mSignPad = (SignatureView) view.findViewById(R.id.signPad);

        sOperator.setAdapter(namesAdapter(DatabaseAdapter.OPERATORS_URI));
        sCommodityAcceptance.setAdapter(namesAdapter(DatabaseAdapter.COMMODITY_ACCEPTANCE_URI));

        view.findViewById(R.id.btnTakePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageUri = newImageUri();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        });
        view.findViewById(R.id.btnCaptureDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });

        // Arguments are applied after the views are found, because setValues writes into those
        // views.
        if (getArguments() != null)
            setValues(getArguments());
        return view;
    }

    private SimpleCursorAdapter namesAdapter(Uri uri) {
        // The "1=1" selection returns every row. SimpleCursorAdapter needs an _id column, and each
        // row needs a Name column for the label.
        Cursor crs = getActivity().getContentResolver().query(uri, null, "1=1", null, null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                crs, new String[]{"Name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Call only after onCreateView, since this sets text and visibility on the views. An ActionId
     * other than SCAN or SIGN hides both panels.
     */
    public void setValues(Bundle args) {
        mWaybillNo = args.getString("WaybillNo");
        mOperatorRequired = args.getString("OperatorRequired");
        mActionId = args.getByte("ActionId");
        mDeliveryStatusId = args.getString("DeliveryStatusId");
        mRejectReasonTypeId = args.getString("RejectReasonTypeId");

        tvWaybillNo.setText(mWaybillNo);
        llScan.setVisibility(mActionId == SCAN ? View.VISIBLE : View.GONE);
        llSign.setVisibility(mActionId == SIGN ? View.VISIBLE : View.GONE);
    }

    public void clearFragment() {
        sOperator.setSelection(0);
        sCommodityAcceptance.setSelection(0);
        edReceivedBy.setText("");
        edMobileNo.setText("");
        edRemarks.setText("");
        mSignPad.clear();
        // A new list is created instead of clearing the old one, so a list already handed to the
        // listener is left unchanged.
        mUris = new ArrayList<>();
        tvImagesCount.setText("");
    }

    private Uri newImageUri() {
        File folder = new File(ScanConstants.IMAGE_PATH);
        folder.mkdirs();
        // The file is named after the current time in milliseconds, with a .jpg extension.
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        // FileProvider throws IllegalArgumentException if this authority is not declared or if the
        // folder lies outside its configured paths.
        return FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".data.FileProvider", file);
    }

    private void onDone() {
        // SIGN needs at least one drawn stroke on the pad; any other mode needs at least one
        // photo.
        if (mActionId == SIGN ? !mSignPad.mSigned : mUris.isEmpty()) {
            Toast.makeText(getActivity(), mActionId == SIGN ? "Please sign first" : "Please take a picture first",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The operator check applies only when OperatorRequired is the text "true" in any letter
        // case. A spinner with no rows gives "" and fails the check.
        if ("true".equalsIgnoreCase(mOperatorRequired) && selectedId(sOperator, "HRAssetId").equals("")) {
            Toast.makeText(getActivity(), "Please select the operator", Toast.LENGTH_LONG).show();
            return;
        }

        if (mActionId == SIGN) {
            Uri uri = newImageUri();
            // The signature bitmap is written as a JPEG at quality 90 into a new file. On a write
            // error the user sees the message and nothing is reported to the listener.
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                mSignPad.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            complete(uris, "SIGN");
        } else if (mUris.size() > 1) {
            ArrayList<String> selected = new ArrayList<>();
            for (int i = 0; i < mUris.size(); i++)
                selected.add("y");
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.putParcelableArrayListExtra("SIGNURIS", mUris);
            intent.putStringArrayListExtra("SELECTEDSIGNIMAGES", selected);
            startActivityForResult(intent, REQUEST_SELECT_IMAGES);
        } else {
            complete(mUris, "SCAN");
        }
    }

    private String selectedId(Spinner spinner, String column) {
        Cursor crs = (Cursor) spinner.getSelectedItem();
        // An empty spinner has no selected item, which yields "".
        return crs == null ? "" : crs.getString(crs.getColumnIndex(column));
    }

    private void complete(final ArrayList<Uri> uris, final String captureType) {
        final Bundle bundle = new Bundle();
        bundle.putString("OperatorId", selectedId(sOperator, "HRAssetId"));
        bundle.putString("DeliveryStatusId", mDeliveryStatusId);
        bundle.putString("RejectReasonTypeId", mRejectReasonTypeId);
        bundle.putString("ReceivedBy", edReceivedBy.getText().toString());
        bundle.putString("MobileNo", edMobileNo.getText().toString());
        bundle.putString("Remarks", edRemarks.getText().toString());
        bundle.putString("TestMethodTypeId", selectedId(sCommodityAcceptance, "TypeId"));

        // The result reaches the listener only when a last location is known; with a null location
        // the bundle is dropped and onCaputeCompleted is never called.
        LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            bundle.putDouble("DeliveryLatitude", location.getLatitude());
                            bundle.putDouble("DeliveryLongitude", location.getLongitude());
                            mListener.onCaputeCompleted(uris, bundle, captureType);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or gallery leaves the state unchanged, so the photo URI from a
        // cancelled capture is not counted.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            mUris.add(mImageUri);
            tvImagesCount.setText("Images taken: " + mUris.size());
        } else if (requestCode == REQUEST_SELECT_IMAGES) {
            ArrayList<String> selected = data.getStringArrayListExtra("SELECTEDSIGNIMAGES");
            ArrayList<Uri> uris = new ArrayList<>();
            // selected holds one flag per entry of mUris, at the same index. For example, flags y,
            // n, y over three photos send the first and third; any value other than "y" skips its
            // photo.
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i).equals("y"))
                    uris.add(mUris.get(i));
            }
            if (uris.isEmpty())
                Toast.makeText(getActivity(), "Please select at least one picture", Toast.LENGTH_LONG).show();
            else
                complete(uris, "SCAN");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls the Context overload, and that overload runs the
        // listener check itself. This version check keeps the check from running twice on those
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        // The host activity must implement OnCaputeCompleted, so attaching fails at once rather
        // than later when a capture completes.
        if (!(context instanceof OnCaputeCompleted)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnCaputeCompleted");
        }
        mListener = (OnCaputeCompleted) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // The pad the receiver signs on: draws the finger's path
    public static class SignatureView extends View {
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set only by a move, so a single tap without dragging does not count as a signature.
         */
        boolean mSigned;

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            // Stroke width is 5 dp converted to pixels by screen density, for example 15 px at
            // density 3.
            mPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Lifts and other actions add nothing to the path but still trigger a redraw;
            // returning true keeps the rest of the gesture coming to this view.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the gesture while the user signs.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPath.lineTo(event.getX(), event.getY());
                    mSigned = true;
                    break;
            }
            invalidate();
            return true;
        }

        /**
         * Used by clearFragment to empty the pad and reset the signed flag.
         */
        void clear() {
            mPath.reset();
            mSigned = false;
            invalidate();
        }

        Bitmap getBitmap() {
            // Paints the strokes over white at the view's current size, so the pad must already be
            // laid out. The white fill gives the JPEG an opaque background.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(mPath, mPaint);
            return bitmap;
        }
    }
}

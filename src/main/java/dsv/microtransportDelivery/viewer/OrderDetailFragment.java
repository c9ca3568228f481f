/*
 * Shows one delivery order's details from a content provider. It lets the driver pick a delivery
 * status and, where the status calls for one, a reject reason, then hands sign, scan or complete
 * requests to the hosting activity. newInstance packs the order arguments, onCreate reads them
 * back, and onCreateView binds the buttons and spinners before setTexts fills the order fields and
 * resets the status choice. The status listener writes the chosen row's TypeId and ParentId into
 * two edit texts that refreshReasons and the button handlers read later, so selection state
 * travels through those fields. The host must implement both listener interfaces or attaching
 * throws, and onDetach drops them again.
 */
package dsv.microtransportDelivery.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.location.LocationService;

public class OrderDetailFragment extends Fragment  {
    /**
     * Bundle keys shared by newInstance and onCreate; a key changed in one place but not the other
     * leaves the field at its default.
     */
    private static final String ARG_ORDER_ID = "Order_Id";
    private static final String ARG_WAYBILL_NO = "WaybillNo";
    private static final String ARG_ORDER_STATUS = "orderStatus";
    private ProgressDialog pd;

    /**
     * Holds the instance most recently built by newInstance; each call replaces it.
     */
    static OrderDetailFragment mfragment;
    /**
     * setTexts treats -1 as "no order" and skips loading; when no arguments were set the field
     * stays at the long default of 0 instead.
     */
    public long mOrder_Id;
    public int mOrderStatus = -1;
    private String mEventType="";
    /**
     * Filled from the order row in setTexts and later passed to onOrderEvent together with the
     * location.
     */
    private String mVehicleRouteDetailId="";

    public String mWaybillNo = "";
    View mView;
    private OnFragmentInteractionListener mListener;
    private OnOrderEventListener mOrderEventListener;


    private Button mBtnSign;
    private Button mBtnScan;
    private Button mBtnFinish;
    private EditText edDeliveryStatusId;
    private EditText edDeliveryStatusTypeId;
    private EditText edRemarks;
    private Spinner sDeliveryStatus;
    private Spinner sRejectReason;
    private TextView tvReason;
    LinearLayout llDeliverButtons;
    /**
     * Type code for the completion request, sent in the same byte slot as CaptureFragment.SIGN and
     * CaptureFragment.SCAN so the host can tell the three requests apart.
     */
    public static final byte COMPLETE = 3;


    public OrderDetailFragment() {
    }


    /**
     * Puts the values into the argument Bundle rather than into fields, because the framework
     * keeps arguments when it recreates the fragment, while plain fields would be lost.
     */
    public static OrderDetailFragment newInstance(long orderId, String waybillNo, int orderStatus) {
        mfragment = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER_ID, orderId);
        args.putString(ARG_WAYBILL_NO, waybillNo);
        args.putInt(ARG_ORDER_STATUS, orderStatus);
        mfragment.setArguments(args);
        return mfragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built through the empty constructor; the
        // fields then keep their defaults (0, "" and -1).
        if (getArguments() != null) {
            mOrder_Id = getArguments().getLong(ARG_ORDER_ID);
            mWaybillNo = getArguments().getString(ARG_WAYBILL_NO);
            mOrderStatus = getArguments().getInt(ARG_ORDER_STATUS);

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.orderdetails_fragment, container, false);
        mBtnSign = ((Button) mView.findViewById(R.id.btnSign));
        mBtnSign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                String rejectReasonTypeId = "";
                // With a SimpleCursorAdapter the selected item is the adapter's cursor moved to
                // the chosen row; it is null when the spinner has no adapter yet, and the reason
                // then stays "".
                Cursor crsReject = (Cursor) sRejectReason.getSelectedItem();
                if (crsReject != null)
                    rejectReasonTypeId = crsReject.getString(crsReject.getColumnIndex("TypeId"));


                // Reads the status id that the status spinner's listener copied into this edit
                // text, not the spinner itself.
                extras.putString("DeliveryStatusId", edDeliveryStatusId.getText().toString());
                extras.putString("RejectReasonTypeId", rejectReasonTypeId);

                // mListener is set only between attach and detach, so this click relies on the
                // fragment being attached.
                mListener.onFragmentInteraction(CaptureFragment.SIGN, extras);


            }
        });
        mBtnScan = ((Button) mView.findViewById(R.id.btnScan));
        mBtnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle extras = new Bundle();
                String rejectReasonTypeId = "";
                Cursor crsReject = (Cursor) sRejectReason.getSelectedItem();
                if (crsReject != null)
                    rejectReasonTypeId = crsReject.getString(crsReject.getColumnIndex("TypeId"));

                extras.putString("DeliveryStatusId", edDeliveryStatusId.getText().toString());
                extras.putString("RejectReasonTypeId", rejectReasonTypeId);
                // Sends the same two keys as the sign button, so the host receives one Bundle
                // shape for both capture types.
                mListener.onFragmentInteraction(CaptureFragment.SCAN, extras);

            }
        });
        llDeliverButtons = (LinearLayout) mView.findViewById(R.id.llDeliverButtons);
        mBtnFinish = ((Button) mView.findViewById(R.id.btnSaveSign));
        mBtnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String rejectReasonTypeId = "";
                // A reason is required only while the reason spinner is visible, which
                // refreshReasons allows only when more than one reason row came back; a row with a
                // blank TypeId means nothing was chosen, so completion stops here without a
                // callback.
                if(sRejectReason.getVisibility()==View.VISIBLE) {
                    Cursor crsReject = (Cursor) sRejectReason.getSelectedItem();
                    rejectReasonTypeId = crsReject.getString(crsReject.getColumnIndex("TypeId"));
                    if (rejectReasonTypeId.equals(""))
                        return;
                }
                // Copied into a final local so the anonymous success listener below can capture
                // it.
                final String reason = rejectReasonTypeId;

                FusedLocationProviderClient mLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
                // getLastLocation returns the provider's cached fix, not a fresh one, and the
                // result arrives later on the listener; nothing is sent until then.
                mLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {

                                    Bundle args = new Bundle();
                                    args.putString("DeliveryStatusId", edDeliveryStatusId.getText().toString());
                                    args.putString("RejectReasonTypeId", reason);
                                    args.putString("Remarks", edRemarks.getText().toString());


                                    // The boxed values are auto-unboxed when passed to putDouble.
                                    Double latitude = location.getLatitude();
                                    Double longitude = location.getLongitude();

                                    args.putDouble("DeliveryLatitude", latitude);
                                    args.putDouble("DeliveryLongitude", longitude);


                                    // The Bundle carries DeliveryStatusId, RejectReasonTypeId,
                                    // Remarks, DeliveryLatitude and DeliveryLongitude.
                                    mListener.onFragmentInteraction(COMPLETE, args);

                                } else {
                                    // With no cached fix nothing reaches the host; the driver has
                                    // to press the button again.
                                    Toast.makeText(getActivity(), "Unable to get current Location,make sure your location service is active", Toast.LENGTH_LONG).show();
                                }
                            }
                        });


            }
        });

        sDeliveryStatus = (Spinner) mView.findViewById(R.id.sDeliveryStatus);
        edDeliveryStatusId = (EditText) mView.findViewById(R.id.edDeliveryStatusId);
        edDeliveryStatusTypeId = (EditText) mView.findViewById(R.id.edDeliveryStatusTypeId);
        edRemarks = (EditText) mView.findViewById(R.id.edRemarks);
        sRejectReason = (Spinner) mView.findViewById(R.id.sRejectReason);
        tvReason=(TextView)mView.findViewById(R.id.tvRejectReason);


        Uri uri = DatabaseAdapter.DELIVERY_STATUSES_URI;
        // The selection "1=1" matches every row, so all delivery statuses are listed; the cursor
        // belongs to the adapter from here on, and SimpleCursorAdapter needs the result to include
        // an "_id" column.
        Cursor crs = getActivity().getContentResolver().query(uri, null, "1=1", null, null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                crs, new String[]{"Name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Apply the adapter to the spinner
        sDeliveryStatus.setAdapter(adapter);
        // Besides user picks, this also fires when the spinner first lays out its initial row, so
        // the buttons and edit texts get set without any touch.
        sDeliveryStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor crs = (Cursor) sDeliveryStatus.getSelectedItem();
                // TypeId identifies the status itself and ParentId its group; the group value
                // "DELIVERED" selects the delivered path.
                String DeliveryStatusId = crs.getString(crs.getColumnIndex("TypeId"));
                String DeliveryStatusTypeId = crs.getString(crs.getColumnIndex("ParentId"));
                // Example: a row whose ParentId is "DELIVERED" turns scan and sign on and finish
                // off, so a delivery is captured, not completed here; a non-delivered row with a
                // blank TypeId disables all three, and any other row enables all three.
                if (DeliveryStatusTypeId.equals("DELIVERED")) {
                    mBtnScan.setEnabled(true);
                    mBtnSign.setEnabled(true);
                    mBtnFinish.setEnabled(false);
                    edRemarks.setVisibility(View.INVISIBLE);
                    sRejectReason.setVisibility(View.INVISIBLE);

                } else {
                    if (DeliveryStatusId.equals("")) {
                        mBtnFinish.setEnabled(false);
                        mBtnScan.setEnabled(false);
                        mBtnSign.setEnabled(false);
                    } else {
                        mBtnFinish.setEnabled(true);
                        mBtnScan.setEnabled(true);
                        mBtnSign.setEnabled(true);
                    }

                }
                // Order matters: refreshReasons reads edDeliveryStatusTypeId to decide what to
                // show, so that field must hold the new ParentId before the call below.
                edDeliveryStatusTypeId.setText(DeliveryStatusTypeId);
                edDeliveryStatusId.setText(DeliveryStatusId);
                // The status's TypeId becomes the ParentId filter for the reject reasons.
                refreshReasons(DeliveryStatusId);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // This listener and the status listener set the same three buttons, so whichever fires
        // last decides their state; position 0 disables them and any later row enables them.
        sRejectReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {

                    mBtnFinish.setEnabled(false);
                    mBtnScan.setEnabled(false);
                    mBtnSign.setEnabled(false);

                } else {

                    mBtnFinish.setEnabled(true);
                    mBtnScan.setEnabled(true);
                    mBtnSign.setEnabled(true);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Runs after every view and listener above is bound, because setTexts writes to those
        // views and resets the status spinner.
        setTexts();

        return mView;
    }


    /**
     * Whether the reason widgets show at all is decided from edDeliveryStatusTypeId, and parentId
     * only filters the query; for "DELIVERED" or an empty type the label, spinner and remarks are
     * hidden and the current reason adapter is left in place.
     */
    private void refreshReasons(String parentId) {
        if (edDeliveryStatusTypeId.getText().toString().equalsIgnoreCase("DELIVERED") || edDeliveryStatusTypeId.getText().toString().equalsIgnoreCase("")) {
            tvReason.setVisibility(View.INVISIBLE);
            sRejectReason.setVisibility(View.INVISIBLE);
            edRemarks.setVisibility(View.INVISIBLE);
            return;
        }
        tvReason.setVisibility(View.VISIBLE);
        Uri uri = DatabaseAdapter.REJECT_REASONS_URI;
        Cursor crs;
        // Rows with a blank TypeId match for every status, so the list always includes the
        // placeholder row as well as the reasons whose ParentId equals the given status id.
        crs = getActivity().getContentResolver().query(uri, null, "TypeId=''" + " OR ParentId='" + parentId + "'", null, null);


        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                crs, new String[]{"Name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Example: a status with no reasons of its own returns just the placeholder row, a count
        // of 1, so the spinner is removed from the layout and the remarks field is shown; two or
        // more rows show the spinner and remove the remarks instead.
        int items = adapter.getCursor().getCount();
        if (items == 1) {
            sRejectReason.setVisibility(View.GONE);
            edRemarks.setVisibility(View.VISIBLE);
        } else {
            sRejectReason.setVisibility(View.VISIBLE);
            edRemarks.setVisibility(View.GONE);
        }

        // The old adapter's cursor is closed only after the new adapter is installed, so the
        // spinner never points at a closed cursor.
        SimpleCursorAdapter previous = (SimpleCursorAdapter) sRejectReason.getAdapter();
        sRejectReason.setAdapter(adapter);
        if (previous != null)
            previous.getCursor().close();

    }

    private void onEventClick(View v, String eventType) {

        if (!LocationService.isLocationServiceEnabled(getActivity())) {
            Toast.makeText(getActivity(), "Unable to get current Location,make sure your location service is active", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(intent);
        } else {
            mEventType = eventType;
            getCurrentLocation();
            v.setVisibility(View.INVISIBLE);

        }
    }


    @Override
    public void onStart() {

        super.onStart();
        Bundle extras = this.getArguments();
        // A list fragment in the same layout means both panes are on screen; only when it is
        // absent does this fragment set the subtitle to the waybill number and offer its own back
        // menu. The cast throws if the host is not an AppCompatActivity.
        OrdersListFragment fragOrderList = (OrdersListFragment) getFragmentManager().findFragmentById(R.id.orders_list_fragment);
        if (fragOrderList == null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mWaybillNo);
            setHasOptionsMenu(true);
        }
        // Restores the capture buttons to visible each time the fragment starts.
        mBtnScan.setVisibility(View.VISIBLE);
        mBtnSign.setVisibility(View.VISIBLE);


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Only used after onStart has called setHasOptionsMenu(true), which happens in the
        // single-pane case.
        inflater.inflate(R.menu.back_action, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for any menu item, before it is known which one was chosen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        if (item.getItemId() == R.id.miBack) {
            // Popping the back stack returns to whatever fragment state came before this detail
            // screen.
            getFragmentManager().popBackStack();
            return true;
        } else return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }


    /**
     * Fills the detail views from the single order row at ORDERS_URI/<id>; getColumnIndexOrThrow
     * throws IllegalArgumentException if the provider's projection lacks any named column.
     */
    public void setTexts() {
        if (mOrder_Id == -1)
            return;

        final TextView tvConsignee = ((TextView) mView.findViewById(R.id.tvConsignee));
        final TextView tvConsigneeArabic = ((TextView) mView.findViewById(R.id.tvConsigneeArabic));
        final TextView tvOrderDesc = ((TextView) mView.findViewById(R.id.tvOrderDesc));
        final TextView tvMasterWaybillNo = ((TextView) mView.findViewById(R.id.tvMasterWaybillNo));
        final TextView tvExternalRefNo = ((TextView) mView.findViewById(R.id.tvExternalRefNo));

        final TextView tvHWB = ((TextView) mView.findViewById(R.id.tvHWB));
        final TextView tvJobNo = ((TextView) mView.findViewById(R.id.tvJobNo));
        final TextView tvVehicleIdNumber = ((TextView) mView.findViewById(R.id.tvVehicleIDNumber));

        final TextView tvTotalItems = ((TextView) mView.findViewById(R.id.tvTotalItems));
        final TextView tvWeight = ((TextView) mView.findViewById(R.id.tvWeight));
        final TextView tvWightUnit = ((TextView) mView.findViewById(R.id.tvWightUnit));
        final TextView tvContainerNo = ((TextView) mView.findViewById(R.id.tvContainerNo));
        final TextView tvContainerSize = ((TextView) mView.findViewById(R.id.tvContainerSize));
        final TextView tvDestination = ((TextView) mView.findViewById(R.id.tvDestination));
        final TextView tvLoadingDate = ((TextView) mView.findViewById(R.id.tvLoadingDate));
        final TextView tvShipper = ((TextView) mView.findViewById(R.id.tvShipper));

        final TextView tvTrailerNumber = ((TextView) mView.findViewById(R.id.tvTrailerNumber));
        final TextView tvNote1 = ((TextView) mView.findViewById(R.id.tvNote1));


        Uri uri = Uri.parse(DatabaseAdapter.ORDERS_URI + "/" +  mOrder_Id);
        Cursor crs = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (crs != null) {
            // moveToFirst runs before the count check; with zero rows it returns false and the
            // getCount test skips every read.
            crs.moveToFirst();
            if (crs.getCount() > 0) {
                tvConsignee.setText(crs.getString(crs.getColumnIndexOrThrow("Customer")));
                tvConsigneeArabic.setText(crs.getString(crs.getColumnIndexOrThrow("ArabicName")));
                tvOrderDesc.setText(crs.getString(crs.getColumnIndexOrThrow("OrderDescription")));
                tvMasterWaybillNo.setText(crs.getString(crs.getColumnIndexOrThrow("MasterWaybillNo")));
                tvExternalRefNo.setText(crs.getString(crs.getColumnIndexOrThrow("ExternalCustomerRef")));
                tvContainerNo.setText(crs.getString(crs.getColumnIndexOrThrow("ContainerNumber")));
                // Joins size and type with one space, e.g. "40" and "HC" give "40 HC".
                String containterInfo = crs.getString(crs.getColumnIndexOrThrow("ContainerSize"))
                        + " " + crs.getString(crs.getColumnIndexOrThrow("ContainerType"));
                tvContainerSize.setText(containterInfo);
                tvWightUnit.setText(crs.getString(crs.getColumnIndexOrThrow("WeightUnit")));
                tvTotalItems.setText(crs.getString(crs.getColumnIndexOrThrow("TotalItems")));
                tvWeight.setText(crs.getString(crs.getColumnIndexOrThrow("TotalWeight")));
                tvHWB.setText(crs.getString(crs.getColumnIndexOrThrow("HWB")));
                tvVehicleIdNumber.setText(crs.getString(crs.getColumnIndexOrThrow("VehicleIDNumber")));

                tvJobNo.setText(crs.getString(crs.getColumnIndexOrThrow("JobNo")));
                tvDestination.setText(crs.getString(crs.getColumnIndexOrThrow("Destination")));
                tvLoadingDate.setText(crs.getString(crs.getColumnIndexOrThrow("LoadingFinishDate")));

                String checkInString = crs.getString(crs.getColumnIndexOrThrow("CheckInTime"));
                String checkOutString = crs.getString(crs.getColumnIndexOrThrow("CheckOutTime"));
                // Kept in a field, not shown, because onOrderEvent needs it later.
                mVehicleRouteDetailId = crs.getString(crs.getColumnIndexOrThrow("VehicleRouteDetailId"));
                tvShipper.setText(crs.getString(crs.getColumnIndexOrThrow("Shipper")));
                tvTrailerNumber.setText(crs.getString(crs.getColumnIndexOrThrow("TrailerNumber")));
                tvNote1.setText( crs.getString(crs.getColumnIndexOrThrow("Note1")));

                if (("".equals(checkInString) || checkInString == null) && (checkOutString != null && !checkOutString.equals(""))) {


                } else if ("".equals(checkOutString) || checkOutString == null) {

                } else {

                }

            }
            // Closed inside the null check, once the row has been read or found empty.
            crs.close();
        }

        //refresh deliver screen


        sDeliveryStatus.setSelection(0);
        // With edDeliveryStatusTypeId still empty on the first load, this hides the reason label,
        // spinner and remarks until a status is picked.
        refreshReasons("");


    }

    /**
     * Reports an order event with its type, the route detail id from the order row and the
     * coordinates of the fix that was obtained.
     */
    public interface OnOrderEventListener {
        void onOrderEvent(String eventType,String vehicleRouteDetailId, double latitude, double longitude);

    }
    /**
     * type is one of CaptureFragment.SIGN, CaptureFragment.SCAN or COMPLETE, and extras carries
     * the keys built by the matching button handler.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(byte type, Bundle extras);


    }




    /**
     * Shows a progress dialog while waiting on the cached location, then reports it through
     * onOrderEvent using the mEventType and mVehicleRouteDetailId already stored; the dialog is
     * dismissed on every path that ends the wait.
     */
    private void getCurrentLocation() {
        pd = ProgressDialog.show(getActivity(), "", "Get curren Location....");

        FusedLocationProviderClient mLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // The request goes ahead if either fine or coarse permission is granted; only when both
        // are missing does it return at once after closing the dialog, with no message.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission: nothing to wait for
            pd.dismiss();

        } else {

            mLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                pd.dismiss();
                                // Sends mEventType as it was before this call, so the event type
                                // has to be stored before the location request starts.
                                mOrderEventListener.onOrderEvent(mEventType,mVehicleRouteDetailId, location.getLatitude(), location.getLongitude());
                            }else {
                                pd.dismiss();
                                Toast.makeText(getActivity(), "Unable to get current Location,make sure your location service is active", Toast.LENGTH_LONG).show();

                            }

                        }
                    });

        }

    }
    /**
     * On API 23 and later the framework calls this overload, and the base implementation also
     * calls onAttach(Activity), which then skips binding, so the listeners are bound once.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
            }
        }
    };

    /*
     * Deprecated on API 23
     * Use onAttachToContext instead
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 only this overload is called by the framework, so it does the binding
        // there; the version check stops a second binding on newer platforms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {


        // Both interfaces are checked at attach time, so a host missing either one fails with a
        // RuntimeException at once, before any button can be pressed.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof OnOrderEventListener) {
            mOrderEventListener = (OnOrderEventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCheckInOutListener");
        }

    }

     @Override

    public void onDetach() {
        super.onDetach();
        // Both references are cleared so the fragment no longer holds the activity once detached.
        mListener = null;
        mOrderEventListener=null;
    }




}

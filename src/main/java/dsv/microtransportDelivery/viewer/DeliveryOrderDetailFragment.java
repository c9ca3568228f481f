/*
 * Shows one delivery stop read from the orders content provider and lets the driver move it
 * through check-in, offload, deliver and check-out by swiping. The stop is picked by the route
 * detail id and UTC ETA passed to newInstance and read in onCreate. setTexts queries for it while
 * the view is inflated, which also loads the status that onViewCreated uses to choose which swipe
 * button to show. Each swipe checks that location services are on, takes the last known fused
 * location and reports the new status with coordinates to the hosting activity through
 * OnOrderEventListener. A cheque screen, offered for stops flagged IsCOD and not yet paid, reports
 * payment through the same listener.
 */
package dsv.microtransportDelivery.viewer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.location.LocationService;

public class DeliveryOrderDetailFragment extends Fragment  {

    /**
     * Holds the instance most recently made by newInstance; every call replaces it.
     */
    static DeliveryOrderDetailFragment mfragment;
    TextView mTextViewPoint;
    private SwipeButton mBtnCheckIn;
    private SwipeButton mBtnOffload;
    private SwipeButton mBtnDeliver;
    private SwipeButton mBtnCheckOut;
    Button mBtnMap,mBtnCheque;
    /**
     * Argument keys; the ETA key is also the column name used in the setTexts query.
     */
    private static final String ARG_VEHICLE_ROUTE_DETAIL_ID = "VehicleDetailId";
    private static final String ARG_ETA = "ETAAtPOD_utc";
    /**
     * UTC ETA text from the arguments; it is half of the row key in setTexts and is passed back
     * with each status event.
     */
    public String mETA="0";

    public String mVehicleRouteDetailId = "";
    View mView;
    /**
     * Status 0 shows the check-in swipe, 1 offload, 2 deliver and 3 check-out; 4, sent by the
     * check-out swipe, shows none. It is loaded in setTexts and advanced only after a location is
     * obtained.
     */
    public int mOrderStatus;
    private OnOrderEventListener mListener;
    private ProgressDialog pd;
    /**
     * Read from the IsCOD and IsPaid columns; the cheque button appears at status 3 only when
     * mIsCOD is "y" and mIsPaid is "0".
     */
    String mIsCOD="0";
    String mIsPaid="0";
    /**
     * The hosting activity must implement this, which onAttachToContext enforces. A call with
     * orderStatus -1, zero coordinates and an empty ETA marks a cheque payment rather than a
     * delivery step.
     */
    public interface OnOrderEventListener {
        public void onOrderEvent(int orderStatus,String vehicleRouteDetailId,double latitude,double longitude,String eta);
    }
    /**
     * Stores the id and ETA as fragment arguments so they are restored when the framework
     * recreates the fragment.
     */
    public static DeliveryOrderDetailFragment newInstance(String vehicleRouteDetailId,String etaAtPOD_utc) {
        mfragment = new DeliveryOrderDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ROUTE_DETAIL_ID, vehicleRouteDetailId);
        args.putString(ARG_ETA, etaAtPOD_utc);

        mfragment.setArguments(args);
        return mfragment;
    }

    /**
     * The framework uses this no-argument constructor on recreation; the arguments are restored
     * separately.
     */
    public DeliveryOrderDetailFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays "" and setTexts skips the query.
        if (getArguments() != null) {
            mVehicleRouteDetailId = getArguments().getString(ARG_VEHICLE_ROUTE_DETAIL_ID);
            mETA = getArguments().getString(ARG_ETA);
        }


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setTexts looks up views in mView, so it can only run after inflation.
        mView = inflater.inflate(R.layout.deliveryorder_details_fragment, container, false);
        setTexts();
        return mView;
    }

    /**
     * Used by all four swipes. If location services are off, it shows a toast, opens the location
     * settings screen and drops the swipe, so the status does not change.
     */
    private void onEventClick(View view,int status) {
        if(!LocationService.isLocationServiceEnabled(getActivity())){
            Toast.makeText(getActivity(),
                    "Unable to get current Location,make sure your location service is active",
                    Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(intent);
            return;
        }
        getCurrentLocation(view,status);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // When the orders list sits beside this fragment in the same layout, no menu is added;
        // otherwise the back action menu is enabled.
        OrdersListFragment fragment = (OrdersListFragment) getFragmentManager().findFragmentById(R.id.orders_list_fragment);
        if (fragment == null) {
            setHasOptionsMenu(true);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.back_action, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before any menu item is handled.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        switch(item.getItemId()) {
            case R.id.miBack:
                // Back returns to the previous back stack entry.
                getFragmentManager().popBackStack();
                return true;
                default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnMap = (Button) view.findViewById(R.id.btnMap);
        mBtnCheque = (Button) view.findViewById(R.id.btnCheque);
        mBtnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Point text must split into exactly two comma-separated parts; any other
                // count makes the click do nothing.
                String pointDetails = mTextViewPoint.getText().toString();
                String[] latLong = pointDetails.split(",");
                if(latLong.length==2){
                    try
                    {
                        // The two parts are swapped in the query, so a Point of "x,y" yields
                        // google.navigation:q=y,x.
                        Uri navigationIntentUri = Uri.parse("google.navigation:q=" + latLong[1] + "," + latLong[0]);//creating intent with latlng
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                        // Restricts the intent to the Google Maps app; if that app is absent,
                        // startActivity throws ActivityNotFoundException, which is caught below.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        Toast.makeText(getActivity(),"Google Maps can not be found",Toast.LENGTH_LONG).show();
                    }
                }



            }
        });
        mBtnCheque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("VehicleRouteDetailId",mVehicleRouteDetailId);
                intent.setClass(getActivity(),ChequeActivity.class);
                // Request code 1 is the code onActivityResult checks for.
                startActivityForResult(intent,1);

            }
        });
        mBtnCheckIn = (SwipeButton) view.findViewById(R.id.sbCheckIn);
        mBtnOffload = (SwipeButton) view.findViewById(R.id.sbOffload);
        mBtnDeliver = (SwipeButton) view.findViewById(R.id.sbDeliver);
        mBtnCheckOut = (SwipeButton) view.findViewById(R.id.sbCheckOut);
        // The active flag is ignored, so any state change counts as a finished swipe. Each button
        // sends the status it moves the stop to: check-in 1, offload 2, deliver 3, check-out 4.
        mBtnCheckIn.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                onEventClick(mBtnCheckIn,1);
            }
        });
        mBtnOffload.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                onEventClick(mBtnOffload,2);
            }
        });
        mBtnDeliver.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                onEventClick(mBtnDeliver,3);
            }
        });
        mBtnCheckOut.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                onEventClick(mBtnCheckOut,4);
            }
        });
        // setTexts has already loaded mOrderStatus during onCreateView, so the matching button can
        // be revealed here.
        showHideSwipeButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result from the cheque screen counts; a cancelled result changes
        // nothing.
        if(requestCode==1 && resultCode==Activity.RESULT_OK) {
            mListener.onOrderEvent(-1,mVehicleRouteDetailId,0.0,0.0,"");
            mBtnCheque.setVisibility(View.INVISIBLE);
            // Any value other than "0" keeps showHideSwipeButtons from showing the cheque button
            // again.
            mIsPaid="y";
        }
    }

    /**
     * Only reveals the button for the current status and never hides one, so getCurrentLocation
     * hides the button that was just swiped. Status 4 or any unlisted value reveals nothing.
     */
    private void showHideSwipeButtons(){
        switch (mOrderStatus){
            case 0:
                mBtnCheckIn.setVisibility(View.VISIBLE);
                break;
            case 1:
                mBtnOffload.setVisibility(View.VISIBLE);
                break;
            case 2:
                mBtnDeliver.setVisibility(View.VISIBLE);
                break;
            case 3:
                if(mIsCOD.equals("y") && mIsPaid.equals("0")) {
                    mBtnCheque.setVisibility(View.VISIBLE);
                }
                mBtnCheckOut.setVisibility(View.VISIBLE);
                break;
        }
    }
    public void setTexts() {
        // With no route detail id there is no row to show, and the Point view and status are left
        // unset.
        if(mVehicleRouteDetailId.equals(""))return;
            TextView tvShipper = (TextView) mView.findViewById(R.id.tvShipper);
            TextView tvTrailerNumber = (TextView) mView.findViewById(R.id.tvTrailerNumber);
            TextView tvNote1 = (TextView) mView.findViewById(R.id.tvNote1);
            TextView tvCustomerRef = (TextView) mView.findViewById(R.id.tvCustomerRef);
            TextView tvConsignee = (TextView) mView.findViewById(R.id.tvConsignee);
            TextView tvConsigneeAr = (TextView) mView.findViewById(R.id.tvConsigneeArabic);
            TextView tvOrdersCount = (TextView) mView.findViewById(R.id.tvOrdersCount);
            TextView tvVehicleIdNumber = (TextView) mView.findViewById(R.id.tvVehicleIDNumber);
            TextView tvOrderDescription = (TextView) mView.findViewById(R.id.tvOrderDesc);
            TextView tvDestination = (TextView) mView.findViewById(R.id.tvDestination);
            mTextViewPoint = (TextView) mView.findViewById(R.id.tvPoint);
            Uri order_uri = DatabaseAdapter.DELIVERRY_ORDERS_URI;

           // Selects the stop by route detail id and UTC ETA; only the first matching row is read.
           Cursor c = getActivity().getContentResolver().query(order_uri, null,"VehicleRouteDetailId=? AND ETAAtPOD_utc=?",
                   new String[]{mVehicleRouteDetailId, String.valueOf(mETA)}, null);
                    if (c != null) {

                        // moveToFirst returns false on an empty cursor, so the count check below
                        // guards the reads.
                        c.moveToFirst();

                        if(c.getCount()>0) {
                            // getColumnIndexOrThrow throws IllegalArgumentException if the
                            // provider's result lacks any of these columns.
                            tvConsignee.setText(c.getString(c.getColumnIndexOrThrow("Customer")));
                            tvConsigneeAr.setText(c.getString(c.getColumnIndexOrThrow("ArabicName")));
                            tvOrdersCount.setText(c.getString(c.getColumnIndexOrThrow("OrdersCount")));
                            tvVehicleIdNumber.setText(c.getString(c.getColumnIndexOrThrow("VehicleIDNumber")));
                            mTextViewPoint.setText(c.getString(c.getColumnIndexOrThrow("Point")));
                            // This value decides which swipe button showHideSwipeButtons reveals.
                            mOrderStatus = c.getInt(c.getColumnIndexOrThrow("Status"));
                            tvOrderDescription.setText(c.getString(c.getColumnIndexOrThrow("OrderDescription")));
                            tvShipper.setText(c.getString(c.getColumnIndexOrThrow("Shipper")));
                            tvTrailerNumber.setText(c.getString(c.getColumnIndexOrThrow("TrailerNumber")));
                            tvNote1.setText(c.getString(c.getColumnIndexOrThrow("Note1")));
                            tvCustomerRef.setText(c.getString(c.getColumnIndexOrThrow("ExternalCustomerRef")));
                            tvDestination.setText(c.getString(c.getColumnIndexOrThrow("Destination")));

                            mIsCOD = c.getString(c.getColumnIndexOrThrow("IsCOD"));
                            mIsPaid = c.getString(c.getColumnIndexOrThrow("IsPaid"));
                        }
                        // The cursor is closed whether or not a row matched.
                        c.close();
                    }
    }

    /**
     * Shows a progress dialog, then requests the last known fused location if either fine or
     * coarse permission is granted. A non-null location commits the step: the status is stored,
     * reported with the coordinates and ETA, the swiped button is hidden and the next one is
     * shown. A null location dismisses the dialog and shows a toast, and the status stays
     * unchanged.
     */
    private void getCurrentLocation(View view,int status) {
        pd = ProgressDialog.show(getActivity(), "", "Get curren Location....");

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation can deliver null, for example when the device has no
                            // recent location fix.
                            if (location != null) {
                                pd.dismiss();
                                // Logic to handle location object
                                mOrderStatus = status;
                                mListener.onOrderEvent(mOrderStatus, mVehicleRouteDetailId,location.getLatitude(), location.getLongitude(),mETA);
                                view.setVisibility(View.GONE);
                                showHideSwipeButtons();
                            }else{
                                pd.dismiss();
                                Toast.makeText(getActivity(),
                                        "Unable to get current Location,make sure your location service is active",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            // No location permission: nothing to wait for
            pd.dismiss();
        }
    }


    /**
     * On releases before M this is the only attach callback, so the listener is bound here. From M
     * on, onAttach(Context) binds it, and the version check keeps it from being bound twice.
     */
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    LocationCallback locationCallback=new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
            }
        };
    };

    /**
     * Throws a RuntimeException when the host does not implement OnOrderEventListener, so a wrong
     * host fails on attach rather than on the first swipe.
     */
    protected void onAttachToContext(Context context) {
        if (!(context instanceof OnOrderEventListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnCheckInOutListener");
        }
        mListener = (OnOrderEventListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }


}

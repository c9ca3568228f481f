/*
 * Lists undelivered orders for one route detail and ETA in a plain list backed by a single cursor
 * loader with id 0. newInstance stores the route detail id and ETA in static fields, and onCreate
 * builds the selection from them and starts the loader. Search text replaces that selection while
 * typing. When a load returns no rows the fragment pops itself off the back stack, and row clicks
 * go to the host activity.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;

public class OrdersListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    OnItemSelectedListener mListener;
    OnItemActionListener mActionListener;

    SimpleCursorAdapter mAdapter;
    /**
     * The last instance newInstance made; the route detail id and ETA go in its arguments, which
     * onCreate reads before it calls getOrders.
     */
    static OrdersListFragment mfragment;

    private RadioButton rbScan;
    private RadioButton rbSign;

    /**
     * Selection passed to the loader; onCreateLoader reads it at each restart, so changing it and
     * restarting loader 0 is how the list is queried again.
     */
    String mCriteria ="";
    private View mSelectedView;
    public Menu mMenu;
    public String mVehicleRouteDetailId;
    public String mETA;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {

        Uri uri = DatabaseAdapter.ORDERS_URI;
        return new CursorLoader(getActivity(), uri, null, mCriteria, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        mAdapter.swapCursor(data);
        if (mCriteria.equals("1=1")) {
            mCriteria = "";
            getLoaderManager().restartLoader(0, null, OrdersListFragment.this);
        }

        clearSelection();
        // nothing left to show: go back
        if (data.getCount()== 0)
            handler.sendEmptyMessage(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Pops the back stack from a handler message, so the pop runs after the loader callback
     * returns; the fragment-manager check covers a fragment that is no longer attached.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            if (getFragmentManager() != null)
                getFragmentManager().popBackStack();

        }
    };

    private void clearSelection()
    {
        getListView().setSelection(ListView.INVALID_POSITION);
        getListView().setItemChecked(ListView.INVALID_POSITION, true);
        getListView().clearFocus();
        getListView().setFocusable(false);
        if (mSelectedView != null) {
            mSelectedView.setSelected(false);
            mSelectedView.setBackgroundColor(getResources().getColor(R.color.White));
        }
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String arg0) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            clearSelection();
            if (TextUtils.isEmpty(newText)) {
                mCriteria = "";
            }else {
                String escaped = newText.replace("'", "''");
                mCriteria = "DeliveryNo LIKE '%" + escaped + "%' OR WaybillNo LIKE '%" + escaped + "%'";
            }

            getLoaderManager().restartLoader(0, null, OrdersListFragment.this);
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Columns map one to one onto the row views, including Status and OperatorRequired, which
        // onListItemClick reads back from the row.
        mAdapter = new DriverOrdersAdapter(
                getActivity(),
                R.layout.orders_list_item,
                null,
                new String[] {"DeliveryNo",  "WaybillNo", "Customer", "ArabicName", "Status", "OperatorRequired", "Destination"},
                new int[] {R.id.tvDeliveryNo, R.id.tvWaybillNo, R.id.tvCustomer, R.id.tvCustomerArabic, R.id.tvStatus,  R.id.tvOperatorRequired, R.id.tvDestination});
        if (getArguments() != null) {
            mVehicleRouteDetailId = getArguments().getString("VehicleRouteDetailId");
            mETA = getArguments().getString("ETAAtPOD_utc");
        }
        getOrders();
    }

    public static OrdersListFragment newInstance(String routeDetId, String sETA )
    {
        mfragment = new OrdersListFragment();
        Bundle args = new Bundle();
        args.putString("VehicleRouteDetailId", routeDetId);
        args.putString("ETAAtPOD_utc", sETA);
        mfragment.setArguments(args);
        return mfragment;
    }
    public void getOrders()
    {
        // Example: route detail 7 and ETA x give VehicleRouteDetailId='7' AND (DeliveredDate IS
        // NULL OR DeliveredDate='') AND ETAAtPOD_utc='x', so only orders without a delivered date
        // for that route detail and ETA are listed.
        mCriteria = "VehicleRouteDetailId='" + mVehicleRouteDetailId +"' AND (DeliveredDate IS NULL OR DeliveredDate='') " + " AND ETAAtPOD_utc='" + mETA + "'" ;
        setListAdapter(mAdapter);
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        OrdersListFragment ordersFragment =(OrdersListFragment)getFragmentManager().findFragmentById(R.id.orders_list_fragment);
        if (ordersFragment == null) { // subtitle and menu only when the list fragment is not part of the layout
            String name =  Global.UserId;
            if (Global.Mode == 0 && Global.UserType == Global.AGILITY_USER_TYPE)
                name += "(offline)";

            AppCompatActivity activity = ((AppCompatActivity) getActivity());
            activity.getSupportActionBar().setSubtitle(name);
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.back_action, menu);
        mMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back item pops the back stack, the same step an empty result takes.
        switch (item.getItemId()) {

            case R.id.miBack  :
                getFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both listener casts must succeed or attaching throws a ClassCastException.
        try {
            mListener = (OnItemSelectedListener)activity;
            mActionListener = (OnItemActionListener)activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(long id,  String waybillNo, String operatorRequired, long rowId);
    }

    public interface OnItemActionListener{
        public void onItemActionClick(int action);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TextView tvWaybillNo = (TextView) v.findViewById(R.id.tvWaybillNo);
        String waybillNo = tvWaybillNo.getText().toString();
        TextView tvStatus = (TextView) v.findViewById(R.id.tvStatus);
        String status = tvStatus.getText().toString();
        String operatorRequired = ((TextView) v.findViewById(R.id.tvOperatorRequired)).getText().toString();
        if (status.equals("0"))
            return;

        mListener.onItemSelected(id, waybillNo, operatorRequired, id);
        if (mSelectedView!=null) {
            mSelectedView.setSelected(false);
            mSelectedView.setBackgroundColor(getResources().getColor(R.color.White));
        }
        v.setSelected(true);
        v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mSelectedView = v;
    }

}

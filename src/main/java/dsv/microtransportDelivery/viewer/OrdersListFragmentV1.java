/*
 * Shows delivery orders from DatabaseAdapter.ORDERS_URI in a list filtered by the SQL selection in
 * mCriteria, and hands row clicks and menu actions to the hosting activity through two listener
 * interfaces. In Global.Mode 1 the first view runs SyncDataTask, which uploads deliveries and then
 * starts loader -1; other modes start loader -1 directly. When loader -1 finishes it is destroyed
 * and loader 0 is started, and mCriteria doubles as a phase marker: "1=1" before the first load,
 * "2=2" during the loader 0 reload, then empty or a search clause.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.SyncData;

import java.io.IOException;

public class OrdersListFragmentV1 extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used as the selection of every CursorLoader here and also read as a state flag by
     * onViewCreated and onLoadFinished.
     */
    String mCriteria = "";
    SimpleCursorAdapter mAdapter;
    OnItemSelectedListener mListener;
    OnItemActionListener mActionListener;
    /**
     * Highlight is a background color set by hand, so it must be reset to White whenever the
     * selection moves or is cleared.
     */
    private View mSelectedView;
    public Menu mMenu;
    private  RadioButton rbScan, rbSign;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri uri = DatabaseAdapter.ORDERS_URI;
        // Loader ids -1 and 0 share this query and differ only by mCriteria, so mCriteria must be
        // set before initLoader or restartLoader.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, null, mCriteria, null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        mAdapter.swapCursor(c);

        // Loader -1 is a one-shot first load replaced by loader 0 with "2=2"; when loader 0 then
        // finishes, the marker drops to "" so a later onViewCreated starts no new sync.
        if (loader.getId() == -1) {
            getLoaderManager().destroyLoader(-1);
            mCriteria = "2=2";
            getLoaderManager().restartLoader(0, null, this);
        } else if (mCriteria.equals("2=2")) {
            mCriteria = "";
        }

        clearSelection();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Resets both the ListView's own selection state and the manual highlight; mSelectedView keeps
     * its reference.
     */
    private void clearSelection() {
        getListView().setSelection(ListView.INVALID_POSITION);
        getListView().setItemChecked(ListView.INVALID_POSITION, true);
        getListView().clearFocus();
        getListView().setFocusable(false);

        if (mSelectedView != null) {
            mSelectedView.setSelected(false);
            mSelectedView.setBackgroundColor(getResources().getColor(R.color.White));
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Marks the list as not yet loaded; onViewCreated uses this to decide whether to start the
        // initial sync.
        mCriteria = "1=1";

        // The cursor starts null and arrives through swapCursor in onLoadFinished; each column
        // name feeds the view id at the same index.
        mAdapter = new DriverOrdersAdapterV1(getActivity(), R.layout.orders_list_item_v1, null,
                new String[]{"DeliveryNo", "WaybillNo", "Customer", "Status", "OperatorRequired","Destination","OrderType"},
                new int[]{R.id.tvDeliveryNo, R.id.tvWaybillNo, R.id.tvCustomer, R.id.tvStatus, R.id.tvOperatorRequired,R.id.tvDestination,R.id.tvOrderType}
        );
    }

    public void onStart() {
        super.onStart();

        String subTitle = "";

        // Only Mode 0 with Global.AGILITY_USER_TYPE gets the suffix, so user id "abc" shows as
        // "abc(offline)".
        if(Global.Mode == 0 &&
                Global.UserType == Global.AGILITY_USER_TYPE)
            subTitle = Global.UserId + "(offline)";
        else
            subTitle = Global.UserId;

        ((AppCompatActivity)getActivity()).getSupportActionBar()
                .setSubtitle(subTitle);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        setListAdapter(mAdapter);

        // In Mode 1 the list fills only after SyncDataTask restarts loader -1; when mCriteria is
        // no longer "1=1" nothing is started here.
        if (Global.Mode == 1) {

            if (mCriteria.equals("1=1")) {
                SyncDataTask task = new SyncDataTask(this);
                task.execute();
            }
        }
        else {
            getLoaderManager().initLoader(-1, null, this);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_bar, menu);

        mMenu = menu;
    }

    public void onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is prepared, so the close-trip item stays hidden and the
        // listener is set on the current SearchView.
        menu.findItem(R.id.miCloseTrip).setVisible(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.miSearch).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Hides any keyboard left open by the search field before a menu action runs.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        switch (item.getItemId()) {

            case R.id.miChangePassword:
                // The action code goes to the hosting activity, which decides how to handle it.
                mActionListener.onItemActionClick(114);

                return true;
            case R.id.miSync:
                ConnectivityManager connectivityManager =
                        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so null and
                // not-connected both count as offline.
                final boolean isConnected = (networkInfo != null && networkInfo.isConnected());

                clearSelection();
                // Reset even when offline; then no task runs and the current list stays on screen.
                mCriteria = "1=1";

                if (isConnected) {
                    SyncDataTask task =new SyncDataTask(this);
                    task.execute();
                }

                return true;

            case R.id.miSignOut:
                mActionListener.onItemActionClick(200);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // An activity lacking either interface fails here at attach time, not at the first
            // click or menu action.
            mListener = (OnItemSelectedListener) activity;
            mActionListener = (OnItemActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        lv.setCacheColorHint(Color.TRANSPARENT);
        // Lets the list track one checked row, which clearSelection resets through setItemChecked.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {

        // Values come from the row's TextViews as displayed, not from the cursor.
        String waybillNo = ((TextView) v.findViewById(R.id.tvWaybillNo)).getText().toString();
        String strStatus = ((TextView) v.findViewById(R.id.tvStatus)).getText().toString();
        String strOperatorRequired = ((TextView) v.findViewById(R.id.tvOperatorRequired)).getText().toString();

        // Rows showing status "0" are ignored: no listener call and no highlight change.
        if (strStatus.equals("0")) {
            return;
        }

        // The row id is passed both as deliveryId and as rowId.
        mListener.onItemSelected(id, waybillNo, strOperatorRequired, id);

        if (mSelectedView != null) {
            mSelectedView.setSelected(false);
            mSelectedView.setBackgroundColor(getResources().getColor(R.color.White));
        }

        v.setSelected(true);
        v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        mSelectedView = v;
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            clearSelection();

            if (TextUtils.isEmpty(newText))
                mCriteria = "";
            else {
                // Escape quotes so the search text stays inside the SQL literal
                String escaped = newText.replace("'", "''");
                // Matches anywhere in DeliveryNo, WaybillNo or Customer; input O'Neil yields
                // '%O''Neil%' for each column.
                mCriteria = "(DeliveryNo LIKE " +
                        "'%" + escaped + "%' " +
                        "OR WaybillNo LIKE '%" + escaped + "%' " +
                        "OR Customer LIKE '%" + escaped + "%')" + " ";
            }

            // Rerunning loader 0 applies the new clause; returning false keeps SearchView's
            // default handling.
            getLoaderManager().restartLoader(0, null, OrdersListFragmentV1.this);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    public interface OnItemSelectedListener {
        void onItemSelected(long deliveryId,
                            String waybillNo,
                            String operatorRequired,
                            long rowId);
    }

    public interface OnItemActionListener {
        void onItemActionClick(int action);
    }

    /**
     * Inner task that uploads deliveries off the main thread, then restarts loader -1 so
     * onLoadFinished chains into the loader 0 reload.
     */
    class SyncDataTask extends AsyncTask {
        OrdersListFragmentV1 fragment;
        // taken while the fragment is attached: it may be detached before the task ends
        final ContentResolver cr = getActivity().getContentResolver();
        public SyncDataTask(OrdersListFragmentV1 fragment) {
            this.fragment = fragment;
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Failures are only logged, so onPostExecute still reloads the list from local
                // data after a failed upload.
                SyncData.uploadDeliveries(cr);
            } catch (RemoteException | IOException e) {
                Log.d("",e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The fragment may be detached by now; getActivity() is then null and the reload is
            // skipped.
            if (getActivity() != null)
                getLoaderManager().restartLoader(-1, null, fragment);
        }
    }
}

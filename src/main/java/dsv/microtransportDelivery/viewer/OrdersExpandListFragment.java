/*
 * Shows orders in an expandable list grouped by order status, loading groups and children through
 * separate cursor loaders on the orders content provider. Loader id -1 loads the status groups,
 * and every other loader id is a status id whose loader loads the orders of that status. Search
 * text typed into the action bar builds mCriteria, which narrows the group query and is appended
 * to each child query; the group loader is restarted and in turn restarts the child loaders.
 * Clicks and menu actions go to the host activity through two listener interfaces, and a
 * background task uploads deliveries when the mode or the sync item asks for it.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Activity;
import android.app.Fragment;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.SyncData;

import java.io.IOException;
import java.util.HashMap;

public class OrdersExpandListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both listeners are the host activity, cast in onAttach; they receive row selections and menu
     * action codes.
     */
    OnItemSelectedListener mListener;
    OnItemActionListener mActionListener;

    ExpandableListView lv;
    DriverOrdersTreeAdapter mAdapter;

    private RadioButton rbScan;
    private RadioButton rbSign;

    /**
     * Search criterion shared between the query listener and onCreateLoader; empty means no
     * search, and only values longer than one character are appended to child queries.
     */
    String mCriteria = "";
    /**
     * Row last highlighted by a child click, kept so its colour can be reset on the next click or
     * when the selection is cleared.
     */
    private View mSelectedView;
    public Menu mMenu;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        String filter = "";
        if (args != null && !args.get("FILTER").equals(""))
            filter = args.get("FILTER").toString();
        if (filter.length() > 1)
            filter = " AND (" + filter + ")";

        CursorLoader loader;
        if (id == -1) {
            // group loader: order statuses
            uri = DatabaseAdapter.ORDER_STATUSES_URI;
            loader = new CursorLoader(getActivity(), uri, null, "OrderStatusId!=4" + filter, null, null);
        } else {
            // child loader: orders of the status given by the loader id
            if (mCriteria.length() > 1)
                filter = " AND " + mCriteria;
            uri = DatabaseAdapter.ORDERS_URI;
            loader = new CursorLoader(getActivity(), uri, null, "OrderStatus=" + id + filter, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data == null)
            return;

        int id = loader.getId();
        if (id != -1) {

            if (!data.isClosed()) {

                HashMap<Integer, Integer> groupMap = mAdapter.getGroupMap();
                int groupPos = 0;
                try {
                    // If the status id has no entry in the group map, unboxing the null result
                    // throws and the catch below drops this cursor.
                    groupPos = groupMap.get(id);
                    mAdapter.setChildrenCursor(groupPos, data);
                } catch (NullPointerException e) {
                }
            }

        } else {
            mAdapter.setGroupCursor(data);

            // While a search is active, each status in the new group cursor gets its child loader
            // restarted so its orders are queried again with mCriteria; the status id used as
            // loader id is what onCreateLoader turns into OrderStatus=id.
            if (mCriteria.length() > 1) {

                if (data.moveToFirst()) {

                    do {
                        int index = data.getColumnIndex("OrderStatusId");
                        int orderStatusId = data.getInt(index);
                        mAdapter.getGroupMap().put(orderStatusId, data.getPosition()); // the status's group may have moved
                        getLoaderManager().restartLoader(orderStatusId, null, this);
                    } while (data.moveToNext());
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        int id = loader.getId();
        if (id != -1) {
            try {
                mAdapter.setChildrenCursor(mAdapter.getGroupMap().get(id), null);
            } catch (NullPointerException e) {
            }
        } else {
            mAdapter.setGroupCursor(null);
        }

    }

    /**
     * Clears the list's checked item and focus and turns the last highlighted row back to white;
     * called before any search change or sync so no stale highlight remains.
     */
    private void clearSelection() {
        lv.setSelection(ListView.INVALID_POSITION);
        lv.setItemChecked(ListView.INVALID_POSITION, true);
        lv.clearFocus();
        lv.setFocusable(false);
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
            int countGroups = mAdapter.getGroupCount();
            String filter = "";
            if (TextUtils.isEmpty(newText)) {
                mCriteria = "";
                for (int i = 0; i < countGroups; i++)
                    lv.collapseGroup(i);
            } else {
                // Single quotes are doubled so the text stays inside the SQL string literal, e.g.
                // O'Neil is matched as O''Neil.
                String escaped = newText.replace("'", "''");
                mCriteria = "(DeliveryNo LIKE '%" + escaped + "%' OR WaybillNo LIKE '%" + escaped + "%' OR Customer LIKE '%" + escaped + "%') ";

                // limit the groups to the statuses that have matching orders
                String select[] = {"DISTINCT OrderStatus"};
                Cursor cur = getActivity().getContentResolver().query(DatabaseAdapter.ORDERS_URI, select, mCriteria, null, null);

                while (cur.moveToNext()) {
                    int index = cur.getColumnIndex("OrderStatus");
                    filter += "OrderStatusId=" + cur.getString(index) + " OR ";
                }
                cur.close();
                // Drops the trailing OR left by the loop; with no matching statuses the filter
                // stays empty and the group query is not narrowed.
                if (filter.length() > 1)
                    filter = filter.substring(0, filter.lastIndexOf("OR"));


                for (int i = 0; i < countGroups; i++)
                    lv.expandGroup(i);

            }

            Bundle bundle = new Bundle();
            bundle.putString("FILTER", filter);
            getLoaderManager().restartLoader(-1, bundle, OrdersExpandListFragment.this);
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orders_expand_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lv = (ExpandableListView) view.findViewById(R.id.expListView);
        // Group rows show the status Name column; child rows bind the waybill, customer, Arabic
        // name and destination columns to the views of orders_list_item.
        mAdapter = new DriverOrdersTreeAdapter(
                this,
                android.R.layout.simple_expandable_list_item_1,
                R.layout.orders_list_item,
                new String[]{"Name"},
                new int[]{android.R.id.text1},
                new String[]{"WaybillNo", "Customer", "ArabicName", "Destination"},
                new int[]{R.id.tvWaybillNo, R.id.tvCustomer, R.id.tvCustomerArabic, R.id.tvDestination});

        lv.setAdapter(mAdapter);

        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Reads the waybill and operator-required text from the clicked row and passes them to
            // the activity, with the list id as both id and row id. Then the highlight moves from
            // the previous row to this one. Returning false leaves the list's default click
            // handling in place.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String waybillNo = ((TextView) v.findViewById(R.id.tvWaybillNo)).getText().toString();
                TextView tvStatus = (TextView) v.findViewById(R.id.tvStatus);
                String status = tvStatus.getText().toString();
                String operatorRequired = ((TextView) v.findViewById(R.id.tvOperatorRequired)).getText().toString();
                mListener.onItemSelected(id, waybillNo, operatorRequired, id, groupPosition);
                if (mSelectedView != null) {
                    mSelectedView.setSelected(false);
                    mSelectedView.setBackgroundColor(getResources().getColor(R.color.White));
                }
                v.setSelected(true);
                v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mSelectedView = v;
                return false;
            }
        });

        // A group loader that already exists and is not reset is restarted so it queries again and
        // reports to this instance; otherwise a new group loader is started.
        Loader<Cursor> loader = getLoaderManager().getLoader(-1);
        if (loader != null && !loader.isReset())
            getLoaderManager().restartLoader(-1, null, OrdersExpandListFragment.this);
        else
            getLoaderManager().initLoader(-1, null, this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // In mode 1 an upload runs as soon as the fragment is created.
        if (Global.Mode == 1) {
            SyncDataTask task = new SyncDataTask(this);
            task.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String name = Global.UserId;
        // Mode 0 for this user type marks the subtitle as offline.
        if (Global.Mode == 0 && Global.UserType == Global.AGILITY_USER_TYPE)
            name += "(offline)";
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        activity.getSupportActionBar().setSubtitle(name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_bar, menu);
        mMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search listener is attached each time the menu is prepared, and the change-password
        // item is hidden for users of any other type.
        SearchView searchViewAction = (SearchView) menu.findItem(R.id.miSearch).getActionView();
        searchViewAction.setOnQueryTextListener(queryListener);
        if (Global.UserType != Global.AGILITY_USER_TYPE)
            menu.findItem(R.id.miChangePassword).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the soft keyboard before any item is handled, which needs the fragment's view to
        // exist.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        switch (item.getItemId()) {

            case R.id.miChangePassword:
                mActionListener.onItemActionClick(114);
                return true;
            case R.id.miCloseTrip:
                mActionListener.onItemActionClick(115);
                return true;
            case R.id.miSync:
                // Sync collapses all groups and clears the highlight, and starts the upload only
                // with an active connection. Either way it tells the activity that nothing is
                // selected by passing -1 and empty strings.
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnected();

                clearSelection();
                int countGroups = mAdapter.getGroupCount();
                for (int i = 0; i < countGroups; i++)
                    lv.collapseGroup(i);
                if (isConnected) {
                    SyncDataTask task = new SyncDataTask(this);
                    task.execute();
                }
                mListener.onItemSelected(-1, "", "", -1, -1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement both listener interfaces; if either cast fails, attaching
            // fails with a ClassCastException.
            mListener = (OnItemSelectedListener) activity;
            mActionListener = (OnItemActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so lv is already set.
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(long id, String waybillNo, String operatorRequired, long rowId, int groupPosition);
    }

    public interface OnItemActionListener {
        public void onItemActionClick(int action);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Uploads deliveries through the activity's content resolver off the main thread; I/O and
     * remote errors are only logged, so a failed upload ends the same way as a successful one.
     */
    class SyncDataTask extends AsyncTask {

        OrdersExpandListFragment fragment;
        // taken while the fragment is attached: it may be detached before the task ends
        final ContentResolver cr = getActivity().getContentResolver();

        public SyncDataTask(OrdersExpandListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                SyncData.uploadDeliveries(cr);

            } catch (RemoteException | IOException e) {
                Log.d("", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Cursor cur = cr.query(DatabaseAdapter.ORDERS_URI, null,
                    "1=1", null, null);

        }
    }

}

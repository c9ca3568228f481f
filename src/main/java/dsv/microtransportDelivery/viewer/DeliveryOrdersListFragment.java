/*
 * Shows delivery orders in a RecyclerView fed by a CursorLoader on the delivery-orders content
 * URI, sorted by ETAAtPOD_utc, with mCriteria passed as the selection. When the view is created in
 * Global.Mode 1 with mCriteria still "1=1", SyncDataTask uploads deliveries first and then
 * restarts loader -1; in any other mode loader -1 starts at once. When loader -1 finishes it is
 * destroyed and loader 0 is restarted with "2=2", and that second finish resets mCriteria to ""
 * and reveals the list. Typing in the search view rebuilds mCriteria and restarts loader 0, and
 * menu items either start a sync or hand a numeric code to the host activity, which must implement
 * both listener interfaces.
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
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.SyncData;

import java.io.IOException;

public class DeliveryOrdersListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The host receives the id, ETA and status exactly as the clicked row's text views display
	 * them, so the values are whatever the adapter bound into those views.
	 */
	public interface OnDeliveryOrderSelectedListener {
        public void onDeliveryOrderSelected(String vehicleRouteDetailId,String eta,String statusId);
    }

    /**
     * The codes sent from onOptionsItemSelected are 115 for close trip, 114 for change password
     * and 200 for sign out.
     */
    public interface OnItemActionListener {
        public void onItemActionClick(int item);
    }
	
	DeliveryOrdersCursorAdapter mAdapter;
	OnDeliveryOrderSelectedListener mListener;
	OnItemActionListener mActionListener;
	ProgressBar mLoading;
	View mSelectedView;
	RecyclerView mRecyclerView;
	/**
	 * Set when the options menu is inflated, so it stays null until then.
	 */
	public Menu mMenu;
	/**
	 * Holds the loader selection: "" means no filter, a LIKE clause means an active search, and
	 * "1=1" and "2=2" are always-true markers for the first sync and for the follow-up reload.
	 */
	String mCriteria = "";
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Each load, whatever its id, hides the list behind the progress bar until onLoadFinished
    	// reveals it again for loader 0.
    	mLoading.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        Uri contentUri = DatabaseAdapter.DELIVERRY_ORDERS_URI;
        CursorLoader cursor = new CursorLoader(getActivity(), contentUri, null, mCriteria, null, "ETAAtPOD_utc");
        return cursor;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped before the id check, so the rows from loader -1 already show
        // before the follow-up load.
        mAdapter.swapCursor(data);
        // After the initial load, reload the list through loader 0
        if(loader.getId() == -1)
        {
        	// Loader -1 is destroyed before loader 0 restarts, which leaves id -1 free for the
        	// next restartLoader from SyncDataTask.
        	getLoaderManager().destroyLoader(-1);
        	mCriteria = "2=2";
    		getLoaderManager().restartLoader(0, null, this);
        }
        else
        {
        	// Only the "2=2" marker is cleared; a search clause stays set, so the list keeps its
        	// filter.
        	if(mCriteria.equals("2=2"))
	        	mCriteria = "";
	        mLoading.setVisibility(View.GONE);
	        mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	mAdapter.swapCursor(null);
    }
    
    /**
     * Walks the view tree depth first and colours every TextView it reaches, white background and
     * black text, without descending into it; for a SearchView this reaches the inner text field
     * through its nested layouts.
     */
    private void changeSearchViewTextColor(View view) {
    	if (view != null) {
            if (view instanceof TextView) {
            	TextView tvEditText = (TextView)view;
            	tvEditText.setBackgroundColor(Color.WHITE);
            	tvEditText.setTextColor(Color.BLACK);
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
    	}
    }
	
    private void clearSelection(){
    	if(mSelectedView != null)
    	{
			mSelectedView.setSelected(false);
			mSelectedView.setBackgroundColor(getResources().getColor(R.color.White));
    	}
    }
    
    /**
     * Each text change rebuilds the filter: typing O'Neil gives "(Destination LIKE '%O''Neil%' OR
     * Customer LIKE '%O''Neil%' OR ArabicName LIKE '%O''Neil%')", and clearing the field sets ""
     * so every row returns.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener(){
	    
    	@Override
	    public boolean onQueryTextChange(String newText) {
    		clearSelection();
	    	if(TextUtils.isEmpty(newText)){
	    		mCriteria = "";
	        } else {
	        	// Escape quotes so the search text stays a literal
	        	String escaped = newText.replace("'", "''");
	        	mCriteria = "(Destination LIKE '%"+escaped+"%' OR Customer LIKE '%"+escaped+"%' OR ArabicName LIKE '%"+escaped+"%')";
	        }
	    	// restartLoader is used rather than initLoader, because initLoader would reuse the
	    	// existing loader and keep the old criteria.
	    	getLoaderManager().restartLoader(0, null, DeliveryOrdersListFragment.this);
	        return false;
	    }
	
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submitting adds nothing, because each keystroke has already run the query.
			return false;
		}

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The "1=1" marker tells onViewCreated that this is the first showing in Mode 1, so a sync
        // should run.
        mCriteria = "1=1";
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.delivery_orders_list_fragment, container, false);
    }
    
    /**
     * Called immediately after {@link #onCreateView}
     */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rvDeliveryOrders);
        // Use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Select a delivery order on click
        DeliveryOrdersCursorAdapter.OnItemClickListener clickListener = new DeliveryOrdersCursorAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view) {
				TextView tvId = (TextView) view.findViewById(R.id.tvVehicleRouteDetailId);
                String id = tvId.getText().toString();
                TextView tvETA = (TextView) view.findViewById(R.id.tvETAAtPOD_UTC);
                String ETAAtPOD_UTC = tvETA.getText().toString();
                TextView tvStatus = (TextView) view.findViewById(R.id.tvStatusId);
                String StatusID = tvStatus.getText().toString();
                mListener.onDeliveryOrderSelected(id, ETAAtPOD_UTC, StatusID);
			}
		};

        // specify an adapter.
        mAdapter = new DeliveryOrdersCursorAdapter( clickListener );
        mRecyclerView.setAdapter(mAdapter);

        // mLoading must be assigned before initLoader or the sync starts, because onCreateLoader
        // uses it.
        mLoading = (ProgressBar)view.findViewById(R.id.pbLoading);
                
        // In Mode 1 the list loads only through the sync path, and only while mCriteria is "1=1";
        // otherwise no loader is started here.
        if(Global.Mode == 1)
        {
        	if(mCriteria.equals("1=1"))
        		new SyncDataTask(this).execute();
        }
        else
        {
        	getLoaderManager().initLoader(-1, null, this);
        }
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	String userId = Global.UserId;
    	if(Global.Mode == 0)
    	{
    		// The subtitle shows the user id, plus "(offline)" when Global.Mode is 0 and the user
    		// type equals the compared constant.
    		if(Global.UserType == Global.AGILITY_USER_TYPE)
    			userId += "(offline)";
    	}
    	((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(userId);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.app_bar, menu);
        mMenu = menu;
        // The search view's inner text field gets recoloured each time the menu is inflated.
        SearchView searchView = (SearchView)menu.findItem(R.id.miSearch).getActionView();
        changeSearchViewTextColor(searchView);
    }
    
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
    	SearchView searchView = (SearchView)menu.findItem(R.id.miSearch).getActionView();
    	// The listener is reattached on every menu preparation; for other user types the
    	// change-password item is hidden.
    	searchView.setOnQueryTextListener(queryListener);
    	if(Global.UserType != Global.AGILITY_USER_TYPE)
    		menu.findItem(R.id.miChangePassword).setVisible(false);
    }

	/**
	 * As an inner class it reaches the fragment's getActivity and getLoaderManager directly, as
	 * well as through the fragment field.
	 */
	class SyncDataTask extends AsyncTask<Object, Object, Object>
	{
		DeliveryOrdersListFragment fragment;
		// taken while the fragment is attached: it may be detached before the task ends
		final ContentResolver cr = getActivity().getContentResolver();
		
		public SyncDataTask(DeliveryOrdersListFragment fragment)
		{
			this.fragment = fragment;
		}
	
		@Override
		protected Object doInBackground(Object... params) 
		{
			try {
				// Upload failures are only logged, so onPostExecute reloads the list whether or
				// not the upload succeeded.
				SyncData.uploadDeliveries(cr);
			} catch (RemoteException | IOException e) {
				Log.d("", e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The reload runs only while the fragment is still attached, and loader -1 then chains
			// to loader 0 through onLoadFinished.
			if (getActivity() != null)
				getLoaderManager().restartLoader(-1, null, fragment);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The soft keyboard is hidden before any item is handled, which needs the fragment's view
    	// to exist.
    	InputMethodManager inputManager = (InputMethodManager) 
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    	inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0); 
    	
    	switch(item.getItemId())
    	{
    		case R.id.miSync:
		        clearSelection();
		    	// Resetting to "1=1" drops any search filter, so the reload after the sync shows
		    	// every order; the item is consumed even when offline and no sync starts.
		    	mCriteria = "1=1";
		    	if(isConnected())
		    		new SyncDataTask(this).execute();
    			return true;
    		case R.id.miCloseTrip:
    			mActionListener.onItemActionClick( 115 );
    			return true;
    		case  R.id.miChangePassword:
    			mActionListener.onItemActionClick( 114 );
    			return true;
    		case R.id.miSignOut:
    			mActionListener.onItemActionClick( 200 );
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    }
    
    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isConnected(){
        ConnectivityManager cm =
            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isConnected();
        return isConnected;
     }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that lacks either interface fails here at attach time rather than later on a
		// click.
		try {
            mListener = (OnDeliveryOrderSelectedListener) activity;
            mActionListener = (OnItemActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener");
        }
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	public void onListItemClick(View v) {
	}

}

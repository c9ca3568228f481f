/*
 * Shows orders grouped by status in an expandable list, with groups from a status cursor and
 * children loaded through the fragment's LoaderManager. Each time a group's children are
 * requested, getChildrenCursor records the status id and group position in mGroupMap and starts or
 * restarts the loader whose id is that status id; the call itself returns no cursor. getGroupMap
 * exposes that map so loader results keyed by status id can be matched to a group position.
 * Filtering returns only the statuses that have at least one order whose DeliveryNo starts with
 * the typed text.
 */
package dsv.microtransportDelivery.viewer;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.DatabaseAdapter;

import java.util.HashMap;

public class DriverOrdersTreeAdapter extends SimpleCursorTreeAdapter implements Filterable {
    
    private final String   LOG_TAG = getClass().getSimpleName().toString();
    /**
     * Last filter clause built by runQueryOnBackgroundThread, or "" when the constraint was null.
     */
    private String mConstraint = "";
    private OrdersExpandListFragment mFragment;
    /**
     * Keys are status ids and values are group positions; a status seen again at a new position
     * overwrites its old entry.
     */
    protected final HashMap<Integer, Integer> mGroupMap;
    
    public DriverOrdersTreeAdapter( OrdersExpandListFragment fragment,
                                       int groupLayout, int childLayout, String[] groupFrom,
                                       int[] groupTo, String[] childrenFrom, int[] childrenTo   ) {
        // No group cursor is given at construction, so the list starts empty.
        super(fragment.getActivity(), null, groupLayout, groupFrom, groupTo, childLayout, childrenFrom,
                childrenTo);
        mFragment = fragment;

        // Status id to group position map, filled as child cursors are requested
        mGroupMap = new HashMap<Integer, Integer>();
    }
    
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        final int position = groupCursor.getPosition();
        // The status id doubles as the loader id, so each group has its own loader.
        final int statusId = groupCursor.getInt(groupCursor.getColumnIndex("OrderStatusId"));
        mGroupMap.put(statusId, position);
        Loader loader = mFragment.getLoaderManager().getLoader(statusId);
        // An existing, non-reset loader is restarted so it queries again; otherwise initLoader
        // creates it.
        if(loader != null && !loader.isReset()){
            mFragment.getLoaderManager().restartLoader(statusId, null, mFragment);
        }
        else
        	mFragment.getLoaderManager().initLoader(statusId, null, mFragment);
        
        // Returning null means this call attaches no child cursor; the group's children come only
        // from the loader just started.
        return null;
    }
    
    public HashMap<Integer, Integer> getGroupMap() {
        return mGroupMap;
    }
    
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor,
            boolean isLastChild) 
    {
        setTexts(cursor, view);
    }
    
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor,
            boolean isExpanded) 
    {
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // The label joins the name and the count, so Name "X" with OrdersCount "3" reads "X(3)".
        tv.setText(cursor.getString(cursor.getColumnIndex("Name")) + "(" + cursor.getString(cursor.getColumnIndex("OrdersCount")) + ")");
    }
    
    /**
     * Unlike the list adapters, this sets texts only, with no strikethrough or colour styling, and
     * skips any view the layout lacks.
     */
    private void setTexts(Cursor cursor,View convertView)
	{
		String DeliveryNo = cursor.getString(cursor.getColumnIndex("DeliveryNo"));
		String Destination = cursor.getString(cursor.getColumnIndex("Destination"));
		String WaybillNo = cursor.getString(cursor.getColumnIndex("WaybillNo"));
		String Customer = cursor.getString(cursor.getColumnIndex("Customer"));
		String ArabicName = cursor.getString(cursor.getColumnIndex("ArabicName"));
		String Status = cursor.getString(cursor.getColumnIndex("Status"));
        String OperatorRequired = cursor.getString(cursor.getColumnIndex("OperatorRequired"));

        LinearLayout llActions = (LinearLayout) convertView.findViewById(R.id.actions_list_item);

        TextView deliveryNumber = (TextView) convertView.findViewById(R.id.tvDeliveryNo);
		if(deliveryNumber != null)
			deliveryNumber.setText(DeliveryNo);

        TextView tvWaybillNo = (TextView) convertView.findViewById(R.id.tvWaybillNo);
        if(tvWaybillNo != null)
            tvWaybillNo.setText(WaybillNo);

		TextView tvCustomer = (TextView) convertView.findViewById(R.id.tvCustomer);
		if(tvCustomer != null)
			tvCustomer.setText(Customer);

		TextView tvCustomerArabic = (TextView) convertView.findViewById(R.id.tvCustomerArabic);
		if(tvCustomerArabic != null)
			tvCustomerArabic.setText(ArabicName);

		TextView tvDestination = (TextView) convertView.findViewById(R.id.tvDestination);
		if(tvDestination != null)
			tvDestination.setText(Destination);

		TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
		if(tvStatus != null)
			tvStatus.setText(Status);

        TextView tvOperatorRequired = (TextView) convertView.findViewById(R.id.tvOperatorRequired);
        if(tvOperatorRequired != null)
            tvOperatorRequired.setText(OperatorRequired);
	}
    
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
	{
		// A set FilterQueryProvider replaces the status query below.
		if(getFilterQueryProvider() != null)
		{
			return(getFilterQueryProvider().runQuery(constraint));
		}
		
		String where = null;		
		String[] args = null;
		
		// For constraint "ab" the selection becomes "OrderStatusId IN (SELECT OrderStatus FROM
		// Orders WHERE UPPER(DeliveryNo) GLOB ?)" with argument "AB*", so only statuses with a
		// matching order remain; a null constraint returns every status.
		if(constraint != null)		
		{
			StringBuilder buf = new StringBuilder();
            buf.append("UPPER(");
			buf.append("DeliveryNo");
			buf.append(") GLOB ?");
			where = buf.toString();
			
			args = new String[] { constraint.toString().toUpperCase() + "*" };
		}
		mConstraint = where == null ? "" : where;
		
		// the statuses that have orders matching the filter
		return mFragment.getActivity().getContentResolver().query(DatabaseAdapter.ORDER_STATUSES_URI, null,
				where == null ? null : "OrderStatusId IN (SELECT OrderStatus FROM Orders WHERE " + where + ")", args, null);
	}
}

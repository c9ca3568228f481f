/*
 * Binds order rows from a cursor into a list layout. setTexts copies seven columns into same-named
 * text views and then styles the row by Status: "1" gives black text with the actions layout
 * visible, and any other value gives grey strikethrough text with the actions hidden. newView
 * inflates the given layout and binds it at once, while bindView rebinds recycled rows. Filtering
 * uses a FilterQueryProvider if one is set; otherwise it queries the orders URI for a
 * case-insensitive DeliveryNo prefix.
 */
package dsv.microtransportDelivery.viewer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.DatabaseAdapter;

public class DriverOrdersAdapter extends SimpleCursorAdapter implements Filterable {

	/**
	 * The layout id is kept because newView inflates it itself instead of relying on the
	 * superclass.
	 */
	private int layout;
	private Context context;

	public DriverOrdersAdapter(Context context_, int layout_, Cursor c, String[] from, int[] to) {
		super(context_, layout_, c, from, to);
		this.context = context_;
		this.layout = layout_;
	}
	
	/**
	 * Text assignment is guarded against missing views, but the styling block dereferences them
	 * and Status without checks, so the layout needs all five styled text views plus
	 * actions_list_item, and Status must be non-null.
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

        // Both branches set the flags, colour and visibility explicitly, because recycled rows
        // would otherwise keep the strikethrough or hidden actions from their previous order.
        if(Status.equals("1"))//active
        {
            // Masking with the inverted flag removes only the strikethrough bit and keeps the
            // view's other paint flags.
            deliveryNumber.setPaintFlags(deliveryNumber.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            deliveryNumber.setTextColor(Color.BLACK);
            tvCustomer.setPaintFlags(tvCustomer.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            tvCustomer.setTextColor(Color.BLACK);
            tvCustomerArabic.setPaintFlags(tvCustomerArabic.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            tvCustomerArabic.setTextColor(Color.BLACK);
            tvWaybillNo.setPaintFlags(tvWaybillNo.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            tvWaybillNo.setTextColor(Color.BLACK);
            tvDestination.setPaintFlags(tvDestination.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            tvDestination.setTextColor(Color.BLACK);
            llActions.setVisibility(View.VISIBLE);
        }
        else
        {
            deliveryNumber.setPaintFlags(deliveryNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            deliveryNumber.setTextColor(Color.GRAY);
            tvCustomer.setPaintFlags(tvCustomer.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvCustomer.setTextColor(Color.GRAY);
            tvCustomerArabic.setPaintFlags(tvCustomerArabic.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvCustomerArabic.setTextColor(Color.GRAY);
            tvWaybillNo.setPaintFlags(tvWaybillNo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvWaybillNo.setTextColor(Color.GRAY);
            tvDestination.setPaintFlags(tvDestination.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvDestination.setTextColor(Color.GRAY);
            llActions.setVisibility(View.GONE);
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Binds from the adapter's own cursor at its current position, not from the cursor
		// parameter.
		Cursor dboCursor = this.getCursor();
		View layout = LayoutInflater.from(context).inflate(this.layout, parent, false);
		setTexts(dboCursor, layout);
		return layout;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		setTexts(c, view);

	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
	{
		// A FilterQueryProvider, if set, fully replaces the default query below.
		if(getFilterQueryProvider() != null)
		{
			return(getFilterQueryProvider().runQuery(constraint));
		}
		
		StringBuilder where = null;		
		String[] args = null;
		
		// A null constraint queries with no selection, returning every order.
		if(constraint != null)		
		{
			where = new StringBuilder();
            where.append("UPPER(");
			where.append("DeliveryNo");
			where.append(") GLOB ?");
			// GLOB is case-sensitive, so both sides are uppercased: constraint "ab" becomes
			// argument "AB*" and matches DeliveryNo "ab123".
			args = new String[] { constraint.toString().toUpperCase() + "*" };
		}
		
		return(context.getContentResolver().query(DatabaseAdapter.ORDERS_URI, null,
                where == null ? null : where.toString(),
                args, null));
	}
}

/*
 * Binds one cursor row of the delivery orders list to a row view showing customer and destination,
 * order count, description, a clock-time ETA and a status label. Views are looked up once in the
 * constructor, and setData runs on every bind, so it first resets the colors and ETA visibility
 * that a completed row changes.
 */
package dsv.microtransportDelivery.viewer;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeliveryOrderViewHolder extends RecyclerView.ViewHolder  {
    public TextView tvConsignee ;
    public TextView tvConsigneeArabic ;
    public TextView tvOrderDescription ;
    public TextView tvNoOfOrders ;
    /**
     * These views hold raw row values; the click listener receives the whole item view, so the id,
     * UTC ETA and status code can be read back from it.
     */
    public TextView tvVehicleRouteDetailId ;
    public TextView tvETAAtPOD ;
    public TextView tvETAAtPOD_UTC;
    public TextView tvStatusId ;
    public TextView tvStatus ;

    public DeliveryOrderViewHolder(final View itemView) {
        super(itemView);
        tvConsignee = (TextView) itemView.findViewById(R.id.tvConsignee);
        tvConsigneeArabic = (TextView) itemView.findViewById(R.id.tvConsigneeArabic);
        tvNoOfOrders = (TextView) itemView.findViewById(R.id.tvOrdersCount);
        tvVehicleRouteDetailId = (TextView) itemView.findViewById(R.id.tvVehicleRouteDetailId);
        tvETAAtPOD = (TextView) itemView.findViewById(R.id.tvETAAtPOD);
        tvETAAtPOD_UTC = (TextView) itemView.findViewById(R.id.tvETAAtPOD_UTC);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvStatusId = (TextView) itemView.findViewById(R.id.tvStatusId);
        tvOrderDescription = (TextView) itemView.findViewById(R.id.tvOrderDescription);
    }

    public void setData(Cursor c){
        // Reset because a recycled holder may still show gray text and a hidden ETA from a status
        // 4 row.
        tvConsignee.setTextColor(Color.BLACK);
        tvConsigneeArabic.setTextColor(Color.BLACK);
        tvETAAtPOD.setVisibility(View.VISIBLE);
        // Customer and destination are joined with a hyphen, so "Store" and "North" show as
        // "Store-North".
        tvConsignee.setText(c.getString(c.getColumnIndex("Customer"))+"-"+c.getString(c.getColumnIndex("Destination")));
        tvNoOfOrders.setText(c.getString(c.getColumnIndex("OrdersCount")));
        tvVehicleRouteDetailId.setText(c.getString(c.getColumnIndex("VehicleRouteDetailId")));
        tvConsigneeArabic.setText(c.getString(c.getColumnIndex("ArabicName")));
        tvOrderDescription.setText(c.getString(c.getColumnIndex("OrderDescription")));
        // The ETA is stored as milliseconds since the epoch in text form. An empty string shows no
        // time, and non-numeric text makes Long.valueOf throw NumberFormatException.
        String etaUTC = c.getString(c.getColumnIndex("ETAAtPOD_utc"));
        tvETAAtPOD_UTC.setText(etaUTC);
        Calendar cal = Calendar.getInstance();
        if(!etaUTC.equals("")) {
            cal.setTimeInMillis(Long.valueOf(etaUTC));
            // Shown as 24-hour time in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            tvETAAtPOD.setText(sdf.format(cal.getTime()));
        } else {
            tvETAAtPOD.setText("");
        }

        String status = c.getString(c.getColumnIndex("Status"));
        tvStatusId.setText(status);
        // The status is compared as text; the labels name the next step, matching the swipe button
        // that the detail screen shows for the same status.
        switch (status){
            case "0":
                tvStatus.setText("Check In");
                break;
            case "1":
                tvStatus.setText("Offload / بدء التنزيل");
                break;
            case "2":
                tvStatus.setText("Deliver / تسليم");
                break;
            case "3":
                tvStatus.setText("Check Out");
                break;
            // Completed rows are grayed, and their ETA is made INVISIBLE rather than GONE, so the
            // row keeps its layout space.
            case "4":
                tvStatus.setText("Completed");
                tvConsignee.setTextColor(Color.GRAY);
                tvConsigneeArabic.setTextColor(Color.GRAY);
                tvETAAtPOD.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Each bind installs a new click listener that replaces the previous one.
     */
    public void setOnItemClickListener(final DeliveryOrdersCursorAdapter.OnItemClickListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view);
            }
        });
    }
}

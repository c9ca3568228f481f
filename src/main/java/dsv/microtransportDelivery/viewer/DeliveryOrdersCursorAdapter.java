/*
 * Feeds delivery order cursor rows into a RecyclerView through DeliveryOrderViewHolder. The single
 * click listener given to the constructor is attached to each row at bind time.
 */
package dsv.microtransportDelivery.viewer;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dsv.microtransportDelivery.R;

public class DeliveryOrdersCursorAdapter  extends BaseCursorAdapter<DeliveryOrderViewHolder> {

    private final OnItemClickListener listener;

    public interface OnItemClickListener {

        void onItemClick(View itemView);
    }

    /**
     * The listener stays fixed for the adapter's lifetime and is handed to each holder in
     * onBindViewHolder.
     */
    public DeliveryOrdersCursorAdapter(OnItemClickListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    public  DeliveryOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.delivery_orders_list_item, parent, false);

        return new DeliveryOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeliveryOrderViewHolder viewHolder, Cursor cursor) {
        viewHolder.setData(cursor);
        viewHolder.setOnItemClickListener(listener);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void swapCursor(Cursor cursor) {
        super.swapCursor(cursor);
    }

    /**
     * Ids are row positions, so they change whenever the cursor's row order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position and inflates a new one for each new position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

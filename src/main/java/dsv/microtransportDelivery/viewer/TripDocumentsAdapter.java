/*
 * Feeds a RecyclerView with trip documents. Each row is inflated from the layout id given to the
 * constructor, shows the document's DocumentName, and hands its TripDocument to the caller's
 * listener when tapped. The adapter keeps the caller's list itself rather than a copy, so the item
 * count and each bind reflect whatever that list holds at the moment of the call.
 */
package dsv.microtransportDelivery.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.data.TripDocument;

import java.util.ArrayList;

public class TripDocumentsAdapter extends RecyclerView.Adapter<TripDocumentsAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(TripDocument item);
    }

    private final int mLayoutId;
    /**
     * Holds the caller's list by reference, so changes the caller makes to it show up here.
     */
    private final ArrayList<TripDocument> mItems;
    private final OnItemClickListener mListener;

    public TripDocumentsAdapter(int layoutId, ArrayList<TripDocument> items, OnItemClickListener listener) {
        mLayoutId = layoutId;
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TripDocument item = mItems.get(position);
        holder.tvDocumentName.setText(item.DocumentName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is captured at bind time. Each bind replaces the row's listener, so a
                // recycled row reports its current item.
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDocumentName;

        ViewHolder(View itemView) {
            super(itemView);
            // The layout id given to the adapter must contain a TextView with id tvDocumentName.
            tvDocumentName = (TextView) itemView.findViewById(R.id.tvDocumentName);
        }
    }
}

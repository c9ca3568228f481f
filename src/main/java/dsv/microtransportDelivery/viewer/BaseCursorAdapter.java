/*
 * RecyclerView adapter over a database Cursor. The position-based bind moves the cursor to that
 * row and hands it to the subclass's cursor bind, and a null cursor counts as zero items.
 */
package dsv.microtransportDelivery.viewer;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public BaseCursorAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Replaces the cursor and redraws every row; the previous cursor is not closed here.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }
}

/*
 * Fills a GridView with one cell per image URI, each with a cropped thumbnail loaded by Glide and
 * a checkbox. Selection is kept in a string list parallel to the URIs, "y" for checked and "0" for
 * cleared. The adapter changes that list in place and exposes it through getSelectedList so its
 * owner can return it. Tapping a thumbnail opens the image in an external viewer.
 */
package dsv.microtransportDelivery.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import dsv.microtransportDelivery.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<Uri> bitmapUriList;
    /**
     * Must hold an entry for every URI position, because getView reads it by position. Any value
     * other than "y" shows as unchecked.
     */
    private ArrayList<String> selectedImagesList;

    public ImageAdapter(Context c, ArrayList<Uri> lst, ArrayList<String> selected) {
        context = c;
        bitmapUriList = lst;
        selectedImagesList = selected;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return bitmapUriList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public ArrayList<String> getSelectedList() {
        return selectedImagesList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.gallery_item, null);
            holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cells are recycled, so the current position is stored as each view's id. The click
        // listeners read it back from the clicked view rather than capturing a position that may
        // belong to an earlier binding.
        holder.checkbox.setId(position);
        holder.imageview.setId(position);
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                int id = cb.getId();
                if (cb.isChecked()) {
                    // Writes straight into the list passed to the constructor, which
                    // getSelectedList returns as the same reference.
                    selectedImagesList.set(id, "y");
                }
                else {
                    selectedImagesList.set(id, "0");
                }
            }
        });

        holder.imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                Intent newIntent = new Intent();
                newIntent.setAction(android.content.Intent.ACTION_VIEW);
                newIntent.setDataAndType(bitmapUriList.get(id), "image/*");
                // The read grant lets the receiving viewer open a content URI it could not
                // otherwise access.
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(newIntent);
            }
        });

        holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.imageview.setMaxHeight(150);
        Glide.with(context)
                .load(bitmapUriList.get(position))
                .into(holder.imageview);

        // setChecked does not fire the OnClickListener, so restoring the box from the list here
        // never writes back into the list.
        if (selectedImagesList.get(position).equals("y")) {
            holder.checkbox.setChecked(true);
        }
        else {
            holder.checkbox.setChecked(false);
        }
        holder.id = position;
        return convertView;
    }

    class ViewHolder {
        ImageView imageview;
        CheckBox checkbox;
        int id;
    }
}

/*
 * Shows the rating screen's photo thumbnails in a grid, each with a delete icon. The owning screen
 * passes its thumbnail list through update, and the grid reads that same list until the next
 * update. Tapping a delete icon only reports the position and the "DELETE" type to the listener;
 * removing the photo and calling update again is left to the listener.
 */
package com.norlavex.android.module.order.rating;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.interfaces.AdapterCallbackInterface;
import com.norlavex.android.system.library.view.SquaredImageView;

import java.util.ArrayList;
import java.util.List;

public class RatingImageGridAdapter extends BaseAdapter {
    public static final String INNER_CLICK_DEL = "DELETE";

    private List<Bitmap> images;
    private AdapterCallbackInterface listener;
    private LayoutInflater create_inflate;
    private Context ct;

    // initialize objects pointers, etc...
    public RatingImageGridAdapter(AdapterCallbackInterface param_listener, Context param_context) {
        // Starts empty, so the grid shows no cells until update is called.
        images = new ArrayList<>();
        listener = param_listener;
        ct = param_context;
        create_inflate = LayoutInflater.from(param_context);
    }

    // REQUIRED
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.griditem_rating_image, null);
            viewHolder.photo = (SquaredImageView) convertView.findViewById(R.id.order_rating_image_griditem);
            viewHolder.btnDelete = (ImageView) convertView.findViewById(R.id.order_rating_image_griditem_del);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled cell gets the bitmap and click listener for its new position here, so a
        // delete always reports the position the cell now shows.
        Bitmap image = images.get(position);
        viewHolder.photo.setImageBitmap(image);
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onInnerClick(position, INNER_CLICK_DEL);
            }
        });
        return convertView;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, then asks the grid to redraw.
     */
    public void update(List<Bitmap> params) {
        images = params;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Bitmap getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id changes when an earlier photo is deleted.
        return position;
    }

    static class ViewHolder {
        private SquaredImageView photo;
        private ImageView btnDelete;
    }
}

/*
 * Feeds a list with one description row followed by one row per tour image, with both kinds drawn
 * from the same item layout by switching which part is visible. update swaps in a new
 * TourDetailsObject and asks the list to redraw, and getCount and getView both read that object on
 * every call. Position 0 maps to the long description and position n to images.get(n - 1). Image
 * rows build a URL from two string resources plus the image's cat and key, and hand it to
 * ImageLoader, which fills the recycled ImageView.
 */
package com.norlavex.android.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.system.object.TourDetailsObject;
import com.norlavex.android.system.object.TourImageObject;

public class TourIntroListAdapter extends BaseAdapter {
    /**
     * Replaced whole by update; getCount and getView read it directly, so they always see the last
     * object passed in.
     */
    private TourDetailsObject tour = new TourDetailsObject();

    private Context ct;

    LayoutInflater create_inflate;

    public TourIntroListAdapter(Context c) {
        ct = c;
        create_inflate = LayoutInflater.from(c);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_tour_intro, null);
            holder.desc_panel = (LinearLayout)convertView.findViewById(R.id.tour_intro_listitem_desc_panel);
            holder.desc = (TextView)convertView.findViewById(R.id.tour_intro_listitem_desc);
            holder.image = (ImageView)convertView.findViewById(R.id.tour_intro_listitem_image);
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Position 0 is the description row and each later position p shows image p - 1, so with 3
        // images getCount is 4 and position 3 shows images.get(2).
        if (position == 0) {
            holder.desc.setText(tour.descLong);

            holder.desc_panel.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
        } else {
            TourImageObject img = tour.images.get(position - 1);

            holder.desc_panel.setVisibility(View.GONE);
            // A thumbnail entry still takes a row, but its image view is hidden and the
            // description panel is gone, so the row shows neither.
            holder.image.setVisibility(img.thumb ? View.GONE : View.VISIBLE);

            // An empty key or a thumbnail loads nothing, so a recycled ImageView is cleared of any
            // earlier bitmap.
            if (img.key.length() > 0 && !img.thumb) {
                // URL is api root, then image-load path, then cat, a slash and key.
                String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) +
                        img.cat + "/" + img.key;

                ImageLoader.getInstance().displayImage(url, holder.image);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageDrawable(null);
            }
        }

		return convertView;
	}

    public void update(TourDetailsObject tour) {
        this.tour = tour;
        notifyDataSetChanged();
    }

    public int getCount() {
        // One extra row for the description at position 0.
        return tour.images.size() + 1;
    }

    public Object getItem(int position) {
        // Returns the position itself, not the image or description.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        private LinearLayout desc_panel;
        private TextView desc;
        private ImageView image;
    }
}

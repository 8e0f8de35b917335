/*
 * Turns a list of themes into rows that each hold one aspect-ratio image, loaded from the theme's
 * banner category and key or set to the app icon when the key is empty. update must be called
 * before getCount, getItem or getView, since the list starts unset.
 */
package com.norlavex.android.module.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.ThemeBasicEntity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.library.view.AspectRatioImageView;

import java.util.List;

public class HomepageThemeListAdapter extends BaseAdapter {

    private LayoutInflater create_inflate;
    private Context ct;
    /**
     * Null until update is called, and replaced by reference on each update.
     */
    private List<ThemeBasicEntity> themes;

    public HomepageThemeListAdapter(Context context) {
        this.create_inflate = LayoutInflater.from(context);

        ct = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up the image only when no recycled view is passed; a recycled view
        // carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_homepage_theme, null);

            holder.photo = (AspectRatioImageView)convertView.findViewById(R.id.homepage_theme_item_image);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The category and key are joined with "/" before being handed to genImageURL; with
        // category "cat" and key "k1" the argument is "cat/k1".
        ThemeBasicEntity theme = themes.get(position);
        String imageKey = theme.banner_key;
        if (imageKey.length() > 0) {
            // The URL is built as image root, then the image-load path, then the theme's category,
            // "/" and the key. An empty key falls back to the app icon.
            String url = HttpRequestHelper.genImageURL(ct, theme.banner_cat + "/" + imageKey);
            ImageLoader.getInstance().displayImage(url, holder.photo);
        }
        else {
            holder.photo.setImageResource(R.mipmap.app_icon);
        }


        return convertView;
    }

    public void update(List<ThemeBasicEntity> themes) {
        this.themes = themes;
        this.notifyDataSetChanged();
    }

    static class ViewHolder {
        private AspectRatioImageView photo;
    }

    /**
     * Every theme in the list gets a row.
     */
    public int getCount() {
        return themes.size();
    }

    public ThemeBasicEntity getItem(int position) {
        return themes.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
}

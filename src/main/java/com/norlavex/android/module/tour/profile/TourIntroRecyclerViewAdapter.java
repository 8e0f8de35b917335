/*
 * Shows a tour's introduction as one scrolling list, where row 0 is the description text and each
 * later row is one photo. update() takes a TourDetailsEntity and picks the long description,
 * falling back to the short one when it is empty. It keeps only the images that are not thumbnails
 * and have a key, then refreshes the list. Image rows load their picture through the shared
 * ImageLoader from a URL built by HttpRequestHelper. Tapping a photo opens BrowseImageActivity
 * with every image URL and the index of the tapped photo.
 */
package com.norlavex.android.module.tour.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourDetailsEntity;
import com.norlavex.android.entity.tour.TourImageEntity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.activity.BrowseImageActivity;

import java.util.ArrayList;
import java.util.List;

public class TourIntroRecyclerViewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>
{
    /**
     * Row kinds: their ordinal() values are what getItemViewType returns and what
     * onCreateViewHolder compares against.
     */
    public enum ITEM_TYPE
    {
        ITEM_TYPE_IMAGE,
        ITEM_TYPE_TEXT,
    }

    private Context ct;

    private String longDesc = "";
    /**
     * Holds only the filtered images. Image row p shows images.get(p - 1) because row 0 is the
     * text.
     */
    private List<TourImageEntity> images = new ArrayList<>();
    private DisplayImageOptions imageLoaderOptions;


    public TourIntroRecyclerViewAdapter(Context context)
    {
        ct = context;

        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves bitmap
        // memory but drops alpha. Images are cached both in memory and on disk, so scrolling back
        // does not fetch them again.
        imageLoaderOptions = new DisplayImageOptions.Builder().
                bitmapConfig(Bitmap.Config.RGB_565).
                cacheOnDisk(true).
                cacheInMemory(true).
                build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Any view type other than the image ordinal gets the text layout.
        return viewType == ITEM_TYPE.ITEM_TYPE_IMAGE.ordinal()
                ? new IntroImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_intro_image, parent, false))
                : new IntroTextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_intro_text, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        if(holder instanceof IntroTextViewHolder)
        {
            IntroTextViewHolder h = (IntroTextViewHolder) holder;
            h.desc.setText(longDesc);
        }
        else if(holder instanceof IntroImageViewHolder)
        {
            IntroImageViewHolder h = (IntroImageViewHolder) holder;
            TourImageEntity image = images.get(position - 1);

            // The placeholder is set first so a recycled holder does not keep showing the previous
            // row's photo while the new one loads.
            h.image.setImageResource(R.mipmap.app_image_default);

            // The counter leaves out the text row. With 3 images getItemCount() is 4, so row 2
            // reads "2 / 3" after the app name and spaces.
            h.order.setText(ct.getString(R.string.app_name) + "   " + position + " / " + (getItemCount() - 1));

            // This is the same filter as update(), and an entry that fails it keeps the
            // placeholder.
            if(image.key.length() > 0 && !image.thumb)
            {
                String url = HttpRequestHelper.genImageURL(ct, image.cat + "/" + image.key);
                ImageLoader.getInstance().displayImage(url,
                        new ImageViewAware(h.image, false),
                        imageLoaderOptions);
            }

            h.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // URLs are built for every image in list order, so the browser's index
                    // position - 1 points at the tapped photo.
                    ArrayList<String> urls = new ArrayList<>();
                    for(int i = 0; i < images.size(); i++)
                    {
                        String url = HttpRequestHelper.genImageURL(ct, images.get(i).cat + "/" + images.get(i).key);
                        urls.add(url);
                    }

                    Intent intent = new Intent(ct, BrowseImageActivity.class);
                    intent.putExtra("image_urls",  urls);
                    intent.putExtra("current_pos", position - 1);
                    ct.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // The first row holds the description, the images follow it.
        if(position == 0)
        {
            return ITEM_TYPE.ITEM_TYPE_TEXT.ordinal();
        }
        else
        {
            return ITEM_TYPE.ITEM_TYPE_IMAGE.ordinal();
        }
    }

    @Override
    public int getItemCount()
    {
        // One extra row holds the description, so with no images the list still shows the text
        // row.
        return images.size() + 1;
    }

    public void update(TourDetailsEntity tourDetailsObject)
    {
        // Falls back to the short description when the long one is empty.
        longDesc = tourDetailsObject.descLong.length() > 0 ? tourDetailsObject.descLong : tourDetailsObject.descShort;

        // A fresh list replaces the old one. Thumbnails and entries with an empty key are dropped
        // here, so row numbering counts only the photos that can be shown.
        images = new ArrayList<>();
        for(int i = 0; i < tourDetailsObject.images.size(); i++)
        {
            TourImageEntity image = tourDetailsObject.images.get(i);
            if(!image.thumb && image.key.length() > 0) images.add(image);
        }

        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public static class IntroImageViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView image;
        public TextView order;

        public IntroImageViewHolder(View itemView)
        {
            super(itemView);
            image    = (ImageView) itemView.findViewById(R.id.tour_intro_listitem_image_iv);
            order    = (TextView)  itemView.findViewById(R.id.tour_intro_listitem_image_order);
        }
    }

    public static class IntroTextViewHolder extends RecyclerView.ViewHolder
    {
        public TextView desc;

        public IntroTextViewHolder(View itemView)
        {
            super(itemView);
            desc  = (TextView) itemView.findViewById(R.id.tour_intro_listitem_text_desc);
        }
    }
}

/*
 * Binds a list of tour ratings into reusable list rows, each holding its looked-up views in a
 * ViewHolder stored as the row's tag. getView fills one row per call: the text fields, a star
 * score clamped at zero, and the rater photo through the shared ImageLoader. It then fills the
 * five comment rows through bindComment and rebuilds the row of photo thumbnails. update and
 * append change the backing list and call notifyDataSetChanged, which makes the list call getCount
 * and getView again.
 */
package com.norlavex.android.module.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourRatingEntity;
import com.norlavex.android.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of tour ratings: rater, date, score, the five comments (an empty one is hidden) and the
 * rating's photos.
 */
public class TourRatingListAdapter extends BaseAdapter {
    /**
     * Used to build image URLs, to create thumbnail ImageViews and to read the screen density for
     * their size.
     */
    private Context ct;
    private LayoutInflater create_inflate;
    /**
     * Starts empty, so the list shows no rows until update or append is called.
     */
    private List<TourRatingEntity> ratings = new ArrayList<>();

    public TourRatingListAdapter(Context context) {
        ct = context;
        create_inflate = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; passing false lets the parent
        // supply layout params without attaching the row twice.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_tour_rating, parent, false);
            holder.photo = (ImageView) convertView.findViewById(R.id.tour_rating_item_photo);
            holder.name = (TextView) convertView.findViewById(R.id.tour_rating_item_name);
            holder.date = (TextView) convertView.findViewById(R.id.tour_rating_item_date);
            holder.score = (RatingBar) convertView.findViewById(R.id.tour_rating_item_score);
            holder.overall = (TextView) convertView.findViewById(R.id.tour_rating_item_overall);
            holder.guider = (TextView) convertView.findViewById(R.id.tour_rating_item_guider);
            holder.itinerary = (TextView) convertView.findViewById(R.id.tour_rating_item_itinerary);
            holder.dinner = (TextView) convertView.findViewById(R.id.tour_rating_item_dinner);
            holder.transport = (TextView) convertView.findViewById(R.id.tour_rating_item_transport);
            holder.images = (LinearLayout) convertView.findViewById(R.id.tour_rating_item_images);
            // Storing the holder lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TourRatingEntity rating = ratings.get(position);
        // A missing rater name shows as empty text rather than "null".
        holder.name.setText(rating.getRaterName() == null ? "" : rating.getRaterName());
        holder.date.setText(rating.getDate());
        // Negative scores are shown as zero stars, for example -1 becomes 0.
        holder.score.setRating(rating.getScore() < 0 ? 0 : rating.getScore());

        // A rating without a rater gives "null/null"; the default picture stays then, and a load
        // still running for the recycled row is cancelled.
        ImageLoader.getInstance().cancelDisplayTask(holder.photo);
        // The default is set before the conditional load, so a recycled row never keeps the
        // previous rater's picture.
        holder.photo.setImageResource(R.mipmap.app_image_default);
        // The null check on the name comes first, so the image is only examined for a rating that
        // has a rater.
        if (rating.getRaterName() != null && !rating.getRaterImage().startsWith("null")) {
            String url = HttpRequestHelper.genImageURL(ct, rating.getRaterImage());
            ImageLoader.getInstance().displayImage(url, holder.photo);
        }

        bindComment(holder.overall, rating.getCommentOverall());
        bindComment(holder.guider, rating.getCommentGuider());
        bindComment(holder.itinerary, rating.getCommentItinerary());
        bindComment(holder.dinner, rating.getCommentDinner());
        bindComment(holder.transport, rating.getCommentTransport());

        // Photo cells are rebuilt on every bind, since the count differs from row to row.
        holder.images.removeAllViews();
        List<String> images = rating.getImages();
        // Thumbnails are 64 dp square with a 4 dp gap; at density 2.0 that is 128 px cells with 8
        // px right margins.
        int size = (int) (64 * ct.getResources().getDisplayMetrics().density);
        int margin = (int) (4 * ct.getResources().getDisplayMetrics().density);
        for (int i = 0; i < images.size(); i++) {
            ImageView iv = new ImageView(ct);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, margin, 0);
            holder.images.addView(iv, params);
            // Each cell loads the thumbnail URL for its image, not the full-size one.
            ImageLoader.getInstance().displayImage(HttpRequestHelper.genImageThumbURL(ct, images.get(i)), iv);
        }
        // With no images the strip is removed from the layout so it leaves no blank space.
        holder.images.setVisibility(images.size() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Each comment TextView sits in a row with its label; an empty comment hides that row.
     */
    private void bindComment(TextView tv, String comment) {
        // The comment must not be null because its length is read, and the TextView's parent must
        // be a View since it is the part that is shown or hidden.
        tv.setText(comment);
        ((View) tv.getParent()).setVisibility(comment.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the given list itself, without copying it, so a later append adds into that same list.
     */
    public void update(List<TourRatingEntity> ratings) {
        this.ratings = ratings;
        notifyDataSetChanged();
    }

    /**
     * Adds the new ratings after the current ones, so paged results keep their order.
     */
    public void append(List<TourRatingEntity> ratings) {
        this.ratings.addAll(ratings);
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, found once when the row is inflated.
     */
    static class ViewHolder {
        private ImageView photo;
        private TextView name, date;
        private RatingBar score;
        private TextView overall, guider, itinerary, dinner, transport;
        private LinearLayout images;
    }

    @Override
    public int getCount() {
        return ratings.size();
    }

    @Override
    public TourRatingEntity getItem(int i) {
        return ratings.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a rating if the list is replaced.
        return position;
    }
}

/*
 * Drives the order-rating flow end to end under Robolectric, using inherited helpers to start
 * activities, poll conditions and pass results back. A fresh user's order is opened and its status
 * button starts RatingActivity, where star bars and comments are filled in. Submitting with the
 * dinner score unset must be refused with a toast while the screen stays open. Once that score is
 * set, two photos go through pickPhoto and the first is deleted. After a successful submit the
 * rating result is delivered to the info screen, which must then show status 700's text, and the
 * tour rating list's first row must carry both comments and one image.
 */
package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderDetailsEntity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.module.order.rating.RatingActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Rating an order (five scores required, comments, uploaded photos) moves it to rated. */
public class RatingTest extends OrderTestCase {

    @Test
    public void aRatingWithPhotosMovesTheOrderToRatedAndIsListed() throws Exception {
        int user = freshUser().getID();
        String code = server.createOrder(user, 103, 600, 1, "2024-02-01");
        final OrderInfoActivity info = openOrder(code);
        info.findViewById(R.id.order_info_status_btn).performClick();
        final RatingActivity rating = start(RatingActivity.class, nextStarted(RatingActivity.class));

        // star() taps child stars - 1 of the bar, so 5 taps the fifth star at index 4.
        star(rating, R.id.order_rating_overall_score_bar, 5);
        star(rating, R.id.order_rating_itinerary_score_bar, 4);
        star(rating, R.id.order_rating_guider_score_bar, 5);
        star(rating, R.id.order_rating_transport_score_bar, 3);
        // After three stars on the transport bar, its label must read "3 / 5".
        assertEquals("3 / 5", text(rating, R.id.order_rating_transport_score_tv));
        ((EditText) rating.findViewById(R.id.order_rating_overall_comment)).setText("雪山壮观，值得一去");
        ((EditText) rating.findViewById(R.id.order_rating_guider_comment)).setText("导游很专业");
        // Four bars are scored here and the dinner bar is not, so this submit must be rejected.
        rating.findViewById(R.id.order_rating_submit).performClick();
        assertEquals(app().getString(R.string.order_rating_score_empty), lastToast());
        assertFalse(rating.isFinishing());
        // The fifth required score, after which the next submit may succeed.
        star(rating, R.id.order_rating_dinner_score_bar, 4);

        // two photos uploaded, the first one removed again
        final GridView grid = (GridView) rating.findViewById(R.id.order_rating_image_gv);
        // The first photo follows the cropped-file path and the second the address-only path, so
        // both ways of answering the gallery are covered.
        pickPhoto(rating, 1, true);
        pickPhoto(rating, 2, false);
        // Deleting grid item 0 removes the first photo, leaving one of the two uploads.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.order_rating_image_griditem_del).performClick();
        assertEquals(1, grid.getAdapter().getCount());

        rating.findViewById(R.id.order_rating_submit).performClick();
        // The rating screen finishing is the sign that the server accepted the submit.
        waitFor("the rating sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rating.isFinishing();
            }
        });
        assertEquals(app().getString(R.string.order_rating_submit_y), lastToast());
        // Hands the rating screen's result back to the info screen so it reloads the order.
        deliver(info, rating);
        waitFor("the order rated", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the status label equals the text OrderDetailsEntity gives for status
                // 700.
                return text(info, R.id.order_info_status).equals(OrderDetailsEntity.getStatus(app(), 700));
            }
        });

        info.findViewById(R.id.order_info_status_btn).performClick();
        TourRatingListActivity ratings = start(TourRatingListActivity.class, nextStarted(TourRatingListActivity.class));
        final ListView list = (ListView) ratings.findViewById(R.id.tour_ratings_list);
        waitFor("the order's rating", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 1; // the rating and the load-more footer
            }
        });
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("雪山壮观，值得一去", text(row, R.id.tour_rating_item_overall));
        assertEquals("导游很专业", text(row, R.id.tour_rating_item_guider));
        // Only the second photo survives the deletion, so the row holds exactly one image view.
        assertEquals(1, ((LinearLayout) row.findViewById(R.id.tour_rating_item_images)).getChildCount());
    }

    /**
     * The bar's children are its stars, so stars counts from 1; passing 0 asks for child -1.
     */
    private static void star(Activity activity, int bar, int stars) {
        ((ViewGroup) activity.findViewById(bar)).getChildAt(stars - 1).performClick();
    }

    /**
     * Taps the photo button and answers the gallery with a cropped picture written where asked,
     * or, as a gallery that ignores the crop extras, with only the picked picture's address.
     */
    private void pickPhoto(RatingActivity rating, final int count, boolean addressOnly) throws Exception {
        rating.findViewById(R.id.order_rating_image_btn).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick request must carry an "output" address, where the cropped-file branch writes
        // its PNG.
        Uri output = pick.getParcelableExtra("output");
        assertNotNull(output);
        // A blank 512 by 512 picture is enough for the upload to proceed.
        Bitmap picture = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Uri picked = output;
        if (addressOnly) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            // System.nanoTime() makes each fake media address distinct, so a second registration
            // never reuses an earlier address.
            picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
            // Registering the PNG bytes lets the app read the picked address through its content
            // resolver, as it would from a real gallery.
            shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        } else {
            FileOutputStream out = new FileOutputStream(new File(output.getPath()));
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        // Replies to the pick request with RESULT_OK, carrying either the output address or the
        // registered media address.
        shadowOf(rating).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        final GridView grid = (GridView) rating.findViewById(R.id.order_rating_image_gv);
        waitFor("photo " + count + " uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // count is the running total expected after this upload, so the caller passes 1
                // and then 2.
                return grid.getAdapter().getCount() == count;
            }
        });
    }
}

/*
 * Opens three shared screens directly with their intent extras and checks each only by what it
 * shows. These are an image browser given a URL list and a start position, a full image loaded
 * from the server, and a text screen.
 */
package com.norlavex.android.system;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.activity.BrowseImageActivity;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.activity.ModalTextActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The shared screens that tours, chats and agents open: image pages, a full image, a long text. */
public class SystemScreensTest extends AppTestCase {

    @Test
    public void imagesAndTextOpenOnTheirOwnScreens() throws Exception {
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(HttpRequestHelper.genImageURL(app(), "product/p101_1.png"));
        urls.add(HttpRequestHelper.genImageURL(app(), "product/p101_2.png"));
        BrowseImageActivity browse = start(BrowseImageActivity.class, intent(BrowseImageActivity.class)
                .putStringArrayListExtra("image_urls", urls).putExtra("current_pos", 1));
        // "current_pos" is zero-based: position 1 of two URLs shows "2 / 2" (position plus one
        // over the size), and moving the pager to 0 gives "1 / 2".
        assertEquals("2 / 2", text(browse, R.id.system_browser_image_title));
        ((ViewPager) browse.findViewById(R.id.system_browser_image_pager)).setCurrentItem(0);
        assertEquals("1 / 2", text(browse, R.id.system_browser_image_title));

        FullImageActivity full = start(FullImageActivity.class,
                intent(FullImageActivity.class).putExtra("image_url", urls.get(0)));
        final ImageView image = (ImageView) full.findViewById(R.id.system_imagefull_image);
        // The full image arrives asynchronously, so the test waits until the ImageView holds a
        // drawable rather than checking right after start.
        waitFor("the picture from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });

        ModalTextActivity modal = start(ModalTextActivity.class,
                intent(ModalTextActivity.class).putExtra("display_text", "A long agent introduction."));
        // The text extra is shown unchanged in the content view.
        assertEquals("A long agent introduction.", text(modal, R.id.system_modal_text_content));
    }
}

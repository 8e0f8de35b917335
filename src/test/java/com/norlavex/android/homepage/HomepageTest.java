/*
 * Drives the homepage tab of the main screen after a login and a catalogue sync, clicking through
 * each section and checking the intent that every click starts through nextStarted. The ad slider,
 * featured ad, hot themes, month picks and hot tours are checked in page order. The month-pick
 * counts are compared against the statistics JSON fetched from the same server root the app uses.
 * A second test empties the product table before starting, to check that the page still builds
 * with no tours.
 */
package com.norlavex.android.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.main.MainActivity;
import com.norlavex.android.module.search.navi.SearchNaviActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.PublicSQLiteOpenHelper;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.activity.WebURLActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The homepage tab after the launch sync: ads, themes, month picks with their counts, hot tours. */
public class HomepageTest extends AppTestCase {

    @Test
    public void homepageShowsTheSyncedSectionsAndOpensTheirScreens() throws Exception {
        final TTAccount account = login("demo", "demo123");
        syncCatalogue();
        drainStarted();
        final MainActivity main = start(MainActivity.class, null);

        // Ads: ads 2 and 3 in the (cycling) slider, ad 1 as the featured ad once its image has loaded.
        BaseSliderView current = ((SliderLayout) main.findViewById(R.id.slider)).getCurrentSlider();
        // Whichever slide is current gets clicked, so the next assertions accept either of the two
        // slider ads rather than a fixed one.
        current.getView().performClick();
        Intent slide = nextStarted();
        assertEquals(WebURLActivity.class.getName(), slide.getComponent().getClassName());
        assertEquals(current.getBundle().getString("url"), slide.getStringExtra("web_url"));
        assertTrue(slide.getStringExtra("web_url"), slide.getStringExtra("web_url").matches(".*promo[23]\\.html"));
        // The featured ad only turns visible after its image loads, so the test polls instead of
        // asserting straight away.
        waitFor("the featured ad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.homepage_ad_recommend).getVisibility() == View.VISIBLE;
            }
        });
        main.findViewById(R.id.homepage_ad_recommend).performClick();
        Intent ad = nextStarted();
        assertEquals(WebURLActivity.class.getName(), ad.getComponent().getClassName());
        // The ad page gets the user's id and token (not "null").
        WebURLActivity web = start(WebURLActivity.class, ad);
        String loaded = shadowOf((WebView) web.findViewById(R.id.system_web)).getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("promo1.html?userid=" + account.getID() + "&token=" + account.getToken()));

        // Hot themes: a theme opens its results.
        LinearLayout themes = (LinearLayout) main.findViewById(R.id.homepage_theme_hot_container);
        assertEquals(2, themes.getChildCount());
        // The second theme is clicked, so the expected extras are theme id 2 and that theme's
        // name.
        themes.getChildAt(1).performClick();
        Intent theme = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), theme.getComponent().getClassName());
        assertEquals(SearchResultActivity.MODE.THEME, theme.getSerializableExtra("mode"));
        assertEquals(2, theme.getIntExtra("theme_id", -1));
        assertEquals("美食之旅", theme.getStringExtra("theme_name"));

        // Month picks 101, 103, 105, 107 (107 only from the sync), each with the counts of the
        // statistics file.
        final GridView month = (GridView) main.findViewById(R.id.homepage_month_recommend_container);
        assertEquals(4, month.getAdapter().getCount());
        // The grid lays out its children and fills in the counts later; waiting for four children
        // and a visible deal count on the fourth covers both.
        waitFor("the month picks' counts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return month.getChildCount() == 4 && month.getChildAt(3)
                        .findViewById(R.id.homepage_tour_stat_deal).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("巴黎浪漫七日游", text(month.getChildAt(3), R.id.homepage_tour_name));
        JSONObject stat = statistics(101);
        assertEquals(main.getString(R.string.homepage_tour_view, stat.getInt("view_cnt")),
                text(month.getChildAt(0), R.id.homepage_tour_stat_view));
        assertEquals(main.getString(R.string.homepage_tour_deal, stat.getInt("deal_cnt")),
                text(month.getChildAt(0), R.id.homepage_tour_stat_deal));
        // Position 2 is the third pick in the order 101, 103, 105, 107, hence tour id 105.
        month.performItemClick(month.getChildAt(2), 2, 2);
        Intent pick = nextStarted();
        assertEquals(TourDetailsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(105, pick.getIntExtra("tour_id", -1));
        main.findViewById(R.id.homepage_month_recommend_panel).performClick();
        assertEquals(SearchResultActivity.MODE.MONTH, nextStarted().getSerializableExtra("mode"));

        // Hot tours: the recommended ones first, prices in yuan through each currency's rate.
        LinearLayout hot = (LinearLayout) main.findViewById(R.id.homepage_tours_hot);
        assertEquals("东京浅草寺六日游", text(hot.getChildAt(3), R.id.tour_listitem_name));
        // Both expected prices match amount times rate divided by 100: 120000 × 4.8 / 100 = 5760
        // and 15000 × 20 / 100 = 3000, shown in double format.
        assertEquals("5760.0", text(hot.getChildAt(3), R.id.tour_listitem_price)); // 120000 JPY at 4.8
        assertEquals("3000.0", text(hot.getChildAt(4), R.id.tour_listitem_price)); // 15000 THB at 20
        assertEquals("1280.0", text(hot.getChildAt(0), R.id.tour_listitem_price));
        hot.getChildAt(4).performClick();
        assertEquals(106, nextStarted().getIntExtra("tour_id", -1));
        // The last child of the hot list is the load-more row, and its button leads to the search
        // screen.
        hot.getChildAt(hot.getChildCount() - 1).findViewById(R.id.system_load_more).performClick();
        assertEquals(SearchNaviActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void homepageWithNoToursAndNoStoredColoursStillShows() throws Exception {
        // A catalogue without tours, and no homepage colours stored yet.
        PublicSQLiteOpenHelper.getInstance(app(), "talkieTourDB.db3").getWritableDatabase().execSQL("DELETE FROM tb_products");
        MainActivity main = start(MainActivity.class, null);

        // Only the load-more row, and the month banner's text stays readable.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.homepage_tours_hot)).getChildCount());
        // An alpha of zero would make the banner text invisible, which the fallback colour must
        // not produce.
        assertTrue(Color.alpha(((TextView) main.findViewById(R.id.homepage_month_recommend_all)).getCurrentTextColor()) > 0);
    }

    /** The tour statistics file as the server serves it. */
    private JSONObject statistics(int tourId) throws Exception {
        // The URL joins the app's root file location with the statistics path formatted for the
        // tour id.
        String url = HttpRequestHelper.getRootFile(app()) + app().getString(R.string.api_tour_statistic, tourId);
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // Delimiting on the start-of-input anchor makes next() return the whole stream as one
            // token; try-with-resources closes both the scanner and the stream either way.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}

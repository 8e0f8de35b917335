/*
 * Opens tour details through Robolectric, either by tour id or by snapshot id; open waits until
 * the tour name shows before any check runs. Tab contents are read by asking the pager's adapter
 * for each tab's fragment and finding its RecyclerView, the same route used after the activity is
 * recreated. The tests cover the four tabs, the favourite, rating, agent, share and consult
 * actions, the cache filled by the fetch, the snapshot confirm result, and the failure screen for
 * a tour the server cannot give.
 */
package com.norlavex.android.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.system.activity.BrowseImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Tour details by tour id (fetched, cached, its four tabs and actions) and by snapshot id (confirm). */
@Config(qualifiers = "w400dp-h3000dp")
public class TourDetailsTest extends AppTestCase {

    @Test
    public void tourDetailsShowTheTourAndItsActions() throws Exception {
        TTAccount account = login("demo", "demo123");
        drainStarted();
        final TourDetailsActivity details = open(intent(TourDetailsActivity.class).putExtra("tour_id", 101));
        assertEquals(details.getString(R.string.tour_details_days, "3"), text(details, R.id.tour_details_info_days));
        assertEquals("阳光旅行社", text(details, R.id.tour_details_info_provider));
        // A new TourDbHandler finds non-empty stored details for tour 101, which shows the fetch
        // cached them; the second visit at the end of this test relies on that.
        assertTrue(new TourDbHandler().loadTourDetails(details, 101).second.length() > 0);

        // Tabs: intro text and the two full-size images, three days, two prices, three terms.
        TabLayout tabs = (TabLayout) details.findViewById(R.id.tour_details_tabs);
        // The string tour_details_tab2 titles TabLayout index 1, so the strings count tabs from
        // one where the layout counts from zero.
        assertEquals(details.getString(R.string.tour_details_tab2), tabs.getTabAt(1).getText().toString());
        RecyclerView intro = list(details, 0, R.id.tour_intro_listview);
        // getChildCount counts only rows the RecyclerView has laid out, so the tall screen set in
        // the class's Config qualifiers is what lets every row be counted.
        assertEquals(3, intro.getChildCount());
        assertTrue(text(intro.getChildAt(0), R.id.tour_intro_listitem_text_desc).contains("由阳光旅行社精心设计"));
        // The intro list has the text at child 0 and the two images at children 1 and 2; clicking
        // child 2 must open the browser with both URLs and current_pos 1.
        intro.getChildAt(2).findViewById(R.id.tour_intro_listitem_image_iv).performClick();
        Intent browse = nextStarted();
        assertEquals(BrowseImageActivity.class.getName(), browse.getComponent().getClassName());
        ArrayList<String> urls = browse.getStringArrayListExtra("image_urls");
        assertEquals(2, urls.size());
        // The URL is passed as the failure message so a wrong path is shown.
        assertTrue(urls.get(1), urls.get(1).endsWith("product/p101_2.png"));
        assertEquals(1, browse.getIntExtra("current_pos", -1));
        assertEquals(3, list(details, 1, R.id.tour_schedule_listview).getChildCount());
        assertEquals(2, list(details, 2, R.id.tour_price_listview).getChildCount());
        assertEquals(3, list(details, 3, R.id.tour_terms_listview).getChildCount());

        // Favourite, ratings, the agent's tours, share.
        details.findViewById(R.id.tour_details_favorite).performClick();
        assertEquals(details.getString(R.string.tour_details_favored), lastToast());
        // The favourite is stored per account in the local database under the tour favourite type.
        assertTrue(new AccountDbHandler(account.getID()).checkFavorite(details, 101, AccountDbHandler.FAVORITE_TYPE_TOUR));
        details.findViewById(R.id.tour_details_rating).performClick();
        Intent ratings = nextStarted();
        assertEquals(TourRatingListActivity.class.getName(), ratings.getComponent().getClassName());
        assertEquals(101, ratings.getIntExtra("tour_id", -1));
        details.findViewById(R.id.tour_details_info_provider).performClick();
        Intent agent = nextStarted();
        // Tapping the provider name opens the search result screen in AGENT mode for agent 1.
        assertEquals(SearchResultActivity.MODE.AGENT, agent.getSerializableExtra("mode"));
        assertEquals(1, agent.getIntExtra("agent_id", -1));
        details.findViewById(R.id.tour_details_share).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.share_panel).getVisibility());
        details.findViewById(R.id.share_panel_qq).performClick();
        // The share result arrives asynchronously, so the test waits for the okay toast.
        waitFor("the QQ share", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getString(R.string.msg_share_okay).equals(lastToast());
            }
        });

        // Consult the agent: the consultation group room named after the tour.
        details.findViewById(R.id.tour_details_order_btn).performClick();
        ChannelInfoEntity room = room();
        assertEquals("cr", room.type);
        // The consult button opens a room whose channel info has type "cr" and the tour's name as
        // topic.
        assertEquals("杭州西湖三日游", room.topic);

        // The next visit shows the cached tour at once.
        TourDetailsActivity again = start(TourDetailsActivity.class, intent(TourDetailsActivity.class).putExtra("tour_id", 101));
        assertEquals("杭州西湖三日游", text(again, R.id.tour_details_info_name));
    }

    @Test
    public void snapshotConfirmReturnsTheVersionAndActsOnItsTour() throws Exception {
        TTAccount account = login("lily", "lily123");
        drainStarted();
        // Snapshot 1 is the server seed's first order snapshot, of tour 101.
        TourDetailsActivity snap = open(intent(TourDetailsActivity.class).putExtra("snapshot_id", 1)
                .putExtra("snapshot_action", "v1"));
        assertEquals(snap.getString(R.string.tour_details_snapshot_title), text(snap, R.id.tour_details_title));
        // Snapshot details hide the action bar, and the snapshot itself is cached under its own
        // id.
        assertEquals(View.GONE, snap.findViewById(R.id.tour_details_action_bar).getVisibility());
        assertTrue(new TourDbHandler().loadSnapshotDetails(snap, 1).second.length() > 0);

        // Contact asks about the snapshot's tour (not tour -1).
        snap.findViewById(R.id.tour_details_order_btn).performClick();
        assertEquals("杭州西湖三日游", room().topic);

        snap.findViewById(R.id.tour_details_snapshot_action).performClick();
        // Confirming finishes the screen with RESULT_OK and returns the "snapshot_action" value as
        // "snapshot_version".
        assertTrue(snap.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(snap).getResultCode());
        assertEquals("v1", shadowOf(snap).getResultIntent().getStringExtra("snapshot_version"));
    }

    @Test
    public void recreatedDetailsFillTheTabsThePagerShows() throws Exception {
        ActivityController<TourDetailsActivity> controller = Robolectric.buildActivity(TourDetailsActivity.class,
                intent(TourDetailsActivity.class).putExtra("tour_id", 101)).setup();
        // The first open waits for the tour before recreating, so the fragment manager has tab
        // fragments to restore.
        open(controller);
        // As on a rotation: the pager shows the tab fragments the fragment manager restored.
        controller.recreate();
        // After recreate, controller.get gives the new activity instance, so open waits on it
        // rather than on the old one.
        TourDetailsActivity again = open(controller);
        assertEquals(3, list(again, 0, R.id.tour_intro_listview).getChildCount());
        assertEquals(3, list(again, 3, R.id.tour_terms_listview).getChildCount());
    }

    @Test
    public void aTourTheServerCannotGiveShowsTheLoadingFailed() throws Exception {
        // Tour 999 is one the server cannot give; the failure toast is awaited before the loading
        // text and the hidden main view are checked.
        final TourDetailsActivity details = start(TourDetailsActivity.class, intent(TourDetailsActivity.class).putExtra("tour_id", 999));
        waitFor("the failed fetch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getString(R.string.tour_details_refresh_failed).equals(lastToast());
            }
        });
        assertEquals(details.getString(R.string.common_loading_failed), text(details, R.id.system_loading_tv));
        assertEquals(View.GONE, details.findViewById(R.id.tour_details_main).getVisibility());
    }

    private TourDetailsActivity open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume before open waits for the
        // name.
        return open(Robolectric.buildActivity(TourDetailsActivity.class, intent).setup());
    }

    private TourDetailsActivity open(ActivityController<TourDetailsActivity> controller) throws Exception {
        // Polls until the name view shows the tour name, then settles so the checks after it run
        // on a filled screen.
        final TourDetailsActivity details = controller.get();
        waitFor("the tour", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "杭州西湖三日游".equals(text(details, R.id.tour_details_info_name));
            }
        });
        settle(200);
        return details;
    }

    private ChannelInfoEntity room() throws Exception {
        // Takes the next started intent, which must open RoomActivity, and reads its
        // "channel_info" extra.
        return (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
    }

    private static RecyclerView list(TourDetailsActivity details, int tab, int id) {
        ViewPager pager = (ViewPager) details.findViewById(R.id.tour_details_pager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        // Takes the fragment the pager's adapter gives for the tab; its getView is null if the
        // fragment has not created its view yet, and the cast fails if the ID is not a
        // RecyclerView.
        return (RecyclerView) f.getView().findViewById(id);
    }
}

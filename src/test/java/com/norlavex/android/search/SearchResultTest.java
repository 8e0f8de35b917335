/*
 * Checks SearchResultActivity across its modes, the agent header with its intro, favourite,
 * ratings and contact buttons, and price and rate sorting with category filters. Each test starts
 * the activity through results(), which polls until the RecyclerView holds the expected number of
 * rows, then reads the shown names with names(). namesOf turns tour ids 101 to 108 into entries of
 * NAMES, so expected orders can be written as ids. The tall screen qualifier gives every result
 * row room to be laid out as a child of the list, which the row counting in results() and names()
 * relies on.
 */
package com.norlavex.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.system.activity.ModalTextActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Search results in each mode, the agent profile above an agent's tours, and the sort and filter rules. */
@Config(qualifiers = "w400dp-h3000dp")
public class SearchResultTest extends AppTestCase {

    @Test
    public void eachModeListsItsTours() throws Exception {
        // Most modes read tours that the catalogue sync stores, so it runs before any search
        // starts.
        syncCatalogue();
        // Spot mode takes the spot id and name, and the name becomes the subtitle checked below.
        SearchResultActivity spot = results(mode(SearchResultActivity.MODE.SPOT).putExtra("spot_id", 4)
                .putExtra("spot_name", "玉龙雪山"), 1);
        assertEquals(Arrays.asList("丽江玉龙雪山五日游"), names(spot));
        assertEquals("玉龙雪山", text(spot, R.id.search_result_title_sub));
        assertEquals(Arrays.asList("杭州西湖三日游"), names(results(mode(SearchResultActivity.MODE.LOCATION)
                .putExtra("division_upper", 0x00300003).putExtra("division_lower", 0x00010000), 1)));
        // Theme tours come from the server, month picks from what the sync stored.
        assertEquals(Arrays.asList("杭州西湖三日游", "东京浅草寺六日游"),
                names(results(mode(SearchResultActivity.MODE.THEME).putExtra("theme_id", 1), 2)));
        assertEquals(Arrays.asList("杭州西湖三日游", "丽江玉龙雪山五日游", "东京浅草寺六日游", "巴黎浪漫七日游"),
                names(results(mode(SearchResultActivity.MODE.MONTH), 4)));
        // The keyword mode finds a single tour, and tapping its row must open TourDetailsActivity
        // with that tour's id, 108.
        SearchResultActivity free = results(mode(SearchResultActivity.MODE.FREE).putExtra("keyword", "兵马俑"), 1);
        list(free).getChildAt(0).performClick();
        Intent tour = nextStarted();
        assertEquals(TourDetailsActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals(108, tour.getIntExtra("tour_id", -1));
    }

    @Test
    public void agentResultsShowTheAgentProfile() throws Exception {
        // Logging in gives an account id, whose database the favourite check below reads.
        TTAccount account = login("demo", "demo123");
        syncCatalogue();
        // Clears the intents started so far, so each later nextStarted() returns the one a tap
        // just started.
        drainStarted();
        final SearchResultActivity agent = results(mode(SearchResultActivity.MODE.AGENT).putExtra("agent_id", 1)
                .putExtra("agent_name", "阳光旅行社"), 3);
        assertEquals(namesOf(101, 102, 108), names(agent));
        assertEquals("阳光旅行社", text(agent, R.id.search_result_agent_name));
        // The intro arrives after the list, so the test waits for it to become visible before
        // reading it.
        waitFor("the agent's intro", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return agent.findViewById(R.id.search_result_agent_intro).getVisibility() == View.VISIBLE;
            }
        });
        String intro = text(agent, R.id.search_result_agent_intro);
        assertTrue(intro, intro.startsWith("阳光旅行社成立于2005年"));
        agent.findViewById(R.id.search_result_agent_intro).performClick();
        Intent modal = nextStarted();
        assertEquals(ModalTextActivity.class.getName(), modal.getComponent().getClassName());
        // The modal must receive the same intro text the header shows.
        assertEquals(intro, modal.getStringExtra("display_text"));

        agent.findViewById(R.id.search_result_agent_favor_btn).performClick();
        assertEquals(agent.getString(R.string.tour_details_favored), lastToast());
        // The favourite is stored under the logged-in account's id with the agent favourite type
        // and agent id 1.
        assertTrue(new AccountDbHandler(account.getID()).checkFavorite(agent, 1, AccountDbHandler.FAVORITE_TYPE_AGENT));

        agent.findViewById(R.id.search_result_agent_ratings_btn).performClick();
        Intent ratings = nextStarted();
        assertEquals(TourRatingListActivity.class.getName(), ratings.getComponent().getClassName());
        assertEquals(1, ratings.getIntExtra("agent_id", -1));

        agent.findViewById(R.id.search_result_agent_contact_btn).performClick();
        // The contact button opens RoomActivity with a private channel whose topic is the agent's
        // support name.
        ChannelInfoEntity channel = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
        assertEquals("pr", channel.type);
        assertEquals("阳光旅行社客服", channel.topic);
        assertTrue(channel.id > 0);
    }

    @Test
    public void sortByPriceAndRateAndFilterByCategory() throws Exception {
        syncCatalogue();
        // The keyword matches all eight tours, which the sorts and filters below reorder and
        // narrow.
        SearchResultActivity all = results(mode(SearchResultActivity.MODE.FREE).putExtra("keyword", "游"), 8);
        // In yuan: 880, 1080, 1280, 1980, 2680, 3000 (THB), 5760 (JPY), 11700 (EUR).
        all.findViewById(R.id.search_result_sort_price).performClick();
        // The first tap sorts ascending; tours priced in THB, JPY and EUR are ranked by their yuan
        // values, so 107 at 11700 comes last.
        assertEquals(namesOf(104, 108, 101, 102, 103, 106, 105, 107), names(all));
        // A second tap on the price sort reverses the order to descending.
        all.findViewById(R.id.search_result_sort_price).performClick();
        assertEquals(namesOf(107, 105, 106, 103, 102, 101, 108, 104), names(all));
        // "By rate" ranks by the catalogue's priority, best first.
        all.findViewById(R.id.search_result_sort_rate).performClick();
        assertEquals(namesOf(105, 101, 103, 102, 104, 106, 107, 108), names(all));

        // Categories a (theme: a1..a5) and b (travel: b1..b3); labels after "all" in code order.
        all.findViewById(R.id.search_result_filter).performClick();
        // Gives the filter panel time to lay out before its rows are read.
        settle(100);
        RecyclerView filters = (RecyclerView) all.findViewById(R.id.search_result_filter_list);
        ViewGroup themes = (ViewGroup) filters.getChildAt(0).findViewById(R.id.filter_item_cat_sub_container);
        ViewGroup travel = (ViewGroup) filters.getChildAt(1).findViewById(R.id.filter_item_cat_sub_container);
        // Six labels in the theme row: "all" followed by a1 to a5.
        assertEquals(6, themes.getChildCount());
        // Within a category any picked code passes, across categories all must: (a1 or a2) and b3.
        themes.getChildAt(1).performClick();
        themes.getChildAt(2).performClick();
        travel.getChildAt(3).performClick();
        all.findViewById(R.id.search_result_filter_confirm).performClick();
        // Only 105 and 106 carry a1 or a2 together with b3, and they stay in rate order, 105
        // before 106.
        assertEquals(namesOf(105, 106), names(all));
        // "all" in the travel row drops that condition; the sort order still holds.
        all.findViewById(R.id.search_result_filter).performClick();
        // Index 0 of the travel row is its "all" label.
        travel.getChildAt(0).performClick();
        all.findViewById(R.id.search_result_filter_confirm).performClick();
        // Without the travel condition, the tours carrying a1 or a2 show: 105, 101, 102 and 106,
        // still in rate order.
        assertEquals(namesOf(105, 101, 102, 106), names(all));
        // Nothing matches: the empty hint shows.
        all.findViewById(R.id.search_result_filter).performClick();
        themes.getChildAt(1).performClick();
        themes.getChildAt(2).performClick();
        themes.getChildAt(5).performClick();
        travel.getChildAt(1).performClick();
        all.findViewById(R.id.search_result_filter_confirm).performClick();
        assertEquals(0, names(all).size());
        assertEquals(View.VISIBLE, all.findViewById(R.id.search_result_empty_hint).getVisibility());
        // "all" in both rows clears the filters: every tour is back, still in the sort order.
        all.findViewById(R.id.search_result_filter).performClick();
        // Tapping "all" in both rows removes every category condition.
        themes.getChildAt(0).performClick();
        travel.getChildAt(0).performClick();
        all.findViewById(R.id.search_result_filter_confirm).performClick();
        assertEquals(namesOf(105, 101, 103, 102, 104, 106, 107, 108), names(all));
    }

    /**
     * NAMES is indexed by tour id minus 101, so the order of these entries must follow the ids.
     */
    private static final String[] NAMES = {"杭州西湖三日游", "成都美食四日游", "丽江玉龙雪山五日游", "北京故宫文化二日游",
            "东京浅草寺六日游", "曼谷大皇宫五日游", "巴黎浪漫七日游", "西安兵马俑三日游"};

    private static List<String> namesOf(int... ids) {
        List<String> out = new ArrayList<String>();
        for (int id : ids) {
            // Id 101 maps to index 0; any id outside 101 to 108 throws an index error.
            out.add(NAMES[id - 101]);
        }
        return out;
    }

    private Intent mode(SearchResultActivity.MODE mode) {
        return intent(SearchResultActivity.class).putExtra("mode", mode);
    }

    private SearchResultActivity results(Intent intent, final int rows) throws Exception {
        final SearchResultActivity activity = start(SearchResultActivity.class, intent);
        // Waits for an exact row count, so an extra or missing row fails by timing out.
        waitFor(rows + " tours", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(activity).getChildCount() == rows;
            }
        });
        return activity;
    }

    private static RecyclerView list(SearchResultActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.search_result_list);
    }

    /** The tour names as the rows show them, top to bottom. */
    private List<String> names(SearchResultActivity activity) throws Exception {
        // Lets the list lay out again after a sort or filter tap, before the rows are read.
        settle(100);
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only rows laid out as children, in display order from top to bottom.
            names.add(text(list.getChildAt(i), R.id.tour_listitem_name));
        }
        return names;
    }
}

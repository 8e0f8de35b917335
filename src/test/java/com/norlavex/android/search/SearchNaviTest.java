/*
 * Drives the keyword search screen end to end against the synced catalogue, checking the history
 * rows, the tour, place and agent tabs with their counts, and the intent each row starts. History
 * is seeded in the "tt_account" preferences and read back as rows. Each search puts text in the
 * field, fires the keyboard's search action and waits for the result panel. The helpers build on
 * one another: page takes the fragment view the pager holds for a tab, list takes that page's
 * RecyclerView, and history collects the keyword text of each history row on screen. The steps
 * must stay in order, because every search is added to the history and the later assertions count
 * on that.
 */
package com.norlavex.android.search;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.search.navi.SearchNaviActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Keyword search: history in the preferences, the three result tabs with counts, and where a row leads. */
public class SearchNaviTest extends AppTestCase {

    @Test
    public void searchKeepsHistoryAndOpensToursAgentsAndPlaces() throws Exception {
        syncCatalogue();
        // History is stored as one comma-joined string with a trailing comma, and the screen shows
        // exactly two rows for it, so the empty piece after the last comma gives no row; commit
        // writes it before the screen starts and reads it.
        prefs().edit().putString("tt_account_search_history", "东京,旅行社,").commit();
        SearchNaviActivity search = start(SearchNaviActivity.class, null);
        assertEquals(Arrays.asList("东京", "旅行社"), history(search));

        // "游" is in every tour's name: 8 in all, 5 shown, "more" opens the full results.
        search(search, "游");
        TabLayout tabs = (TabLayout) search.findViewById(R.id.search_navi_tabs);
        // The tab title is formatted with 8, the full match count, while the list below holds only
        // 5 rows, so the count does not come from the rows shown.
        assertEquals(search.getString(R.string.search_navi_result_tour_w, 8), tabs.getTabAt(0).getText().toString());
        RecyclerView tours = list(search, 0);
        assertEquals(5, tours.getAdapter().getItemCount());
        tours.getChildAt(0).performClick();
        Intent tour = nextStarted();
        assertEquals(TourDetailsActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("杭州西湖三日游", text(tours.getChildAt(0), R.id.tour_listitem_name));
        assertEquals(101, tour.getIntExtra("tour_id", -1));
        // The "more" view sits inside the tour tab's fragment page and not in the activity layout,
        // so it is found through page() rather than search.findViewById.
        View more = page(search, 0).findViewById(R.id.search_candidate_tour_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Intent free = nextStarted();
        assertEquals(SearchResultActivity.MODE.FREE, free.getSerializableExtra("mode"));
        assertEquals("游", free.getStringExtra("keyword"));
        // Newest first, on this screen once the field is cleared, and as stored (read by a new screen).
        assertEquals(Arrays.asList("游", "东京", "旅行社"), history(start(SearchNaviActivity.class, null)));
        search.findViewById(R.id.search_navi_search_clear).performClick();
        assertEquals(Arrays.asList("游", "东京", "旅行社"), history(search));

        // A history row searches again: the place tab leads to the division's results.
        ((ListView) search.findViewById(R.id.search_navi_history_list)).performItemClick(null, 1, 1);
        waitForResults(search, "东京");
        assertEquals(search.getString(R.string.search_navi_result_location_w, 1), tabs.getTabAt(1).getText().toString());
        list(search, 1).getChildAt(0).performClick();
        Intent place = nextStarted();
        assertEquals(SearchResultActivity.MODE.LOCATION, place.getSerializableExtra("mode"));
        assertEquals("东京", place.getStringExtra("division_name"));
        // The division's upper and lower values come from the place row as int extras and are
        // compared exactly as given.
        assertEquals(0x00810000, place.getIntExtra("division_upper", -1));
        assertEquals(0x00010000, place.getIntExtra("division_lower", -1));

        // Spots and agents.
        search(search, "西湖");
        // The test takes the last child of the place tab as the spot row for "西湖", so its place
        // rows come first; the spot is id 1.
        list(search, 1).getChildAt(list(search, 1).getChildCount() - 1).performClick();
        Intent spot = nextStarted();
        assertEquals(SearchResultActivity.MODE.SPOT, spot.getSerializableExtra("mode"));
        assertEquals(1, spot.getIntExtra("spot_id", -1));
        search(search, "旅行社");
        assertEquals(search.getString(R.string.search_navi_result_agent_w, 1), tabs.getTabAt(2).getText().toString());
        list(search, 2).getChildAt(0).performClick();
        Intent agent = nextStarted();
        assertEquals(SearchResultActivity.MODE.AGENT, agent.getSerializableExtra("mode"));
        assertEquals(1, agent.getIntExtra("agent_id", -1));
        assertEquals("阳光旅行社", agent.getStringExtra("agent_name"));
        // Two words of that agent's name with a doubled space between: the agent once, no place.
        search(search, "阳光  旅行社");
        assertEquals(search.getString(R.string.search_navi_result_agent_w, 1), tabs.getTabAt(2).getText().toString());
        assertEquals(search.getString(R.string.search_navi_result_location_w, 0), tabs.getTabAt(1).getText().toString());

        // Clear empties the list and the stored history.
        search.findViewById(R.id.search_navi_search_clear).performClick();
        // The field is cleared first so that the history panel, with its clear button, is shown
        // again; clearing must leave the empty hint visible and an empty string under the key, not
        // a missing key, which would read as null here.
        search.findViewById(R.id.search_navi_history_clear).performClick();
        assertEquals(0, history(search).size());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_navi_history_list_empty_hint).getVisibility());
        assertEquals("", prefs().getString("tt_account_search_history", null));
    }

    /**
     * This is the same preferences file and key the screen uses for history, so the seed and the
     * final check see what the app stores.
     */
    private android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("tt_account", Context.MODE_PRIVATE);
    }

    /**
     * Setting the text alone does not search; onEditorAction with IME_ACTION_SEARCH sends the same
     * action the keyboard's search key does.
     */
    private void search(SearchNaviActivity search, String keyword) throws Exception {
        EditText field = (EditText) search.findViewById(R.id.search_navi_search_field);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(search, keyword);
    }

    /**
     * The field is asserted before waiting, which also checks that a tapped history row filled in
     * its keyword; the wait then lasts until the result panel is visible, and settle gives the
     * tabs time to fill.
     */
    private void waitForResults(final SearchNaviActivity search, String keyword) throws Exception {
        assertEquals(keyword, text(search, R.id.search_navi_search_field));
        waitFor("the results of " + keyword, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.search_navi_result_panel).getVisibility() == View.VISIBLE;
            }
        });
        settle(200);
    }

    /**
     * Asks the pager's adapter for the item at that tab position and returns its fragment's view;
     * the cast assumes the adapter gives out support Fragments.
     */
    private static View page(SearchNaviActivity search, int tab) {
        ViewPager pager = (ViewPager) search.findViewById(R.id.search_navi_pager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        return f.getView();
    }

    private static RecyclerView list(SearchNaviActivity search, int tab) {
        return (RecyclerView) page(search, tab).findViewById(R.id.search_candidate_listview);
    }

    /**
     * settle comes first so the ListView has laid out its rows; only the attached children are
     * read, so any row scrolled out of view would be missing from the result.
     */
    private List<String> history(SearchNaviActivity search) throws Exception {
        settle(100);
        ListView list = (ListView) search.findViewById(R.id.search_navi_history_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.search_history_item_keyword));
        }
        return rows;
    }
}

/*
 * Marks tour 101 as a favourite from its details screen and agent 1 from the agent result screen,
 * checking the same confirmation toast for both. It then opens the favourites from the Account
 * tab, where each of the two lists holds exactly that one entry. Tapping each row must start the
 * same screen with the same extras it was first opened with. Each intent is read right after its
 * tap, so the tour row comes before the agent row.
 */
package com.norlavex.android.sub.favorite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.sub.AccountTabTestCase;

import org.junit.Test;

/** A tour and an agent marked as favourites show in the two tabs and open again from there. */
public class FavoriteTest extends AccountTabTestCase {

    @Test
    public void favouritesFromTourAndAgentShowAndOpen() throws Exception {
        // Favourites are saved for the logged-in user, and they appear later in demo's Account tab
        // lists.
        login("demo", "demo123");
        TourDetailsActivity tour = start(TourDetailsActivity.class,
                intent(TourDetailsActivity.class).putExtra("tour_id", 101));
        tour.findViewById(R.id.tour_details_favorite).performClick();
        assertEquals(app().getString(R.string.tour_details_favored), lastToast());

        final SearchResultActivity agent = start(SearchResultActivity.class, intent(SearchResultActivity.class)
                .putExtra("mode", SearchResultActivity.MODE.AGENT).putExtra("agent_name", "阳光旅行社")
                .putExtra("agent_id", 1));
        // The favourite button only appears once the agent profile has loaded, so the wait checks
        // that the view exists rather than that it is visible.
        waitFor("the agent profile", () -> agent.findViewById(R.id.search_result_agent_favor_btn) != null);
        agent.findViewById(R.id.search_result_agent_favor_btn).performClick();
        assertEquals(app().getString(R.string.tour_details_favored), lastToast());

        FavoriteActivity favorites = openFromAccountTab(R.id.account_profile_favorite, FavoriteActivity.class);
        ListView tours = (ListView) favorites.findViewById(R.id.favorite_tour_listview);
        assertEquals(1, tours.getCount());
        assertEquals("杭州西湖三日游", text(row(tours, 0), R.id.tour_listitem_name));
        ListView agents = (ListView) favorites.findViewById(R.id.favorite_agent_listview);
        assertEquals(1, agents.getCount());
        assertEquals("阳光旅行社", text(row(agents, 0), R.id.agent_listitem_name));
        // The agent row shows "(SUN)" as its description under the name.
        assertEquals("(SUN)", text(row(agents, 0), R.id.agent_listitem_desc));

        tapRow(tours, 0);
        Intent details = nextStarted();
        assertEquals(TourDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, details.getIntExtra("tour_id", -1));
        // An agent row opens SearchResultActivity in AGENT mode with the same name and id the
        // agent screen was first started with.
        tapRow(agents, 0);
        Intent search = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(SearchResultActivity.MODE.AGENT, search.getSerializableExtra("mode"));
        assertEquals(1, search.getIntExtra("agent_id", -1));
        assertEquals("阳光旅行社", search.getStringExtra("agent_name"));
    }
}

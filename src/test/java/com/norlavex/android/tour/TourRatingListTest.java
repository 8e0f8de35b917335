/*
 * Checks TourRatingListActivity end to end through the AppTestCase helpers. It opens the ratings
 * of tour 101 and waits for two rows, then checks their text, the last-update label and that the
 * rating page reached the local cache. It taps the list's last child to load more, and expects the
 * footer to go and a toast to say so. It then opens agent 1's ratings, and finally reopens tour
 * 101 to see the cached rows. rows() reads only the list's laid-out children, so it sees just the
 * rows that fit the window set by @Config.
 */
package com.norlavex.android.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.service.data.sql.TourDbHandler;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A tour's and an agent's ratings from the server, cached in the public tb_http_data, with "load more". */
@Config(qualifiers = "w400dp-h3000dp")
public class TourRatingListTest extends AppTestCase {

    @Test
    public void ratingsOfATourAndAnAgentWithLoadMore() throws Exception {
        // The 2 is a lower bound on the rows to wait for: open() returns once at least two rating
        // rows are laid out.
        final TourRatingListActivity tour = open("tour_id", 101, 2);
        List<String> rows = rows(tour);
        assertTrue(rows.toString(), rows.contains("小明: 导游讲解很细致"));
        assertTrue(rows.toString(), rows.contains("丽丽: 西湖真美，行程安排得很好"));
        assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_ratings_last_update).getVisibility());
        // By now the rating page of tour "101" must be stored under DATA_TYPE_RATING_TOUR. Only
        // the length of its second part is checked, so any non-empty stored text passes.
        assertTrue(new TourDbHandler().loadPublicHTTPData(tour, TourDbHandler.DATA_TYPE_RATING_TOUR, "101")
                .second.length() > 0);

        // Load more: the server has no further page, so the footer goes and a toast says so.
        final ListView list = (ListView) tour.findViewById(R.id.tour_ratings_list);
        // The footer is the last laid-out child here, because every row fits the tall test window,
        // so this click starts "load more".
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor("the end of the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity is expected to remove the footer once the server returns no further
                // page; a count of 0 ends the wait.
                return list.getFooterViewsCount() == 0;
            }
        });
        assertEquals(tour.getString(R.string.tour_ratings_no_more), lastToast());
        // Two rows before and after the click: the empty page adds no rows and drops none.
        assertEquals(2, rows(tour).size());

        // The agent of tours 101 and 102.
        TourRatingListActivity agent = open("agent_id", 1, 3);
        assertTrue(rows(agent).contains("小明: 火锅太好吃了！"));
        // Child 0 is taken to be a rating row. A score above 0 shows that its RatingBar was bound
        // to the agent's rating, not left at the default.
        RatingBar score = (RatingBar) ((ListView) agent.findViewById(R.id.tour_ratings_list)).getChildAt(0)
                .findViewById(R.id.tour_rating_item_score);
        assertTrue(score.getRating() > 0);

        // A second visit shows the cached page at once.
        TourRatingListActivity again = start(TourRatingListActivity.class,
                intent(TourRatingListActivity.class).putExtra("tour_id", 101));
        // This waits only a short settle, not a waitFor on row count, so the two rows must come
        // from the cached page.
        settle(100);
        assertEquals(2, rows(again).size());
    }

    /**
     * Starts the activity with one int extra, "tour_id" or "agent_id", and blocks until at least
     * rows rating rows show. Using ">=" means extra rows do not fail the wait.
     */
    private TourRatingListActivity open(String extra, int id, final int rows) throws Exception {
        final TourRatingListActivity activity = start(TourRatingListActivity.class,
                intent(TourRatingListActivity.class).putExtra(extra, id));
        waitFor(rows + " ratings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(activity).size() >= rows;
            }
        });
        return activity;
    }

    /** "rater: overall comment" of each row shown. */
    private static List<String> rows(TourRatingListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.tour_ratings_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rating rows contain the name view, so the footer and any other children are
            // skipped.
            if (row.findViewById(R.id.tour_rating_item_name) != null) {
                rows.add(text(row, R.id.tour_rating_item_name) + ": " + text(row, R.id.tour_rating_item_overall));
            }
        }
        return rows;
    }
}

/*
 * Checks the Inbound and Outbound tabs of the main screen after a catalogue sync. Each test waits
 * for the list to fill, compares the rows as text through places, applies the header's filter
 * buttons, and then clicks a city label and a whole row. Each click must start the search results
 * in location mode, which assertLocation checks against the expected division extras.
 */
package com.norlavex.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.main.MainActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.system.library.view.ChinaMapContainer;
import com.norlavex.android.system.library.view.WorldMapContainer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Inbound and Outbound tabs of the main screen: places with tours, by region or continent, under
 * the map header; a place opens the search results for it.
 */
public class PickLocationTabsTest extends AppTestCase {

    @Test
    public void inboundTabListsProvincesByRegionAndOpensResults() throws Exception {
        syncCatalogue();
        MainActivity main = start(MainActivity.class, null);
        final ListView list = (ListView) main.findViewById(R.id.inbound_map_list);
        waitFor("the provinces", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Position 0 is the spacer under the header, so more than one item means real rows
                // have arrived.
                return list.getAdapter().getCount() > 1;
            }
        });
        View header = main.findViewById(R.id.inbound_map_container);
        assertTrue(((ViewGroup) header).getChildAt(0) instanceof ChinaMapContainer);
        // Provinces with tours, by pinyin; the synced tour 108 brings Shaanxi (西安).
        assertEquals("[北京: 北京市, 陕西: 西安, 四川: 成都, 云南: 丽江, 浙江: 杭州]", places(list).toString());

        // The header hides as the list scrolls down and comes back as it scrolls up.
        settle(100);
        // Once layout has settled, scrolling 150 pixels down must move the header up, and
        // scrolling the same distance back must return it to within half a pixel of zero.
        list.scrollListBy(150);
        assertTrue(header.getTranslationY() < 0);
        list.scrollListBy(-150);
        assertEquals(0f, header.getTranslationY(), 0.5f);

        // This filter button leaves only one province in the list, checked after layout settles.
        main.findViewById(R.id.inbound_map_hd).performClick();
        settle(100);
        assertEquals("[浙江: 杭州]", places(list).toString());

        // A city label, then the province row, open the results for that place.
        View row = list.getChildAt(1);
        ((ViewGroup) row.findViewById(R.id.location_map_listitem_lower_container)).getChildAt(0).performClick();
        // A city label and its province row share the upper value; the city gives a nonzero lower
        // value and the province row gives 0.
        assertLocation(nextStarted(), "杭州", 3145731, 65536);
        list.performItemClick(row, 1, 1);
        assertLocation(nextStarted(), "浙江", 3145731, 0);
    }

    @Test
    public void outboundTabListsCountriesByContinentAndOpensResults() throws Exception {
        syncCatalogue();
        MainActivity main = start(MainActivity.class, null);
        final ListView list = (ListView) main.findViewById(R.id.outbound_map_list);
        waitFor("the countries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        View header = main.findViewById(R.id.outbound_map_container);
        assertTrue(((ViewGroup) header).getChildAt(0) instanceof WorldMapContainer);
        assertEquals("[法国: 巴黎, 日本: 东京, 泰国: 曼谷]", places(list).toString());

        // With no filter every continent's countries show; the Asia and Europe buttons each narrow
        // the list to their own countries.
        main.findViewById(R.id.outbound_map_asia).performClick();
        settle(100);
        assertEquals("[日本: 东京, 泰国: 曼谷]", places(list).toString());
        main.findViewById(R.id.outbound_map_euro).performClick();
        settle(100);
        assertEquals("[法国: 巴黎]", places(list).toString());

        // The country row and its first city label are checked the same way as the inbound ones:
        // lower 0 for the row, nonzero for the city.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertLocation(nextStarted(), "法国", 3342336, 0);
        ((ViewGroup) list.getChildAt(1).findViewById(R.id.location_map_listitem_lower_container))
                .getChildAt(0).performClick();
        assertLocation(nextStarted(), "巴黎", 3342336, 65536);
    }

    /**
     * Each extra is read with a default of -1, so a missing extra fails the comparison instead of
     * passing by chance.
     */
    private static void assertLocation(Intent intent, String name, int upper, int lower) {
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SearchResultActivity.MODE.LOCATION, intent.getSerializableExtra("mode"));
        assertEquals(name, intent.getStringExtra("division_name"));
        assertEquals(upper, intent.getIntExtra("division_upper", -1));
        assertEquals(lower, intent.getIntExtra("division_lower", -1));
    }

    /** Each row as "name: city, city", as the list draws it (position 0 is the spacer under the header). */
    private static List<String> places(ListView list) {
        List<String> out = new ArrayList<String>();
        List<View> rows = rows(list);
        // The first row is skipped because it is the header spacer.
        for (View row : rows.subList(1, rows.size())) {
            TextView name = (TextView) row.findViewById(R.id.location_map_listitem_upper);
            StringBuilder s = new StringBuilder(name.getText()).append(":");
            ViewGroup labels = (ViewGroup) row.findViewById(R.id.location_map_listitem_lower_container);
            // The separator starts as one space and turns into a comma after the first city,
            // giving strings such as "浙江: 杭州" or "name: a, b".
            String sep = " ";
            for (int j = 0; j < labels.getChildCount(); j++) {
                // Only visible labels are included, so label views a row hides never show up in
                // the string.
                if (labels.getChildAt(j).getVisibility() == View.VISIBLE) {
                    s.append(sep).append(((TextView) labels.getChildAt(j)).getText());
                    sep = ", ";
                }
            }
            out.add(s.toString());
        }
        return out;
    }
}

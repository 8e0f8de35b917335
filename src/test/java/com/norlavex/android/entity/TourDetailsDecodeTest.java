/*
 * Decodes one fixed server JSON tour into a TourDetailsEntity twice, then checks that fields from
 * the top level, the base object, the agent and the lists all land in the entity, and that images
 * flagged as thumbnails are dropped.
 */
package com.norlavex.android.entity;

import static org.junit.Assert.assertEquals;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.entity.tour.TourDetailsEntity;

import org.junit.Test;

/** Tour details as the server sends them: base fields, agent, lists, and thumbnails left out. */
public class TourDetailsDecodeTest {

    /**
     * Image a1 carries is_thumbnail 1 and a2 carries 0, which is why only one image, a2, is
     * expected after decoding.
     */
    private static final String TOUR = "{\"id\":7,\"base\":{\"num_days\":5,\"name_zh_CN\":\"Lake tour\","
            + "\"agent\":{\"id\":2,\"name_zh_CN\":\"Blue Agency\"},"
            + "\"general_terms\":[{\"title\":\"Fee\",\"content\":\"Included\"}]},"
            + "\"itinerary\":[{\"day\":1,\"details\":\"Arrive\"},{\"day\":2,\"details\":\"Boat\"}],"
            + "\"price\":[{\"opt\":1,\"currency\":\"CNY\",\"price\":\"1999\"}],"
            + "\"image\":{\"cat\":\"product\",\"all\":[{\"image_key\":\"a1\",\"is_thumbnail\":1},"
            + "{\"image_key\":\"a2\",\"is_thumbnail\":0}]}}";

    @Test
    public void decodeReadsNestedFieldsAndDropsThumbnails() {
        TourDetailsEntity tour = new TourDetailsEntity();
        tour.decode(new JSimpleJSONObject(TOUR));
        // Decoding twice replaces the lists instead of appending to them.
        tour.decode(new JSimpleJSONObject(TOUR));

        assertEquals(7, tour.id);
        assertEquals(5, tour.numDays);
        assertEquals("Blue Agency", tour.agent.name);
        assertEquals(1, tour.terms.size());
        assertEquals(2, tour.itineraries.size());
        assertEquals("CNY", tour.prices.get(0).currency);
        // Two images arrive but the thumbnail is filtered out; after the second decode a count
        // above one would mean the lists were appended to.
        assertEquals(1, tour.images.size());
        assertEquals("a2", tour.images.get(0).key);
    }
}

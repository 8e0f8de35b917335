/*
 * Drives the message centre through Robolectric to check contacts. addContact walks one round
 * trip: the centre opens its menu for a result, the menu's search choice goes back to the centre,
 * and the centre opens the search screen, where a username is looked up and added. The first test
 * adds two users, then checks the contact list's letter order, the side index and the row it
 * selects, and that a contact opens a private room the agent user can also write in. The second
 * test checks that an empty search shows no result and an unknown username shows the search error.
 */
package com.norlavex.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.navi.MessageMainActivity;
import com.norlavex.android.module.message.navi.MessageMainMenuActivity;
import com.norlavex.android.module.message.navi.MessageSearchActivity;
import com.norlavex.android.module.message.room.RoomActivity;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contacts: users found by username and added show in the pinyin-sorted list with its letter
 * index; a contact opens the private room with that user.
 */
public class ContactsTest extends MessageTestCase {

    /** The centre's menu → search screen; finds a user by name and adds them. */
    private void addContact(MessageMainActivity centre, String username, String nickname) throws Exception {
        // The menu is opened from the centre, so its intent is taken from the centre's queue of
        // activities started for a result.
        Intent ask = clickForResult(centre, R.id.message_main_menu);
        MessageMainMenuActivity menu = start(MessageMainMenuActivity.class, ask);
        menu.findViewById(R.id.message_main_menu_search).performClick();
        // The menu's search choice must reach the centre first, because only then does the centre
        // start the search screen that the next line picks up.
        deliver(centre, menu);
        final MessageSearchActivity search = start(MessageSearchActivity.class, nextStartedForResult(centre));
        ((EditText) search.findViewById(R.id.message_search_input)).setText(username);
        search.findViewById(R.id.message_search_btn).performClick();
        // The lookup answers asynchronously, so the test polls until the result panel is shown
        // instead of reading it at once.
        waitFor("the search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.message_search_result).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(nickname, text(search, R.id.message_search_name));
        search.findViewById(R.id.message_search_add).performClick();
        deliver(centre, search);
        // After the add, the search screen's result code is RESULT_OK.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(search).getResultCode());
    }

    /**
     * Each call takes the next activity the host started for a result off Robolectric's queue; if
     * none is waiting, reading intent throws a NullPointerException and fails the test.
     */
    private Intent nextStartedForResult(Activity host) {
        return org.robolectric.Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
    }

    @Test
    public void addedContactsAreSortedByPinyinAndOpenTheirPrivateRoom() throws Exception {
        // The agent's id is looked up on the server before login, for sendAs and prChannel at the
        // end.
        int agentContact = server.userId("dfj_service");
        login("demo", "demo123");
        // One centre serves both addContact calls, since each call reads the centre's queue of
        // started activities.
        MessageMainActivity centre = start(MessageMainActivity.class, intent(MessageMainActivity.class));
        addContact(centre, "lily", "丽丽");
        addContact(centre, "dfj_service", "东方假期客服");

        final ListView list = (ListView) centre.findViewById(R.id.message_contact_listview);
        // The list fills asynchronously, so both rows are awaited before their positions are read.
        waitRow(list, R.id.message_contact_listitem_info, "东方假期客服");
        waitRow(list, R.id.message_contact_listitem_info, "丽丽");
        List<View> rows = rows(list);
        // 东 (D) before 丽 (L), each under its letter; the side index holds the same letters.
        int d = -1, l = -1;
        // d and l stay -1 when a nickname is missing, so the check below, d >= 0 with d < l,
        // proves both rows exist and D comes first.
        for (int i = 0; i < rows.size(); i++) {
            String name = text(rows.get(i), R.id.message_contact_listitem_info);
            if (name.equals("东方假期客服")) d = i;
            if (name.equals("丽丽")) l = i;
        }
        assertTrue(d >= 0 && d < l);
        assertEquals("D", text(rows.get(d), R.id.message_contact_listitem_letter));
        assertEquals("L", text(rows.get(l), R.id.message_contact_listitem_letter));
        LinearLayout index = (LinearLayout) centre.findViewById(R.id.message_contact_index);
        String letters = "";
        // The index's letters are joined in screen order, for example "DL", so indexOf compares
        // their positions.
        for (int i = 0; i < index.getChildCount(); i++) {
            letters += ((TextView) index.getChildAt(i)).getText();
        }
        // If L were absent its indexOf would be -1, and the order check fails.
        assertTrue(letters, letters.contains("D") && letters.indexOf("D") < letters.indexOf("L"));
        for (int i = 0; i < index.getChildCount(); i++) {
            if (((TextView) index.getChildAt(i)).getText().toString().equals("L")) {
                index.getChildAt(i).performClick();
            }
        }
        // Tapping L in the index selects the row of the contact filed under L, at position l.
        assertEquals(l, list.getSelectedItemPosition());

        // The agent's contact → the private room (made by the server when none exists).
        list.performItemClick(rows.get(d), d, d);
        ChannelInfoEntity room = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
        assertEquals("pr", room.type);
        assertEquals("东方假期客服", room.topic);
        // Both users are members: the agent's contact can write into it.
        assertNotEquals(-1, server.sendAs(agentContact, room.id, "hello demo"));
        // Asked again as demo, the server returns the same private channel, so opening the contact
        // made at most one.
        assertEquals(room.id, prChannel(agentContact));
    }

    @Test
    public void searchWithoutAUsernameSendsNothing() throws Exception {
        login("demo", "demo123");
        // The search screen is started on its own here, with no centre behind it.
        MessageSearchActivity search = start(MessageSearchActivity.class, intent(MessageSearchActivity.class));
        search.findViewById(R.id.message_search_btn).performClick();
        // The wait gives an empty-input search time to show a result, if it were going to.
        settle(500);
        assertFalse(search.findViewById(R.id.message_search_result).getVisibility() == View.VISIBLE);
        ((EditText) search.findViewById(R.id.message_search_input)).setText("nobody_here");
        search.findViewById(R.id.message_search_btn).performClick();
        settle(1000);
        // An unknown username leaves the search error as the last toast.
        assertEquals(app().getString(R.string.error_api_user_search_50), lastToast());
    }
}

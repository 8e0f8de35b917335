/*
 * Drives RoomActivity against the test server object that holds the users and channels, switching
 * the signed-in user with login so both sides of a private channel can be checked. Messages are
 * posted straight through server.sendAs or typed into the room's input, and waitRow polls the list
 * until a row shows the expected text. Most tests put a nanoTime tag into their text so that rows
 * left by earlier runs on the same server cannot match. The room menu is reached through
 * menuAction, which runs RoomMenuActivity for the room.
 */
package com.norlavex.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.message.room.RoomMenuActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.sync.KeepAliveService;
import com.norlavex.android.system.activity.FullImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Chat room: messages travel between two users of the server stand-in; emoji, pictures, product
 * cards, the message popup, older messages, and a private room turned into a group.
 */
public class ChatRoomTest extends MessageTestCase {

    private static ListView list(Activity room) {
        return (ListView) room.findViewById(R.id.message_channel_room_msg_list);
    }

    /**
     * Sending goes through the same input and button a user would tap; an empty string is used to
     * check that nothing is sent.
     */
    private void send(RoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.message_channel_room_input)).setText(text);
        room.findViewById(R.id.message_channel_room_send).performClick();
    }

    /** Opens the room menu and taps one of its buttons (a group topic typed first when given). */
    private void menuAction(RoomActivity room, int button, String topic) {
        // clickForResult taps the menu button and returns the intent the room started for a
        // result, which is then run as RoomMenuActivity.
        Intent ask = clickForResult(room, R.id.message_channel_room_menu);
        RoomMenuActivity menu = start(RoomMenuActivity.class, ask);
        // With a topic the button is clicked once before typing and once after, so a topic adds
        // one extra click.
        if (topic != null) {
            menu.findViewById(button).performClick();
            ((EditText) menu.findViewById(R.id.message_channel_room_menu_cr_topic)).setText(topic);
        }
        menu.findViewById(button).performClick();
        deliver(room, menu);
    }

    @Test
    public void textAndEmojiTravelBetweenTwoUsers() throws Exception {
        String tag = "" + System.nanoTime();
        int lily = server.userId("lily");
        login("demo", "demo123");
        int pr = prChannel(lily);
        // The text ends in an emoji token, which the room must turn into one ImageSpan rather than
        // show as plain text.
        server.sendAs(lily, pr, "hi demo " + tag + "[tt_emoji:3:]");

        RoomActivity room = openRoom(pr, "pr", "丽丽", "");
        assertEquals("丽丽", text(room, R.id.message_channel_room_receiver));
        View got = waitRow(list(room), R.id.msgitem_text_content, "hi demo " + tag);
        // Rows from the other user use the receive container, while the user's own rows use the
        // send container, as checked below.
        assertNotNull(got.findViewById(R.id.message_r_listitem_container));
        assertEquals("丽丽", text(got, R.id.message_r_listitem_nickname));
        Spanned shown = (Spanned) ((TextView) got.findViewById(R.id.msgitem_text_content)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

        // demo answers with text and an emoji from the grid (inserted at the cursor).
        EditText input = (EditText) room.findViewById(R.id.message_channel_room_input);
        input.setText("hello lily " + tag);
        // The cursor is moved to the end, so the emoji picked from the grid is appended after the
        // typed text.
        input.setSelection(input.length());
        room.findViewById(R.id.message_channel_room_pick_emoji).performClick();
        GridView emoji = (GridView) room.findViewById(R.id.message_channel_room_emoji_container);
        assertEquals(View.VISIBLE, emoji.getVisibility());
        // Grid position 0 inserts the token for emoji 1.
        emoji.performItemClick(null, 0, 0);
        assertEquals("hello lily " + tag + "[tt_emoji:1:]", input.getText().toString());
        room.findViewById(R.id.message_channel_room_send).performClick();
        View mine = waitRow(list(room), R.id.msgitem_text_content, "hello lily " + tag);
        assertNotNull(mine.findViewById(R.id.message_s_listitem_container));
        assertEquals("", input.getText().toString());

        // lily opens the same room and reads demo's answer.
        login("lily", "lily123");
        RoomActivity lilyRoom = openRoom(pr, "pr", "小明", "");
        View read = waitRow(list(lilyRoom), R.id.msgitem_text_content, "hello lily " + tag + "[tt_emoji:1:]");
        assertEquals("小明", text(read, R.id.message_r_listitem_nickname));
    }

    @Test
    public void anEarlierMessageOfTheOtherUserIsNotSkippedAfterSending() throws Exception {
        String tag = "" + System.nanoTime();
        int lily = server.userId("lily");
        login("demo", "demo123");
        int pr = prChannel(lily);
        RoomActivity room = openRoom(pr, "pr", "丽丽", "");
        waitRow(list(room), R.id.msgitem_text_content, "周末一起去杭州");
        // lily writes while demo is typing; demo's message is stored before the next poll.
        server.sendAs(lily, pr, "are you there " + tag);
        send(room, "on my way " + tag);
        waitRow(list(room), R.id.msgitem_text_content, "on my way " + tag);
        // Advancing the main looper by 31 seconds runs any delayed work posted within that span,
        // after which the older message must still appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitRow(list(room), R.id.msgitem_text_content, "are you there " + tag);
    }

    @Test
    public void emptyInputOrABroadcastOfNoMessageAddsNothing() throws Exception {
        login("demo", "demo123");
        int pr = prChannel(server.userId("lily"));
        RoomActivity room = openRoom(pr, "pr", "丽丽", "");
        waitRow(list(room), R.id.msgitem_text_content, "周末一起去杭州");
        int before = list(room).getAdapter().getCount();
        // An empty send must neither add a row nor start any screen.
        send(room, "");
        settle(1000);
        assertEquals(before, list(room).getAdapter().getCount());
        assertNull(shadowOf(room).getNextStartedActivity());
        // The keep-alive service's broadcast carries no message id.
        room.sendBroadcast(new Intent(KeepAliveService.INCOME_MESSAGE));
        settle(200);
        assertEquals(before, list(room).getAdapter().getCount());
    }

    @Test
    public void pictureIsUploadedShownAndOpenedAndThePopupActsOnIt() throws Exception {
        login("demo", "demo123");
        int pr = prChannel(server.userId("lily"));
        RoomActivity room = openRoom(pr, "pr", "丽丽", "");
        waitRow(list(room), R.id.msgitem_text_content, "周末一起去杭州");

        // The picture action opens a chooser for a result rather than a screen of the app.
        menuAction(room, R.id.message_channel_room_menu_pic, null);
        ShadowActivity.IntentForResult chooser = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // An 800 by 600 PNG is built in memory and registered under a unique content Uri, so the
        // room reads real image bytes when it gets the chooser's result.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(room).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The upload finishes on its own schedule, so the test polls the channel's last stored
        // message until it becomes an image token.
        final MessageDbHandler db = new MessageDbHandler(server.userId("demo"));
        waitFor("the picture message", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getLastMessage(app(), pr).content.startsWith("[tt_image:");
            }
        });
        String content = db.getLastMessage(app(), pr).content;
        assertTrue(content, content.startsWith("[tt_image:channel/") && content.endsWith(":]"));
        // the server keeps the uploaded file under the key the message names
        String key = content.substring("[tt_image:".length(), content.length() - 2);
        assertNotNull(server.uploaded(key));
        int n = list(room).getAdapter().getCount();
        // The picture is the newest row, at position n - 1; it shows the image view and hides the
        // text view.
        View pic = rows(list(room)).get(n - 1);
        assertEquals(View.VISIBLE, pic.findViewById(R.id.msgitem_image_pic).getVisibility());
        assertEquals(View.GONE, pic.findViewById(R.id.msgitem_text_content).getVisibility());

        // Tapping the picture opens the full-size viewer with a URL ending in the same key.
        pic.findViewById(R.id.message_s_listitem_container).performClick();
        Intent full = nextStarted(FullImageActivity.class);
        assertTrue(full.getStringExtra("image_url").endsWith(key));

        // Long press → View, Copy, Delete.
        View attached = attachedRow(list(room), n - 1);
        attached.findViewById(R.id.message_s_listitem_container).performLongClick();
        ViewGroup items = popupItems();
        assertEquals(3, items.getChildCount());
        assertEquals("View", ((TextView) items.getChildAt(0)).getText().toString());
        // Item 1 copies the raw message content, token included, and shows the copied toast.
        items.getChildAt(1).performClick();
        assertEquals(content, clipboard());
        assertEquals(app().getString(R.string.message_channel_room_actionbar_copied), lastToast());
        attached.findViewById(R.id.message_s_listitem_container).performLongClick();
        // Item 2 deletes the message, leaving one row fewer and a different last stored message.
        popupItems().getChildAt(2).performClick();
        assertEquals(n - 1, list(room).getAdapter().getCount());
        assertFalse(content.equals(db.getLastMessage(app(), pr).content));
    }

    /** The row at a position as the list lays it out on screen. */
    private View attachedRow(ListView list, int position) throws Exception {
        // setSelection scrolls the position into view; once layout settles, the child index is the
        // position minus the first visible position, e.g. position 24 with 18 first visible is
        // child 6.
        list.setSelection(position);
        settle(200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private ViewGroup popupItems() {
        // The newest popup must be showing; its content view holds the action items in display
        // order.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    @Test
    public void productCardOpensTheSnapshotAndConfirmSendsItsVersion() throws Exception {
        int lily = server.userId("lily");
        login("demo", "demo123");
        int pr = prChannel(lily);
        String name = "西湖三日游 " + System.nanoTime();
        // The custom message carries the product name and a snapshot with id 7 and a creation
        // time, which the card shows as its title and description.
        server.sendAs(lily, pr, "[tt_selftype:{\"content\":{\"product\":{\"name\":\"" + name
                + "\"},\"snapshot\":{\"id\":7,\"c_time\":\"2024-05-01 10:00:00\"}}}:]");
        RoomActivity room = openRoom(pr, "pr", "丽丽", "");
        View card = waitRow(list(room), R.id.msgitem_product_title, name);
        assertEquals("2024-05-01 10:00:00", text(card, R.id.msgitem_product_desc));

        card.findViewById(R.id.message_r_listitem_container).performClick();
        // The card opens tour details for a result, passing the snapshot id and, as the action
        // text, the name followed by the time.
        ShadowActivity.IntentForResult snapshot = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(TourDetailsActivity.class.getName(), snapshot.intent.getComponent().getClassName());
        assertEquals(7, snapshot.intent.getIntExtra("snapshot_id", -1));
        assertEquals(name + " 2024-05-01 10:00:00", snapshot.intent.getStringExtra("snapshot_action"));

        // Returning a snapshot version makes the room send a message of its own, shown as the
        // snapshot label followed by the product name.
        shadowOf(room).receiveResult(snapshot.intent, Activity.RESULT_OK,
                new Intent().putExtra("snapshot_version", name + " 2024-05-01 10:00:00"));
        View sent = waitRow(list(room), R.id.msgitem_text_content,
                app().getString(R.string.tour_details_snapshot_version) + name);
        assertNotNull(sent.findViewById(R.id.message_s_listitem_container));
    }

    @Test
    public void olderMessagesLoadWhenScrolledToTheTop() throws Exception {
        int demo = server.userId("demo");
        login("demo", "demo123");
        // A group channel is created through the API call and its id is read from the channel
        // field, with -1 if that field is absent.
        int group = new JSimpleJSONObject(call("API_cr_create", R.string.api_message_cr_create,
                data("topic", "Old times " + System.nanoTime()), true)).getInteger("channel", -1);
        for (int i = 0; i < 25; i++) {
            server.sendAs(demo, group, "old " + i);
        }
        // The first opening waits until the newest message, old 24, is shown and is then finished,
        // so the second opening starts after all 25 messages have been seen once.
        RoomActivity first = openRoom(group, "cr", "Old times", "");
        waitRow(list(first), R.id.msgitem_text_content, "old 24");
        first.finish();

        RoomActivity room = openRoom(group, "cr", "Old times", "");
        settle(500);
        ListView list = list(room);
        // Only 20 of the 25 messages show at first; the five oldest, old 0 to old 4, are held
        // back, so old 4 is absent.
        assertEquals(20, list.getAdapter().getCount());
        assertNull(row(list, R.id.msgitem_text_content, "old 4"));
        list.setSelection(0);
        settle(200);
        // The list's scroll listener is private to AbsListView, so it is read by reflection and
        // told that scrolling went idle at the top, which must load the remaining five.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(25, list.getAdapter().getCount());
        assertNotNull(row(list, R.id.msgitem_text_content, "old 0"));
    }

    @Test
    public void privateRoomBecomesAGroupWithAnInviteCode() throws Exception {
        int lily = server.userId("lily");
        login("demo", "demo123");
        int pr = prChannel(lily);
        RoomActivity room = openRoom(pr, "pr", "丽丽", "");
        String topic = "Trip " + System.nanoTime();
        // Choosing the group action with a topic turns the private room into a group.
        menuAction(room, R.id.message_channel_room_menu_cr, topic);

        Intent started = nextStarted(RoomActivity.class);
        ChannelInfoEntity made = (ChannelInfoEntity) started.getSerializableExtra("channel_info");
        assertNotNull("the group room gets its channel", made);
        // The private room finishes with RESULT_OK once the group room is started with its channel
        // info.
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        // lily was in the private room, so she is in the group.
        assertNotEquals(-1, server.sendAs(lily, made.id, "count me in"));
        RoomActivity group = start(RoomActivity.class, started);
        assertFalse(group.isFinishing());
        assertEquals(topic, text(group, R.id.message_channel_room_receiver));
        waitRow(list(group), R.id.msgitem_text_content, "count me in");

        // In the group the menu shows the invite code with copy and share.
        menuAction(group, R.id.message_channel_room_menu_cr, null);
        assertEquals(View.VISIBLE, group.findViewById(R.id.message_channel_room_cr_invite_panel).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.share_panel).getVisibility());
        assertEquals(made.code, text(group, R.id.message_channel_room_cr_invite_code));
        group.findViewById(R.id.message_channel_room_cr_invite_code_copy).performClick();
        assertEquals(made.code, clipboard());
        // sharing goes to QQ (stand-in), which reports the share done
        group.findViewById(R.id.share_panel_qq).performClick();
        // The share result arrives later, so the test polls for the success toast.
        waitFor("the share result", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getString(R.string.msg_share_okay).equals(lastToast());
            }
        });
        group.findViewById(R.id.message_channel_room_cr_invite_close).performClick();
        assertEquals(View.GONE, group.findViewById(R.id.message_channel_room_cr_invite_panel).getVisibility());
    }
}

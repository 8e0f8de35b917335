/*
 * Shares a group's invite code and a tour, then checks how WeChat's reply is reported. For the
 * invite, demo makes a group and opens its room, the menu's invite choice shows the code panel,
 * and the WeChat button's request is read back by sentToWeChat from the intent the opensdk
 * started. For the tour, the share panel's Moments button sends a request carrying a webpage
 * object and a thumbnail. For the reply, answerFromWeChat builds a response bundle and sends it
 * through the opensdk to WXEntryActivity, then starts that screen from the sent intent. Toasts are
 * the only sign of the Weibo, QQ and WeChat-reply outcomes, so ShadowToast is reset between checks
 * that expect the same text.
 */
package com.norlavex.android.service.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.message.room.RoomMenuActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.MessagingTestCase;
import com.norlavex.android.wxapi.WXEntryActivity;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * A group's invite code and a tour are shared to WeChat (through the real opensdk, whose
 * request goes to the WeChat app as an activity start), Weibo and QQ (stand-ins answering at
 * once); WeChat's answer comes back to WXEntryActivity, which tells the result.
 */
public class SharingTest extends MessagingTestCase {

    @Test
    public void inviteCodeOfAGroupIsShared() throws Exception {
        // Unlike groupOfLilyAndDemo, only demo logs in here, so the group has just its creator and
        // its code is taken straight from the create answer.
        login("demo", "demo123");
        JSimpleJSONObject made = new JSimpleJSONObject(call("API_cr_create", R.string.api_message_cr_create,
                data("topic", "share " + System.nanoTime()), true));
        ChannelInfoEntity group = new ChannelInfoEntity();
        group.type = "cr";
        group.id = made.getInteger("channel", -1);
        group.code = made.getString("code", "");
        group.topic = made.getString("topic", "");

        RoomActivity room = start(RoomActivity.class, intent(RoomActivity.class).putExtra("channel_info", group));
        room.findViewById(R.id.message_channel_room_menu).performClick();
        RoomMenuActivity menu = start(RoomMenuActivity.class, nextStarted());
        menu.findViewById(R.id.message_channel_room_menu_cr).performClick();
        // The invite panel is checked only after deliver is given both the room and the menu
        // screen; it must then be visible and show the group's code.
        deliver(room, menu);
        assertEquals(View.VISIBLE, room.findViewById(R.id.message_channel_room_cr_invite_panel).getVisibility());
        assertEquals(group.code, text(room, R.id.message_channel_room_cr_invite_code));

        room.findViewById(R.id.share_panel_wechat).performClick();
        SendMessageToWX.Req req = sentToWeChat();
        // WXSceneSession is a share to a chat, and the description puts the code in parentheses
        // followed by the app URL from resources.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Join my chat group with the invite code (" + group.code + ") - "
                + app().getString(R.string.app_url), req.message.description);

        room.findViewById(R.id.share_panel_sina).performClick();
        settle(200);
        assertEquals("Shared", lastToast());
        // Weibo and QQ both toast "Shared"; without this reset, the QQ check could pass on the
        // toast Weibo left behind.
        ShadowToast.reset();
        room.findViewById(R.id.share_panel_qq).performClick();
        settle(200);
        assertEquals("Shared", lastToast());
    }

    @Test
    public void tourIsSharedToMoments() throws Exception {
        Intent intent = intent(TourDetailsActivity.class).putExtra("tour_id", 101);
        final TourDetailsActivity tour = start(TourDetailsActivity.class, intent);
        // The tour loads after the screen starts, so the share button is tapped only once the name
        // field has text.
        waitFor("the tour", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(tour, R.id.tour_details_info_name).length() > 0;
            }
        });
        tour.findViewById(R.id.tour_details_share).performClick();
        assertEquals(View.VISIBLE, tour.findViewById(R.id.share_panel).getVisibility());
        tour.findViewById(R.id.share_panel_momento).performClick();
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Tour: 杭州西湖三日游", req.message.title);
        // The page URL is the preview prefix from resources with the tour id appended, here "101".
        assertEquals(app().getString(R.string.app_url_product_preview) + "101",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void weChatAnswerShowsItsResult() throws Exception {
        // The two arrays run in parallel: the code at index i must give the toast at index i, for
        // success, cancel and denied.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED};
        String[] toasts = {"Shared", "Sharing cancelled", "Sharing failed"};
        for (int i = 0; i < codes.length; i++) {
            ShadowToast.reset();
            WXEntryActivity entry = start(WXEntryActivity.class, answerFromWeChat(codes[i]));
            assertEquals(toasts[i], lastToast());
            // Each round also checks that the entry screen finishes itself after toasting.
            assertTrue(entry.isFinishing());
        }
    }

    /** The share request the opensdk handed to the WeChat app. */
    private SendMessageToWX.Req sentToWeChat() {
        // The opensdk hands the request to WeChat as an activity start, so the started intent must
        // target WeChat's package, and its extras are parsed back into a Req.
        Intent sent = nextStarted();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return new SendMessageToWX.Req(sent.getExtras());
    }

    /** WeChat's answer to a share, sent the way the WeChat app sends it, to the app's entry. */
    private Intent answerFromWeChat(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = "1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        // MMessageActV2.send starts an activity at the target package and class given in args, so
        // the next started intent is the one WXEntryActivity would receive.
        MMessageActV2.send(app(), args);
        return nextStarted();
    }
}

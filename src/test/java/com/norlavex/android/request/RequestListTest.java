/*
 * Checks the Account tab's request list from start to end. Lily first sends a voice request and a
 * form request through the talkie screens, with extras from talkie(), and finished() waits for
 * each to close with RESULT_OK. The list is then opened and refreshed. Its voice row plays the
 * recording through Robolectric's shadow media player, whose data sources are collected in played.
 * Its form row opens a details modal that back closes. A reopened list is shown from the cache,
 * and accepting the form request's response starts the chat room with that agent.
 */
package com.norlavex.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.main.MainActivity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.talkie.TalkieAudioActivity;
import com.norlavex.android.module.talkie.TalkieFormActivity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.sub.request.RequestListActivity;
import com.norlavex.android.sub.request.ResponseListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * My requests from the Account tab: voice and form requests in their tabs (kept in the cache), a
 * recording played, a form's details; the agents' responses, and accepting one opens the chat room.
 */
public class RequestListTest extends AppTestCase {

    @Test
    public void requestsTheirDetailsAndAcceptingAResponse() throws Exception {
        login("lily", "lily123");
        final List<String> played = new ArrayList<String>();
        // Each data source the shadow player loads is recorded here through its private dataSource
        // field. Each is reported as 500 ms long with no preparation delay, which lets the
        // playback below come to an end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(ReflectionHelpers.<String>getField(source, "dataSource"));
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // A voice request for Japan and a form request for Chengdu, sent as the talkie screen does.
        TalkieAudioActivity audio = start(TalkieAudioActivity.class, talkie(TalkieAudioActivity.class, 8454144, 0));
        View record = audio.findViewById(R.id.talkie_record_btn);
        // Pressing the button starts the recorder held in the activity's mr field. The test writes
        // a small file at the recorder's output path itself before releasing, so the submit has a
        // recording to send.
        touch(record, MotionEvent.ACTION_DOWN);
        MediaRecorder recorder = ReflectionHelpers.getField(audio, "mr");
        FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath());
        out.write("#!AMR\n voice".getBytes("UTF-8"));
        out.close();
        touch(record, MotionEvent.ACTION_UP);
        audio.findViewById(R.id.talkie_audio_submit).performClick();
        // Each screen must finish with RESULT_OK before the next request is made.
        finished(audio);
        TalkieFormActivity form = start(TalkieFormActivity.class, talkie(TalkieFormActivity.class, 3145732, 65536));
        ((EditText) form.findViewById(R.id.talkie_form_name)).setText("李丽");
        ((EditText) form.findViewById(R.id.talkie_form_num_ppl)).setText("2");
        // Car and guide are ticked and car type 2 chosen; the hotel option is left alone, which
        // the details show as negative below.
        form.findViewById(R.id.talkie_form_car_check).performClick();
        form.findViewById(R.id.talkie_form_car_type2).performClick();
        form.findViewById(R.id.talkie_form_guider_check).performClick();
        ((EditText) form.findViewById(R.id.talkie_form_guider)).setText("中文导游");
        ((EditText) form.findViewById(R.id.talkie_form_remarks)).setText("不吃辣");
        form.findViewById(R.id.talkie_form_submit).performClick();
        finished(form);

        // From the Account tab.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.account_profile_request).performClick();
        // The started intent is checked by component name rather than through nextStarted with a
        // class.
        Intent intent = nextStarted();
        assertEquals(RequestListActivity.class.getName(), intent.getComponent().getClassName());
        final RequestListActivity requests = start(RequestListActivity.class, intent);
        requests.findViewById(R.id.request_list_refresh).performClick();
        View voice = topRequest(requests, R.id.request_list_audio, "[日本]");
        View written = topRequest(requests, R.id.request_list_form, "[成都]");
        // The voice request was sent with empty days, so its row shows the empty-days text. The
        // form request sent "5", which is shown through request_num_days_post.
        assertEquals(app().getString(R.string.talkie_pick_days_empty), text(voice, R.id.request_listitem_num_days));
        assertEquals(app().getString(R.string.request_response_post, 1), text(written, R.id.request_listitem_num_response));
        assertEquals(app().getString(R.string.request_num_days_post, "5"), text(written, R.id.request_listitem_num_days));

        // The voice row plays the recording the stand-in keeps, under the modal until it ends.
        voice.findViewById(R.id.request_listitem_type).performClick();
        // The modal covers the list while the recording plays and goes away when playback ends,
        // after the 500 ms reported above.
        assertEquals(View.VISIBLE, requests.findViewById(R.id.request_modal).getVisibility());
        waitFor("the playback to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests.findViewById(R.id.request_modal).getVisibility() == View.GONE;
            }
        });
        String url = played.get(played.size() - 1);
        // The last data source played must be a sound URL under the request/ path.
        assertTrue(url, url.startsWith(HttpRequestHelper.genSoundURL(app(), "request/")));

        // The form row shows its details; back closes them.
        written.findViewById(R.id.request_listitem_type).performClick();
        String yes = app().getString(R.string.request_info_positive);
        assertEquals("李丽", text(requests, R.id.account_request_info_name));
        assertEquals("2", text(requests, R.id.account_request_info_num_people));
        assertEquals(app().getString(R.string.request_info_negative), text(requests, R.id.account_request_info_hotel));
        // The car line is the positive label followed by the car-type label and the second type's
        // name, matching the two car clicks above.
        assertEquals(yes + app().getString(R.string.talkie_form_car_type) + app().getString(R.string.talkie_form_car_type2),
                text(requests, R.id.account_request_info_car));
        assertEquals(yes + "中文导游", text(requests, R.id.account_request_info_guide));
        assertEquals("不吃辣", text(requests, R.id.account_request_info_remarks));
        // onKeyDown is called directly with a back key-down event; it closes the details modal.
        requests.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, requests.findViewById(R.id.request_info_modal).getVisibility());

        // Opened again, the list comes from the cache at once.
        RequestListActivity again = start(RequestListActivity.class, null);
        ListView cached = (ListView) again.findViewById(R.id.request_list_form);
        // getView builds row 0 directly from the adapter, with no layout pass needed.
        assertEquals("[成都]", labels(cached.getAdapter().getView(0, null, cached), R.id.request_listitem_destinations).toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.request_list_last_update).getVisibility());

        // The form request's response, accepted: the chat room with that agent.
        ListView forms = (ListView) requests.findViewById(R.id.request_list_form);
        forms.performItemClick(written, 0, 0);
        intent = nextStarted();
        assertEquals(ResponseListActivity.class.getName(), intent.getComponent().getClassName());
        ResponseListActivity responses = start(ResponseListActivity.class, intent);
        final ListView list = (ListView) responses.findViewById(R.id.account_request_response_list);
        waitFor("the responses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // The first response row is built straight from the adapter, as above.
        View response = list.getAdapter().getView(0, null, list);
        assertEquals("阳光旅行社", text(response, R.id.response_listitem_agent_name));
        assertTrue(text(response, R.id.response_listitem_response_txt).contains("成都美食四日游"));
        assertEquals("成都美食四日游", text(response, R.id.snapshot_basic_title));
        response.findViewById(R.id.response_listitem_contact_agent).performClick();
        ChannelInfoEntity room = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
        assertEquals("cr", room.type);
        assertTrue(room.id > 0);
        // The room topic is the agent's name and the tour title joined by a full-width colon.
        assertEquals("阳光旅行社：成都美食四日游", room.topic);
    }

    /** The extras the talkie screen gives the form and voice screens, for one place. */
    private Intent talkie(Class<? extends Activity> type, int upper, int lower) {
        Intent intent = intent(type);
        intent.putExtra("picked_spot_ids", new int[0]);
        intent.putExtra("picked_loc_uppers", new int[] {upper});
        intent.putExtra("picked_loc_lowers", new int[] {lower});
        intent.putExtra("request_days", type == TalkieFormActivity.class ? "5" : "");
        intent.putExtra("request_date", "2027-06-01");
        return intent;
    }

    /**
     * Waits for the talkie screen to finish itself, the condition that its request has been sent,
     * then requires RESULT_OK as its result.
     */
    private void finished(final Activity screen) throws Exception {
        waitFor("the request to be sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}

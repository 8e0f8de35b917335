/*
 * Walks the talkie flow from the main screen. next opens each picker or form after checking the
 * request code and target class of the intent the talkie screen started, and save or finished
 * hands each result back with deliver. The first test builds a form request from places picked in
 * the inbound, outbound and search pickers, plus a date and a day count, and finds it heading the
 * form tab of the request list. The second records a voice request by writing into the recorder's
 * output file, plays it back through a media info provider that notes its sources, uploads it, and
 * fetches the stored sound by its key.
 */
package com.norlavex.android.talkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.main.MainActivity;
import com.norlavex.android.module.talkie.PickInboundActivity;
import com.norlavex.android.module.talkie.PickOutboundActivity;
import com.norlavex.android.module.talkie.PickSearchActivity;
import com.norlavex.android.module.talkie.TalkieAudioActivity;
import com.norlavex.android.module.talkie.TalkieFormActivity;
import com.norlavex.android.module.talkie.TalkieMainActivity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.sub.request.RequestListActivity;
import com.norlavex.android.sub.request.RequestListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Talkie: from the main screen's talkie button, places picked in the three pickers, a date and
 * days, then a form request or a voice request sent to the stand-in, which stores it.
 */
public class TalkieTest extends AppTestCase {

    @Test
    public void formRequestWithPlacesFromThePickers() throws Exception {
        login("demo", "demo123");
        final TalkieMainActivity talkie = openTalkie();
        talkie.findViewById(R.id.talkie_next_form).performClick();
        // Asking for the form before any place is picked only shows the no-city toast.
        assertEquals(app().getString(R.string.msg_talkie_no_city), lastToast());

        // Inbound: East China, Zhejiang's city panel, Hangzhou.
        final PickInboundActivity inbound = next(talkie, R.id.talkie_pick_inbound, TalkieMainActivity.TALKIE_PICK_INBOUND, PickInboundActivity.class);
        final ListView provinces = (ListView) inbound.findViewById(R.id.talkie_pick_inbound_province_list);
        // The province list fills asynchronously, so the region button is pressed only once the
        // adapter has rows.
        waitFor("the provinces", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return provinces.getAdapter().getCount() > 0;
            }
        });
        // The region button narrows the province list to a single entry.
        inbound.findViewById(R.id.inbound_map_hd).performClick();
        assertEquals(1, provinces.getAdapter().getCount());
        // Clicking position 0 selects that province: its name fills the heading and its city list
        // becomes the one clicked next.
        provinces.performItemClick(null, 0, 0);
        assertEquals("浙江", text(inbound, R.id.talkie_pick_inbound_province));
        ListView cities = (ListView) inbound.findViewById(R.id.talkie_pick_inbound_city_list);
        cities.performItemClick(null, 0, 0);
        // labels collects the texts of the picked views in order, and its toString gives the
        // bracketed, comma-separated form compared here.
        assertEquals("[杭州]", labels(inbound, R.id.talkie_pick_inbound_picked).toString());
        save(inbound, R.id.talkie_pick_inbound_save, talkie);

        // Outbound: Japan as a whole, then taken off again in the talkie screen.
        final PickOutboundActivity outbound = next(talkie, R.id.talkie_pick_outbound, TalkieMainActivity.TALKIE_PICK_OUTBOUND, PickOutboundActivity.class);
        final ListView countries = (ListView) outbound.findViewById(R.id.talkie_pick_outbound_country_list);
        waitFor("the countries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countries.getAdapter().getCount() > 0;
            }
        });
        countries.performItemClick(null, 0, 0);
        assertEquals("日本", text(outbound, R.id.talkie_pick_outbound_country));
        // Clicking the country heading picks the whole country; it shows up as the second label on
        // the talkie screen, after the inbound city.
        outbound.findViewById(R.id.talkie_pick_outbound_country).performClick();
        save(outbound, R.id.talkie_pick_outbound_save, talkie);

        // Search: the spot 西湖 by keyword.
        PickSearchActivity search = next(talkie, R.id.talkie_pick_search, TalkieMainActivity.TALKIE_PICK_SEARCH, PickSearchActivity.class);
        ((EditText) search.findViewById(R.id.talkie_pick_loc_search_input)).setText("西湖");
        search.findViewById(R.id.talkie_pick_loc_search_btn).performClick();
        ListView hits = (ListView) search.findViewById(R.id.talkie_pick_loc_search_listview);
        // The first hit's row is built through the adapter's getView and its add button clicked,
        // which adds the spot to the picked labels.
        hits.getAdapter().getView(0, null, hits).findViewById(R.id.location_pick_listitem_add).performClick();
        assertEquals("[西湖]", labels(search, R.id.talkie_pick_loc_picked).toString());
        save(search, R.id.talkie_pick_loc_save, talkie);

        // Labels appear in the order the pickers were saved: inbound, outbound, search.
        assertEquals("[杭州, 日本, 西湖]", labels(talkie, R.id.talkie_city_picked).toString());
        ((ViewGroup) talkie.findViewById(R.id.talkie_city_picked)).getChildAt(1).performClick();
        assertEquals("[杭州, 西湖]", labels(talkie, R.id.talkie_city_picked).toString());

        talkie.findViewById(R.id.talkie_pick_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, Calendar.MAY, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the dialog's listener update the field. Calendar.MAY is month index 4, yet
        // the field shows "05", so the screen adds one to the month.
        settle(40);
        assertEquals("2027-05-01", text(talkie, R.id.talkie_pick_date));
        ((EditText) talkie.findViewById(R.id.talkie_main_days)).setText("4");

        final TalkieFormActivity form = next(talkie, R.id.talkie_next_form, TalkieMainActivity.TALKIE_NEXT_FORM,
                TalkieFormActivity.class);
        ((EditText) form.findViewById(R.id.talkie_form_name)).setText("王小明");
        form.findViewById(R.id.talkie_form_submit).performClick();
        // A missing number of people is refused with a toast, so the form is filled further before
        // the second submit.
        assertEquals(app().getString(R.string.talkie_form_num_ppl_must), lastToast());
        ((EditText) form.findViewById(R.id.talkie_form_num_ppl)).setText("3");
        form.findViewById(R.id.talkie_form_hotel_check).performClick();
        form.findViewById(R.id.talkie_form_hotel_star4).performClick();
        ((EditText) form.findViewById(R.id.talkie_form_remarks)).setText("带老人");
        form.findViewById(R.id.talkie_form_submit).performClick();
        // The form finishes only after the request is stored; finished waits for that, requires
        // RESULT_OK, and delivers the result, after which the talkie screen finishes too.
        finished(form, talkie, TalkieMainActivity.TALKIE_NEXT_FORM);
        assertEquals(app().getString(R.string.talkie_msg_success), lastToast());
        assertTrue(talkie.isFinishing());

        // The stand-in stored it: after a refresh it heads the form tab of the request list.
        View row = topRequest(start(RequestListActivity.class, null), R.id.request_list_form, "[杭州, 西湖]");
        assertEquals("2027-05-01", text(row, R.id.request_listitem_departure));
        // The day count is shown through the request_num_days_post format with the entered "4".
        assertEquals(app().getString(R.string.request_num_days_post, "4"), text(row, R.id.request_listitem_num_days));
    }

    @Test
    public void voiceRequestIsRecordedPlayedBackAndUploaded() throws Exception {
        login("demo", "demo123");
        final List<String> played = new ArrayList<String>();
        // Robolectric's player plays any source for half a second; the sources are noted.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The source path is read from the DataSource's private "dataSource" field by
                // reflection, and each call appends to played, so the last entry is the latest
                // source set on a player.
                played.add(ReflectionHelpers.<String>getField(source, "dataSource"));
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        TalkieMainActivity talkie = openTalkie();
        PickSearchActivity search = next(talkie, R.id.talkie_pick_search, TalkieMainActivity.TALKIE_PICK_SEARCH, PickSearchActivity.class);
        ((EditText) search.findViewById(R.id.talkie_pick_loc_search_input)).setText("成都");
        search.findViewById(R.id.talkie_pick_loc_search_btn).performClick();
        ListView hits = (ListView) search.findViewById(R.id.talkie_pick_loc_search_listview);
        hits.getAdapter().getView(0, null, hits).findViewById(R.id.location_pick_listitem_add).performClick();
        save(search, R.id.talkie_pick_loc_save, talkie);
        talkie.findViewById(R.id.talkie_pick_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(40);
        TalkieAudioActivity audio = next(talkie, R.id.talkie_next_audio, TalkieMainActivity.TALKIE_NEXT_AUDIO,
                TalkieAudioActivity.class);

        audio.findViewById(R.id.talkie_audio_submit).performClick();
        // Submitting before any recording is refused with the no-record toast.
        assertEquals(app().getString(R.string.msg_talkie_no_record), lastToast());

        // Hold to record; Robolectric's recorder writes nothing, so the test speaks into its file.
        View record = audio.findViewById(R.id.talkie_record_btn);
        // A down touch starts the recording and shows the recording modal; the button is driven by
        // touches, not clicks.
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.talkie_audio_modal).getVisibility());
        // The recorder is the activity's private field "mr", and its shadow reports the output
        // path the activity set, which is the file to write into.
        MediaRecorder recorder = ReflectionHelpers.getField(audio, "mr");
        File file = new File(shadowOf(recorder).getOutputPath());
        byte[] sound = "#!AMR\n recorded voice".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(file);
        out.write(sound);
        // The stream is closed before the up touch, so every byte is on disk when the recording
        // ends.
        out.close();
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.talkie_audio_preview).getVisibility());
        // After recording, the preview shows and the record button is relabelled as re-record.
        assertEquals(app().getString(R.string.talkie_audio_rerecord), text(audio, R.id.talkie_record_btn));

        audio.findViewById(R.id.talkie_audio_preview_action).performClick();
        // The preview must play the local file, its absolute path being the last source the
        // provider noted.
        assertEquals(file.getAbsolutePath(), played.get(played.size() - 1));

        audio.findViewById(R.id.talkie_audio_submit).performClick();
        finished(audio, talkie, TalkieMainActivity.TALKIE_NEXT_AUDIO);
        assertTrue(talkie.isFinishing());

        // It heads the audio tab, and the stand-in serves its recording back.
        RequestListActivity requests = start(RequestListActivity.class, null);
        topRequest(requests, R.id.request_list_audio, "[成都]");
        ListView audios = (ListView) requests.findViewById(R.id.request_list_audio);
        // The first audio row's sound_key becomes a URL through genSoundURL, and the bytes served
        // there must equal those written into the recorder's file.
        String key = ((RequestListAdapter) audios.getAdapter()).getItem(0).sound_key;
        assertArrayEquals(sound, get(HttpRequestHelper.genSoundURL(app(), key)));
    }

    /**
     * The main screen's talkie button is pressed with a down and then an up touch. The intent it
     * starts for a result must name TalkieMainActivity, and that screen is started with it.
     */
    private TalkieMainActivity openTalkie() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        View button = main.findViewById(R.id.main_talkie_mode);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TalkieMainActivity.class.getName(), intent.getComponent().getClassName());
        return start(TalkieMainActivity.class, intent);
    }

    /** Taps a button of the talkie screen and opens the screen it asks for with its intent. */
    private <T extends Activity> T next(TalkieMainActivity talkie, int button, int requestCode, Class<T> type) {
        talkie.findViewById(button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(talkie).getNextStartedActivityForResult();
        // A wrong request code fails here, before the screen is started, since the talkie screen
        // routes results by that code.
        assertEquals(requestCode, next.requestCode);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return start(type, next.intent);
    }

    /** Saves a picker and hands its result back to the talkie screen. */
    private static void save(Activity picker, int saveButton, TalkieMainActivity talkie) {
        picker.findViewById(saveButton).performClick();
        deliver(talkie, picker);
    }

    /**
     * Waits for a screen to finish on its own, requires RESULT_OK, then hands its result to the
     * talkie screen.
     */
    private void finished(final Activity screen, TalkieMainActivity talkie, int requestCode) throws Exception {
        waitFor("the request to be stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        deliver(talkie, screen);
    }
    private static List<String> labels(Activity activity, int id) {
        // Searches from the window's decor view, so any view of the activity can be found by its
        // ID.
        return labels(activity.getWindow().getDecorView(), id);
    }

    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads the response in 4096-byte chunks until read returns zero or -1, returning the
        // whole body.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

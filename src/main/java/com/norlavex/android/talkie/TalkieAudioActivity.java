/*
 * Lets the user record a voice message by holding a button, play it back, and upload it. The
 * upload carries the picked locations, spots, departure date and day count from the launching
 * intent. Touch down starts a MediaRecorder into a new temporary .amr file in a cache directory,
 * and touch up stops it and reveals the preview and submit controls. The recorder and the player
 * each get a fresh instance for every use and are released and set to null afterwards, while
 * RECORD_MODE and PLAY_MODE stop a second start. Submit posts the file through HttpPostRequest,
 * and onTaskCompleted returns RESULT_OK and closes the screen when the server answers with msgCode
 * "0".
 */
package com.norlavex.android.talkie;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class TalkieAudioActivity extends Activity implements Network.AsyncNetworkTaskInterface {

    // Intent & Request
    private int[] pickedSpotIDs;
    /**
     * Paired with pickedLocLowerIDs by index; uploadAudio loops over this array's length and reads
     * the lower array at the same index, so that array must be at least as long.
     */
    private int[] pickedLocUpperIDs;
    private int[] pickedLocLowerIDs;
    /**
     * Taken from the intent as strings and sent unchanged as num_days and departure;
     * getStringExtra yields null when the extra is missing.
     */
    private String preDays;
    private String preDate;

    // AudioRecord Variable
    private File myRecAudioDir;
    /**
     * The current recording; while it is null, playback does nothing and submit only shows a "no
     * record" message.
     */
    private File myRecAudioFile;
    private MediaRecorder mr = new MediaRecorder();
    // 状态
    private RECORD_MODE recordMode = RECORD_MODE.READY;

    /**
     * INITIALIZING is set while the recorder is being built, so a second touch in the meantime is
     * ignored; startRecording only acts from READY or FINISHED.
     */
    private enum RECORD_MODE {
        READY, INITIALIZING, RECORDING, FINISHED;
    }

    // AudioPlayer Variable
    private MediaPlayer mp = new MediaPlayer();
    // 状态
    private PLAY_MODE playMode = PLAY_MODE.READY;

    /**
     * FINISHED is treated like READY, so playback can start again after a clip ends or is stopped.
     */
    private enum PLAY_MODE {
        READY, PLAYING, FINISHED;
    }

    // UI
    private ImageButton btnReturn;
    private WebView modalLoading;
    private Button btnSubmit;
    private LinearLayout modal;
    private FrameLayout layoutPreview;
    private ImageButton btnPreviewPlay;
    private Button btnRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UI
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_talkie_audio);

        // prepopulate picked Locations
        prepopulatePicked();

        // AudioRecord
        myRecAudioDir = StorageUtils.getOwnCacheDirectory(TalkieAudioActivity.this, Environment.getExternalStorageDirectory() + getString(R.string.path_audio_cache));

        initiateViewComponents();
    }

    /**
     * The three ID arrays are required; the day and date extras are read only when those arrays
     * are present.
     */
    private void prepopulatePicked() {

        if (getIntent().hasExtra("picked_spot_ids") && getIntent().hasExtra("picked_loc_uppers") && getIntent().hasExtra("picked_loc_lowers")) {

            pickedSpotIDs = getIntent().getIntArrayExtra("picked_spot_ids");
            pickedLocUpperIDs = getIntent().getIntArrayExtra("picked_loc_uppers");
            pickedLocLowerIDs = getIntent().getIntArrayExtra("picked_loc_lowers");

            preDays = getIntent().getStringExtra("request_days");
            preDate = getIntent().getStringExtra("request_date");
        } else {
            // finish() only schedules the close, so onCreate still goes on to resolve the cache
            // directory and wire the views.
            finish();
        }
    }

    private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.talkie_audio_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        modal = (LinearLayout) findViewById(R.id.talkie_audio_modal);
        modalLoading = (WebView) findViewById(R.id.talkie_audio_modal_loading);
        // A WebView is used so the loading GIF is shown animated.
        modalLoading.loadUrl("file:///android_asset/loading.gif");

        btnSubmit = (Button) findViewById(R.id.talkie_audio_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadAudio();
            }
        });

        layoutPreview = (FrameLayout) findViewById(R.id.talkie_audio_preview);
        btnPreviewPlay = (ImageButton) findViewById(R.id.talkie_audio_preview_action);
        btnPreviewPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (playMode == PLAY_MODE.PLAYING) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        });

        btnRecord = (Button) findViewById(R.id.talkie_record_btn);
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Press and release drive recording; returning true consumes the touch so that the
                // ACTION_UP for the same gesture is delivered here. Other actions, such as a
                // cancel, neither start nor stop anything.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    String message = getString(R.string.msg_talkie_record_start);
                    MyToast.showToastMessageCustomize(getApplicationContext(), message, MyToast.TYPE_1);

                    modal.setVisibility(View.VISIBLE);

                    startRecording();
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {

                    String message = getString(R.string.msg_talkie_record_stop);
                    MyToast.showToastMessageCustomize(getApplicationContext(), message, MyToast.TYPE_1);

                    modal.setVisibility(View.INVISIBLE);

                    stopRecording();
                }

                return true;
            }
        });
    }

    /* Sound Record */
    private void startRecording() {

        // Any other mode means a recorder is starting or running, so the call is ignored.
        if (recordMode == RECORD_MODE.READY || recordMode == RECORD_MODE.FINISHED) {

            try {

                recordMode = RECORD_MODE.INITIALIZING;

                // create file
                String temp = "audio_" + DateFormat.format("yyyy_MM_dd_hh_mm_ss", new Date()).toString();
                // createTempFile inserts random characters between the timestamp prefix and
                // ".amr", so two recordings started in the same second still get distinct files.
                myRecAudioFile = File.createTempFile(temp, ".amr", myRecAudioDir);

                // MediaRecorder
                if (null != mr) {
                    // Releases the previous recorder, including the one created by the field
                    // initializer on the first call.
                    mr.release();
                }
                mr = new MediaRecorder();
                // MediaRecorder accepts these calls only in this order: source, format, encoder,
                // output file, prepare, start. Calling them in another order raises
                // IllegalStateException, which the catch below turns into FINISHED.
                mr.setAudioSource(MediaRecorder.AudioSource.MIC);
                mr.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                mr.setOutputFile(myRecAudioFile.getAbsolutePath());
                mr.prepare();
                mr.start();

                recordMode = RECORD_MODE.RECORDING;
            } catch (Exception e) {

                // Dropping the recorder and moving to FINISHED lets the next press try again from
                // scratch.
                if (null != mr) {
                    mr.release();
                }
                mr = null;
                recordMode = RECORD_MODE.FINISHED;

                e.printStackTrace();
            }
        }
    }

    private void stopRecording() {

        try {
            // mr is null when startRecording failed, so there is nothing to stop.
            if (null != mr) {

                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example on a very short press; control then skips the UI changes below.
                mr.stop();
            }

            // Runs only after a successful stop, so the preview and submit controls appear only
            // for a finished recording.
            btnRecord.setText(getString(R.string.talkie_audio_rerecord));
            layoutPreview.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // The broken recording is dropped, so a submit reports that nothing was recorded.
            myRecAudioFile = null;
            e.printStackTrace();
        } finally {

            // Runs on both the success and the failure path, so each recording session frees its
            // recorder and leaves the mode FINISHED.
            if (null != mr) {
                mr.reset();
                mr.release();
            }
            mr = null;
            recordMode = RECORD_MODE.FINISHED;
        }
    }

    /* Sound Player */
    private void startPlaying() {

        // Needs a recording and no playback already running; otherwise the tap does nothing.
        if (null != myRecAudioFile && (playMode == PLAY_MODE.READY || playMode == PLAY_MODE.FINISHED)) {

            try {

                // Each playback gets a fresh player, releasing the previous one, which on the
                // first tap is the instance from the field initializer.
                if (null != mp) {
                    mp.release();
                }
                mp = new MediaPlayer();
                mp.setDataSource(myRecAudioFile.getAbsolutePath());
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    // When the clip ends, the player frees itself and the button goes back to the
                    // play icon, so the next tap starts playback again instead of stopping it.
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        mp.stop();
                        mp.reset();
                        mp.release();
                        mp = null;

                        playMode = PLAY_MODE.FINISHED;
                        btnPreviewPlay.setImageResource(R.mipmap.icon_play);
                    }
                });
                // prepare() is synchronous, so start() can follow at once; a missing or unreadable
                // file throws here and lands in the catch.
                mp.prepare();
                mp.start();

                btnPreviewPlay.setImageResource(R.mipmap.icon_stop);
                playMode = PLAY_MODE.PLAYING;
            } catch (Exception e) {

                btnPreviewPlay.setImageResource(R.mipmap.icon_play);
                playMode = PLAY_MODE.FINISHED;
                e.printStackTrace();
            }
        }
    }

    private void stopPlaying() {

        try {

            if (null != mp) {
                // stop() is only called while audio is actually playing.
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }

            if (null != mp) {

                mp.reset();
                mp.release();
            }

            mp = null;
            btnPreviewPlay.setImageResource(R.mipmap.icon_play);
            playMode = PLAY_MODE.FINISHED;
        } catch (Exception e) {

            // Even on failure the button and mode return to "not playing", so the next tap tries
            // startPlaying again.
            btnPreviewPlay.setImageResource(R.mipmap.icon_play);
            playMode = PLAY_MODE.FINISHED;
            e.printStackTrace();
        }
    }

    /* Upload Audio */
    private void uploadAudio() {

        // stop playing first
        if (null != mp && mp.isPlaying()) {
            // Playback is stopped so the file is not being played while it is uploaded.
            stopPlaying();
        }

        if (null == myRecAudioFile) {

            // no audio record
            String message = getString(R.string.msg_talkie_no_record);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {

            // Get locs
            JSONArray locs = new JSONArray();
            // Each location is sent as "upper-lower"; for example upper {3, 5} with lower {12, 7}
            // gives ["3-12", "5-7"].
            for (int i = 0; i < pickedLocUpperIDs.length; i++) {
                locs.put(pickedLocUpperIDs[i] + "-" + pickedLocLowerIDs[i]);
            }

            // Get spots
            JSONArray spots = new JSONArray();
            for (int i = 0; i < pickedSpotIDs.length; i++) {
                spots.put(pickedSpotIDs[i]);
            }

            final String url = getString(R.string.sys_api_root) + getString(R.string.api_talkie_sound_upload);
            JSONObject postData = new JSONObject();
            postData.put("cat", "request");
            postData.put("locations", locs);
            postData.put("spots", spots);
            postData.put("departure", preDate);
            postData.put("num_days", preDays);

            // The identifier "uploadSound" is the value onTaskCompleted checks before treating a
            // response as a finished upload.
            HttpPostRequest request = new HttpPostRequest(this, "uploadSound", true, this, url, postData, getString(R.string.msg_request));
            // The recording travels as a file part named "soundfile" alongside the JSON fields.
            request.setFile("soundfile", myRecAudioFile);
            request.execute();
        }
    }

    public void onTaskCompleted(String identify, JSONObject json) {

        // Any response with an "error" key shows the server's "msg" text. A success needs the
        // "uploadSound" identifier and a msgCode of "0"; any other response leaves the screen open
        // and shows nothing.
        if (json.containsKey("error")) {

            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else if (identify.equals("uploadSound") && json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {

            String message = getString(R.string.talkie_msg_success);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);

            // The launching intent is returned unchanged as the result data, so the caller gets
            // back the same extras it sent.
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees a recorder or player that is still held, such as during an active recording,
        // before the activity goes away.
        if (null != mr) {
            mr.release();
            mr = null;
        }
        if (null != mp) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
}

/*
 * Records a voice message while the record button is held, plays it back on request, and uploads
 * it with the picked spots, locations, departure and day count taken from the starting intent.
 * Touch down calls startRecording and touch up calls stopRecording, which moves RECORD_MODE along
 * and, when stopping works, shows the preview and submit controls. The preview button toggles
 * between startPlaying and stopPlaying, which PLAY_MODE tracks. uploadAudio posts the form and the
 * file, and a successful response returns RESULT_OK and closes the screen. The recorder and player
 * are released whenever they are replaced and again in onDestroy.
 */
package com.norlavex.android.module.talkie;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkieAudioActivity extends Activity implements JHttpRequestInterface {

    private ImageButton btnReturn, btnPreviewPlay;
    private Button btnRecord, btnSubmit;
    private WebView modalLoading;
    private LinearLayout modal;
    private CardView layoutPreview;
    /**
     * A fresh recorder replaces this one on each start, and the field is set to null after each
     * stop or failure, so null means no recorder is held.
     */
    private MediaRecorder mr = new MediaRecorder();
    private RECORD_MODE recordMode = RECORD_MODE.READY;
    private MediaPlayer mp = new MediaPlayer();
    private PLAY_MODE playMode = PLAY_MODE.READY;
    private File myRecAudioDir;
    /**
     * Set when a recording starts; stopRecording sets it to null when stop throws. startPlaying
     * and uploadAudio both check it for null first.
     */
    private File myRecAudioFile;
    /**
     * These arrays arrive in the intent. uploadAudio pairs upper and lower location ids by index,
     * so pickedLocLowerIDs must be at least as long as pickedLocUpperIDs.
     */
    private int[] pickedSpotIDs, pickedLocUpperIDs, pickedLocLowerIDs;
    private String preDays, preDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkie_audio);

        prepopulatePicked();

        //set up file cache storage
        myRecAudioDir = StorageUtils.getOwnCacheDirectory(this, Environment.getExternalStorageDirectory() + getString(R.string.path_audio_cache));

        initiateViewComponents();
    }

    private void prepopulatePicked() {
        // All three id arrays must be present. request_days and request_date are read only in that
        // case and are null when those extras are absent.
        if (getIntent().hasExtra("picked_spot_ids") && getIntent().hasExtra("picked_loc_uppers") && getIntent().hasExtra("picked_loc_lowers")) {
            pickedSpotIDs = getIntent().getIntArrayExtra("picked_spot_ids");
            pickedLocUpperIDs = getIntent().getIntArrayExtra("picked_loc_uppers");
            pickedLocLowerIDs = getIntent().getIntArrayExtra("picked_loc_lowers");
            preDays = getIntent().getStringExtra("request_days");
            preDate = getIntent().getStringExtra("request_date");
        } else {
            // finish does not return early, so onCreate goes on to set up the cache directory and
            // the views.
            finish();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.talkie_audio_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        modal = (LinearLayout) findViewById(R.id.talkie_audio_modal);
        modalLoading = (WebView) findViewById(R.id.talkie_audio_modal_loading);
        // Loads a bundled animated image into the WebView as the loading graphic inside the modal
        // shown while recording.
        modalLoading.loadUrl("file:///android_asset/loading.gif");

        btnSubmit = (Button) findViewById(R.id.talkie_audio_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadAudio();
            }
        });

        layoutPreview = (CardView) findViewById(R.id.talkie_audio_preview);
        btnPreviewPlay = (ImageButton) findViewById(R.id.talkie_audio_preview_action);
        btnPreviewPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playMode == PLAY_MODE.PLAYING) {
                    stopPlaying();
                } else {
                    startPlaying();
                }

            }
        });

        btnRecord = (Button) findViewById(R.id.talkie_record_btn);
        // Returning true consumes the whole gesture, so the matching ACTION_UP comes back to this
        // listener. Other actions pass through without effect.
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //press down, start recording
                    String message = getString(R.string.msg_talkie_record_start);
                    JToast.customize(TalkieAudioActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                    modal.setVisibility(View.VISIBLE);

                    startRecording();

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //release, end recording
                    String message = getString(R.string.msg_talkie_record_stop);
                    JToast.customize(TalkieAudioActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                    modal.setVisibility(View.INVISIBLE);

                    stopRecording();
                }
                return true;
            }
        });
    }

    private void startRecording() {
        // Only READY or FINISHED may start a recording. INITIALIZING and RECORDING keep a second
        // press from building a recorder over a running one.
        if (recordMode == RECORD_MODE.READY || recordMode == RECORD_MODE.FINISHED) {
            try {
                recordMode = RECORD_MODE.INITIALIZING;

                // The timestamp is only a prefix: createTempFile adds a unique part and the .amr
                // suffix inside the cache directory.
                String temp = "audio_" + DateFormat.format("yyyy_MM_dd_hh_mm_ss", new Date()).toString();
                myRecAudioFile = File.createTempFile(temp, ".amr", myRecAudioDir);

                // Releases the recorder left from the field initializer or a previous run before a
                // new one is built.
                if (mr != null) {
                    mr.release();
                }
                mr = new MediaRecorder();
                // MediaRecorder needs this order: source, output format, encoder, output file,
                // then prepare and start. Calling them out of order throws IllegalStateException.
                mr.setAudioSource(MediaRecorder.AudioSource.MIC);
                mr.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                mr.setOutputFile(myRecAudioFile.getAbsolutePath());
                mr.prepare();
                mr.start();

                recordMode = RECORD_MODE.RECORDING;
            } catch (Exception e) {
                // On any failure the recorder is dropped and the mode becomes FINISHED, so a later
                // press can try again.
                if (mr != null) {
                    mr.release();
                }
                mr = null;
                recordMode = RECORD_MODE.FINISHED;
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every release even if recording failed; when stop fails, the recorder is released and
     * myRecAudioFile is cleared, so a submit reports that nothing was recorded.
     */
    private void stopRecording() {
        try {
            if (mr != null) {
                // MediaRecorder.stop throws when no valid audio was captured, such as a very short
                // press; the catch releases the recorder and the finally block still clears the
                // state so a new recording can begin.
                mr.stop();
                mr.reset();
                mr.release();
            }

            // Runs when stop succeeds or when no recorder was held; a stop that throws jumps past
            // these lines.
            btnRecord.setText(getString(R.string.talkie_audio_rerecord));
            layoutPreview.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (mr != null) {
                mr.release();
            }
            myRecAudioFile = null;
            e.printStackTrace();
        } finally {
            // This runs on both paths, so the next press always builds a new recorder.
            mr = null;
            recordMode = RECORD_MODE.FINISHED;
        }
    }

    private void startPlaying() {
        // Needs a file and a player that is not already playing. While the mode is PLAYING, the
        // toggle calls stopPlaying instead.
        if (myRecAudioFile != null && (playMode == PLAY_MODE.READY || playMode == PLAY_MODE.FINISHED)) {
            try {
                if (mp != null) {
                    mp.release();
                }
                mp = new MediaPlayer();
                mp.setDataSource(myRecAudioFile.getAbsolutePath());
                // When playback ends on its own, the player is torn down and mp set to null, and
                // the icon returns to play, so the next tap creates a new player.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mp.stop();
                        mp.reset();
                        mp.release();
                        mp = null;
                        playMode = PLAY_MODE.FINISHED;
                        btnPreviewPlay.setImageResource(R.mipmap.icon_play);
                    }
                });
                // prepare runs synchronously, so a bad file or data source throws here and falls
                // into the catch.
                mp.prepare();
                mp.start();
                btnPreviewPlay.setImageResource(R.mipmap.icon_stop);
                playMode = PLAY_MODE.PLAYING;
            } catch (Exception e) {
                // A failed start shows the play icon again and sets the mode to FINISHED, so the
                // button stays usable.
                btnPreviewPlay.setImageResource(R.mipmap.icon_play);
                playMode = PLAY_MODE.FINISHED;
                e.printStackTrace();
            }
        }
    }

    private void stopPlaying() {
        try {
            // stop is called only while playback runs; reset and release still run on a player
            // that is prepared but idle.
            if (mp != null && mp.isPlaying()) {
                mp.stop();
            }
            if (mp != null) {
                mp.reset();
                mp.release();
            }
            mp = null;
            btnPreviewPlay.setImageResource(R.mipmap.icon_play);
            playMode = PLAY_MODE.FINISHED;
        } catch (Exception e) {
            btnPreviewPlay.setImageResource(R.mipmap.icon_play);
            playMode = PLAY_MODE.FINISHED;
            e.printStackTrace();
        }
    }

    private void uploadAudio() {
        // Any preview playback stops before the send, which also resets the play icon.
        if (mp != null && mp.isPlaying()) {
            stopPlaying();
        }

        if (myRecAudioFile == null) {
            String message = getString(R.string.msg_talkie_no_record);
            JToast.customize(TalkieAudioActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
            return;
        }


        List<String> locs = new ArrayList<>();
        // Each location becomes "upper-lower"; for example, upper 12 and lower 3 give "12-3".
        for (int i = 0; i < pickedLocUpperIDs.length; i++) {
            locs.add(pickedLocUpperIDs[i] + "-" + pickedLocLowerIDs[i]);
        }
        List<Integer> spots = new ArrayList<>();
        for (int i = 0; i < pickedSpotIDs.length; i++) {
            spots.add(pickedSpotIDs[i]);
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("cat", "request");
        data.put("locations", locs);
        data.put("spots", spots);
        // departure and num_days carry the intent strings as read, which can be null.
        data.put("departure", preDate);
        data.put("num_days", preDays);

        String url = HttpRequestHelper.genURL(this, R.string.api_talkie_sound_upload);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        // onJHttpRequestSuccess uses the identifier API_talkie_sound to recognize this upload.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_talkie_sound", url, params, getString(R.string.msg_request));
        // Attaches the recording under the soundfile field, so the cache file must still exist
        // when execute runs.
        request.addFile("soundfile", myRecAudioFile);
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        // Only the upload identifier is handled; any other identifier does nothing.
        switch (identifier) {
            case "API_talkie_sound": {
                String message = getString(R.string.talkie_msg_success);
                JToast.customize(TalkieAudioActivity.this, message, R.mipmap.icon_toast, JToast.DFT_LONG);
                Intent intent = getIntent();
                // The starting intent goes back unchanged as the result data, and RESULT_OK tells
                // the caller the upload succeeded.
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        String message = HttpRequestHelper.translateErrorCode(TalkieAudioActivity.this, identifier, code);
        // When translateErrorCode gives an empty message, no toast is shown.
        if (message.length() > 0) {
            JToast.customize(TalkieAudioActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases whichever of the recorder and player is still held, so their media resources
        // are freed even if the screen closes during recording or playback.
        if (mr != null) {
            mr.release();
            mr = null;
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * The mode is READY only at launch. After any stop or failure it is FINISHED, which
     * startRecording treats the same as READY.
     */
    private enum RECORD_MODE {
        READY, INITIALIZING, RECORDING, FINISHED
    }

    private enum PLAY_MODE {
        READY, PLAYING, FINISHED
    }
}

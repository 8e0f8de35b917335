/*
 * Wraps one MediaPlayer for one URL and creates a new player on each play call. The player is
 * prepared asynchronously and only starts once preparation is done. Completion, errors and setup
 * exceptions all go through finish, which frees the player and then notifies the listener. mp is
 * null whenever no player is held, so release can be called any number of times.
 */
package com.norlavex.android.sub.request;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.norlavex.android.system.library.interfaces.PlayerInterface;

/**
 * Plays one request's recording from its URL. The listener hears onBufferingCompleted when
 * playback starts, and onPlayingCompleted when it ends or fails; pause() stops silently.
 */
public class RequestAudioPlayer {
    private String url;
    private PlayerInterface listener;
    private MediaPlayer mp;

    public RequestAudioPlayer(String url, PlayerInterface listener) {
        this.url = url;
        this.listener = listener;
    }

    public void play() {
        // Frees any earlier player, so calling play twice never leaves two players running.
        release();
        try {
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(url);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    listener.onBufferingCompleted();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finish();
                }
            });
            // Returning true keeps onCompletion from being called as well, so the listener hears
            // the end only once.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    finish();
                    return true;
                }
            });
            // Returns at once; playback and the buffering callback happen later in onPrepared.
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    public void pause() {
        release();
    }

    private void finish() {
        release();
        listener.onPlayingCompleted();
    }

    /**
     * Stops only a playing player; isPlaying can throw IllegalStateException in some player
     * states, which is caught so that reset and release still run.
     */
    private void release() {
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mp.reset();
            mp.release();
            // Clearing the field makes a second release do nothing.
            mp = null;
        }
    }
}

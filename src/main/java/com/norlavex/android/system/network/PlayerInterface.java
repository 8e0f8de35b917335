/*
 * Callbacks for playback events: an info code, buffering done, playback start and end.
 */
package com.norlavex.android.system.network;

public interface PlayerInterface {
    void onDisplayInfo(int info);
    void onBufferingCompleted();
    void onPlayingStart();
    void onPlayingCompleted();
}

/*
 * Playback event callbacks: buffering done, start, completion and coded info messages.
 */
package com.norlavex.android.system.library.interfaces;

public interface PlayerInterface {
	void onBufferingCompleted();

	void onDisplayInfo(int msgWhat);

	void onPlayingCompleted();

	void onPlayingStart();
}

package com.mivorio.dev455392.app1050208;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player. (Skeleton: the audio issue writes the playback.)
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

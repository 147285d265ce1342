/*
 * Takes an AudioItem, an asset folder and a ringtone type from a start intent, copies the track's
 * bytes into the public sound folder for that type, registers the copy in MediaStore and sets the
 * returned uri as the system default for the type. onHandleIntent calls store, which opens the
 * source through open and writes it out with copy. Any IOException or RuntimeException along the
 * way turns the reply broadcast into ERROR.
 */
package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a packaged asset, a
 * file on the device or a download) to public storage, registers it in MediaStore and sets it as
 * the default of its type. Reports back with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extra keys and reply actions are this prefix plus a short name, such as PREFIX +
	 * "AUDIO_ITEM".
	 */
	private static final String PREFIX = "com.mivorio.dev455392.app1050208.SetRingtoneService.";

	public SetRingtoneService() {
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A start intent without a type makes the track the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The intent starts as the success action and is switched to ERROR only in the catch, so a
		// reply is sent after success and after a caught failure.
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result.setAction(PREFIX + "ERROR");
		}
		// Any receiver's filter must list CATEGORY_DEFAULT, because an intent with a category only
		// matches filters that contain that category.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into the public folder of its type and registers it; returns its MediaStore uri. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The url's last path segment becomes the file name, so ".../tone_262.wav" gives
		// "tone_262.wav". The guessed MIME type also comes from this name and is null for an
		// extension the guess doesn't know.
		String name = Uri.parse(item.url).getLastPathSegment();
		// A notification goes to Notifications and an alarm to Alarms; every other type, including
		// an unexpected one, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Exactly one of the three type flags is true, and it matches the requested type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The source is opened before any row or file is created, so a source that can't be opened
		// leaves nothing behind in MediaStore.
		InputStream in = open(item, folder);
		try {
			// From API 29 on, MediaStore places the file by RELATIVE_PATH, and the bytes are
			// written through the inserted uri. On earlier versions the service writes the file
			// itself and records its path in DATA.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
				return uri;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			// copy closes the output stream; this closes the input stream, even when insert or
			// copy throws.
			in.close();
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With a folder the asset path is joined: folder "Podcast39394/x" and url
			// "welcome.wav" open "Podcast39394/x/welcome.wav". A null or empty folder opens the
			// url as it stands.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		if (item.isLocal()) {
			// A local item's url is a file uri, and only its path part is opened.
			return new FileInputStream(Uri.parse(item.url).getPath());
		}
		// Every other item is read straight from its url.
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// The loop reads until read returns -1; a read of 0 bytes writes nothing and carries
			// on.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The output is closed even when a read or write throws, so the caller only has to
			// close the input.
			out.close();
		}
	}
}

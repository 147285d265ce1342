package com.mivorio.dev455392.app1050208;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import podcasthost.PodcastHost;

/**
 * Runs pages as the system would join them to the app: the podcast host serves the pages' data,
 * every media file plays for a second, the pages' binds reach one real AudioService and one
 * AudioCacheService, AsyncTasks run when executed, and every intent the pages start is delivered
 * (an IntentService's work on its own thread, waited for). close() ends it all, so that nothing reaches
 * the next test through the app's static state.
 */
final class PageTestSupport {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	private final Map<Class<?>, Service> intentServices = new HashMap<>();
	private final List<ActivityController<?>> activities = new ArrayList<>();

	PageTestSupport() {
		PodcastHost.start();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		for (String action : new String[] { "START", "PLAY" }) {
			bindTo(audioService, "com.mivorio.dev455392.app1050208.audio.action." + action);
		}
		bindTo(cacheService, "com.mivorio.dev455392.app1050208.AudioCache.action.START");
	}

	private void bindTo(Service service, String action) {
		ComponentName name = new ComponentName(app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name,
				service.onBind(null));
	}

	/**
	 * A server of the test's own on the host's address that answers every request with the body, for
	 * answers that the podcast host never gives; the caller closes it.
	 */
	static ServerSocket answering(String type, String body) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(PodcastHost.HOST));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket client = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
						// the request's headers
					}
					OutputStream out = client.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(bytes);
				} catch (IOException x) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/** Starts the home page and taps the entry of the given page; returns that page, run until idle. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T openFromHome(Class<T> page) {
		Activity000 home = open(Activity000.class, null);
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		int index = java.util.Arrays.asList(classes).indexOf(page.getName());
		ListView list = (ListView) home.findViewById(R.id.page_list);
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		return open(page, shadowOf(home).getNextStartedActivity());
	}

	/** Starts the page with the intent that another page started; returns it, run until idle. */
	<T extends Activity> T open(Class<T> page, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
		activities.add(controller);
		run();
		return controller.get();
	}

	/** Leaves the page as Back does: it is paused, stopped and destroyed, and the queued work runs. */
	void leave(Activity page) {
		for (ActivityController<?> controller : activities) {
			if (controller.get() == page) {
				activities.remove(controller);
				controller.pause().stop().destroy();
				run();
				return;
			}
		}
	}

	/** Stops the pages opened here, ends the services and drops the cache maps they published. */
	void close() {
		for (ActivityController<?> controller : activities) {
			controller.pause().stop().destroy();
		}
		for (Service service : intentServices.values()) {
			service.onDestroy();
		}
		audioService.onDestroy();
		cacheService.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		for (int page = 1; page <= 6; page++) {
			AudioCacheService.putCacheMap("Podcast3939" + page + "_cache.dat", null);
		}
	}

	/** Delivers the intents started so far, and those they start, until nothing is left. */
	void run() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			deliver(intent);
			main.idle();
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				Service service = intentServices.get(type);
				if (service == null) {
					service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
					intentServices.put(type, service);
				}
				service.onStartCommand(intent, 0, 1);
				for (Looper looper : ShadowLooper.getAllLoopers()) {
					if (looper.getThread().getName().startsWith("IntentService[")) {
						shadowOf(looper).idle();
					}
				}
			}
		} catch (ClassNotFoundException x) {
			throw new AssertionError(x);
		}
	}
}

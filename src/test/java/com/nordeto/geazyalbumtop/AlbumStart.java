package com.nordeto.geazyalbumtop;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts one album screen, as the launcher would, and prints what it shows:
 * {@code mvn -q test -Dtest=AlbumStart -Dalbum=Audio471013}.
 * Robolectric only records the services that the app starts: this class does
 * the host's part and runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStart {
	@Test
	public void start() throws Exception {
		// With no -Dalbum property the first album's screen is started.
		String album = System.getProperty("album", "Audio471013");
		Class<? extends ListActivity> screen = Class.forName(getClass().getPackage().getName() + "." + album)
				.asSubclass(ListActivity.class);
		ListActivity activity = Robolectric.buildActivity(screen).setup().get();
		runStartedServices();
		System.out.println(activity.getTitle() + " (cover above the tracks)");
		ListAdapter tracks = activity.getListAdapter();
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println("  " + tracks.getItem(i));
		}
	}

	/**
	 * Runs each service started so far, and those they start, in turn, then
	 * delivers the broadcasts they sent.
	 */
	static void runStartedServices() {
		Intent intent;
		// Services started by a run are also picked up by this loop. One start can chain load,
		// NOT_LOADED and then expand.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
						.asSubclass(IntentService.class);
				// Each service gets a fresh instance that is created, handles the one intent, then
				// is destroyed.
				Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			} catch (ClassNotFoundException e) {
				// A started service whose class does not resolve fails the test.
				throw new AssertionError(e);
			}
			// Delivers the broadcasts the service posted to the main looper. Their receivers may
			// start further services for the next turn of the loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Forgets the receivers that earlier tests registered: the broadcast manager
	 * is a static that outlives each test's app.
	 */
	static void forgetReceivers() {
		// Clears the library's private singleton by reflection. The next getInstance then builds a
		// fresh manager with no receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * Records the local broadcasts of the given actions.
	 */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// Broadcasts with the default category match only filters that list it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}

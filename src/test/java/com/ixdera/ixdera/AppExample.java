/*
 * Runs the app once under Robolectric and prints, without asserting anything, what each channel
 * answers and what the platform side sent to Dart, so the real replies can be read from the test
 * output.
 */
package com.ixdera.ixdera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.android.providers.tv.TvProvider;

/** Starts the app under Robolectric and plays the Dart side once on each channel. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() {
        // Registers the in-memory Watch Next provider under the authority android.media.tv so that
        // the watchnext sync call below has rows to write into.
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        // Starts with a resume link, as a Watch Next row would, so the activity begins with the
        // key film-1.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ixdera://resume?key=film-1"))).setup().get();

        show(activity, "app_icon", "set", "signal");
        show(activity, "watchnext", "sync", List.of(Map.of("key", "film-1", "title", "Film One",
                "poster", "https://example.com/film-1.jpg", "duration", 5400000, "position", 1200000)));
        show(activity, "update", "abis", null);
        show(activity, "boot", "set", true);
        show(activity, "pip", "available", null);
        // The messenger's sentToDart list holds each call that the platform side made on Dart
        // during the calls above.
        System.out.println("sentToDart: " + activity.flutterEngine.getDartExecutor().getBinaryMessenger().sentToDart);

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts reach receivers only when the main looper runs, so it is idled before the
        // started activity is read. Boot was set to true above, which is the case where a start is
        // expected.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after BOOT_COMPLETED: "
                + shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /**
     * Prints the answer Dart.call kept: the success value, an "error code: message" text, or
     * Dart.NOT_IMPLEMENTED.
     */
    private static void show(MainActivity activity, String channel, String method, Object arguments) {
        System.out.println("com.ixdera/" + channel + " " + method + " " + arguments + " -> "
                + Dart.call(activity, channel, method, arguments));
    }
}

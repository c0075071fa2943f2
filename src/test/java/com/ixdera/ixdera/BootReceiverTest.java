/*
 * Checks the receiver that relaunches the app. Boot broadcasts start MainActivity in a new task
 * only while Dart has launch-on-boot turned on. A package-replaced broadcast starts it only while
 * the shared preference flutter.updating is true, and that preference then reads false, so the
 * relaunch happens once per update.
 */
package com.ixdera.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast, idles the main looper so the receiver runs, and returns the next
     * started activity or null. Reading it consumes it, so each call sees only its own start.
     */
    private Intent send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertStartsMainActivity(Intent started) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks out every bit except NEW_TASK, since other flags may be set. An activity started
        // from a receiver's context needs this flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void bootStartsTheAppOnlyWhenLaunchOnBootIsOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No activity starts before launch-on-boot is set.
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, Dart.call(activity, "boot", "set", true));
        assertEquals(true, Dart.call(activity, "boot", "get", null));
        assertStartsMainActivity(send(Intent.ACTION_BOOT_COMPLETED));
        // The HTC quick-boot action is treated like a normal boot.
        assertStartsMainActivity(send("com.htc.intent.action.QUICKBOOT_POWERON"));

        // Calls onReceive directly with the power-off action and expects no start, even though
        // launch-on-boot is still on.
        new BootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWEROFF"));
        assertNull(shadowOf(app).getNextStartedActivity());
        Dart.call(activity, "boot", "set", false);
        assertEquals(false, Dart.call(activity, "boot", "get", null));
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void packageReplacedRelaunchesOnceAfterAnUpdate() {
        assertNull(send(Intent.ACTION_MY_PACKAGE_REPLACED));
        // FlutterSharedPreferences and the flutter. prefix are the file and key prefix that
        // Flutter's shared_preferences plugin uses, so this writes the flag the way Dart would.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.updating", true).apply();
        assertStartsMainActivity(send(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The default here is true, so a false result means the receiver stored false rather than
        // removing the key.
        assertFalse(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("flutter.updating", true));
        // The flag is now false, so a second replace broadcast starts nothing.
        assertNull(send(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}

package com.ixdera.ixdera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Relaunches the app after a device boot when the launch-on-boot preference
 * is on, and after an in-app update. Both flags are read from the
 * `FlutterSharedPreferences` file, where keys carry a `flutter.` prefix.
 */
public final class BootReceiver extends BroadcastReceiver {

    /**
     * Only a replaced package, a boot-completed action or an action ending in QUICKBOOT_POWERON
     * can lead to a relaunch. Any other action returns.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast with no action cannot match any case, so it returns before the preferences
        // are opened.
        if (action == null) return;
        SharedPreferences prefs =
                context.getSharedPreferences("FlutterSharedPreferences",
                        Context.MODE_PRIVATE);

        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Relaunch only when the updating flag is set, and clear it.
            if (!prefs.getBoolean("flutter.updating", false)) return;
            // The flag is cleared before the start, so a later package replacement relaunches only
            // if the flag is set again.
            prefs.edit().putBoolean("flutter.updating", false).apply();
        } else if (!(action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                action.endsWith("QUICKBOOT_POWERON"))
                || !prefs.getBoolean("flutter.startOnBoot", false)) {
            return;
        }

        try {
            context.startActivity(
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }
}

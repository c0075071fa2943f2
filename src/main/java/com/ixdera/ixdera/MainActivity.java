/*
 * Bridges the Flutter side to Android features through five method channels (app icon, Watch Next,
 * update, boot, picture-in-picture), all created in configureFlutterEngine and served by static
 * handlers that receive this activity. The resume key from a launching link is stored in onCreate
 * for Dart to pull, while links arriving later are pushed over the Watch Next channel. The update
 * channel hands an APK path to installApk, which commits a PackageInstaller session whose result
 * returns as a broadcast to installReceiver, registered with the channels and unregistered in
 * onDestroy. The boot channel edits the same preference that BootReceiver checks at startup.
 */
package com.ixdera.ixdera;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.GeneratedPluginRegistrant;

/**
 * Host activity wiring the platform channels the Dart side talks to:
 * runtime app-icon switching, Android TV Watch Next, the in-app installer
 * used by the self-updater, launch on boot and picture-in-picture.
 */
public final class MainActivity extends FlutterActivity {

    public static final int DEFAULT_VALUE = 0;

    /** Package-install result broadcast back to us by the system. */
    public final String installStatusAction = "com.ixdera.ixdera.INSTALL_STATUS";
    /**
     * Registered for installStatusAction in configureFlutterEngine and unregistered in onDestroy;
     * it is built here with this activity as its argument.
     */
    public final InstallStatusReceiver installReceiver = new InstallStatusReceiver(this);
    /**
     * Assigned in configureFlutterEngine and null before that.
     */
    public MethodChannel updateChannel;
    public MethodChannel watchNextChannel;
    /**
     * Each name becomes a launcher alias through iconComponent, e.g. "signal" gives
     * com.ixdera.ixdera.IconSignal; the "set" handler enables exactly one of these four and
     * disables the rest.
     */
    public final List<String> iconNames = Arrays.asList("crown", "bold", "signal", "screen");

    /** Resume key from the launching intent, if any. */
    public String resumeKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channels do not exist yet at this point, so the key is kept here and Dart reads it
        // through the "resumeKey" call on the Watch Next channel.
        resumeKey = getResumeKey(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String key = getResumeKey(intent);
        // The channel is null until configureFlutterEngine runs, so a resume link that arrives earlier
        // is dropped.
        if (key != null && watchNextChannel != null) {
            // No result callback is passed, so any reply or error from Dart is ignored.
            watchNextChannel.invokeMethod("launch", key, null);
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        DartExecutor executor = engine.getDartExecutor();
        // Plugins are registered here only for an engine this activity created itself.
        if (!this.delegate.isFlutterEngineFromHost()) {
            GeneratedPluginRegistrant.registerWith(engine);
        }
        // The handlers are static and take the activity explicitly, so each channel reaches
        // activity state through the same object.
        new MethodChannel(executor.getBinaryMessenger(), "com.ixdera/app_icon")
                .setMethodCallHandler((call, result) -> handleAppIconCall(this, call, result));

        watchNextChannel = new MethodChannel(executor.getBinaryMessenger(), "com.ixdera/watchnext");
        watchNextChannel.setMethodCallHandler((call, result) -> handleWatchNextCall(this, call, result));

        updateChannel = new MethodChannel(executor.getBinaryMessenger(), "com.ixdera/update");
        IntentFilter filter = new IntentFilter(installStatusAction);
        // On Android 13 and later, registerReceiver needs an export flag; the status broadcast
        // comes from a PendingIntent made by this app, so a non-exported receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(installReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(installReceiver, filter);
        }
        // The update handler is set only after the receiver is registered, so no install can be
        // started from Dart before its status broadcast has somewhere to go.
        updateChannel.setMethodCallHandler((call, result) -> handleUpdateCall(this, call, result));

        new MethodChannel(executor.getBinaryMessenger(), "com.ixdera/boot")
                .setMethodCallHandler((call, result) -> handleBootCall(this, call, result));

        // Stored in a field because onPictureInPictureModeChanged pushes events through it later.
        pipChannel = new MethodChannel(executor.getBinaryMessenger(), "com.ixdera/pip");
        pipChannel.setMethodCallHandler((call, result) -> handlePipCall(this, call, result));
    }

    /** Launcher alias for an icon name, e.g. "crown" maps to IconCrown. */
    public final ComponentName iconComponent(String name) {
        // Only the first character is uppercased, and Locale.ROOT keeps the result the same on
        // every device locale. An empty name gives the alias "com.ixdera.ixdera.Icon".
        if (name.length() > 0) {
            String first = String.valueOf(name.charAt(0)).toUpperCase(Locale.ROOT);
            name = first + name.substring(1);
        }
        return new ComponentName(this, "com.ixdera.ixdera.Icon" + name);
    }

    /** Live Dart bridge for picture-in-picture transition events. Null until
     * the engine configures its channels. */
    public MethodChannel pipChannel;

    public static void handlePipCall(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "available":
                // Picture-in-picture params exist from API 26, so older devices report false even
                // if the feature flag were present.
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        activity.getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
                break;
            case "enter":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Fixed 16:9 window.
                    android.app.PictureInPictureParams params =
                            new android.app.PictureInPictureParams.Builder()
                                    .setAspectRatio(new android.util.Rational(16, 9))
                                    .build();
                    // The boolean only tells whether the request was accepted; the actual mode
                    // change reaches Dart later as a "changed" event.
                    result.success(activity.enterPictureInPictureMode(params));
                } else {
                    result.success(false);
                }
                break;
            case "isTv":
                // A TV if the UI mode says so or a leanback / Fire TV feature
                // is present.
                result.success(((android.app.UiModeManager) activity.getSystemService(UI_MODE_SERVICE))
                        .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ||
                        activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        activity.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Known methods return directly after replying, so only an unknown method falls through to
     * notImplemented below.
     */
    public static void handleUpdateCall(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "openInstallSettings":
                try {
                    // If no settings screen can handle this intent, startActivity throws and Dart
                    // receives false rather than an error.
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    result.success(Boolean.FALSE);
                }
                return;
            case "abis":
                result.success(Arrays.asList(Build.SUPPORTED_ABIS));
                return;
            case "canInstall":
                // canRequestPackageInstalls exists only from API 26, so older versions always
                // report true here.
                result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls());
                return;
            case "install":
                try {
                    // The argument must be a String path; a wrong type or a read failure lands in
                    // the catch. True only means the session was committed, and the final outcome
                    // arrives later by broadcast.
                    activity.installApk((String) call.arguments);
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    String message = e.getMessage();
                    // An exception without a message still gives Dart a readable error text.
                    result.error("install", message == null ? "The install failed." : message, null);
                }
                return;
            default:
                break;
        }
        result.notImplemented();
    }

    public static void handleAppIconCall(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "set":
                // Only a known name switches the launcher alias; the others are disabled without
                // killing the app.
                if (!activity.iconNames.contains(call.arguments)) {
                    result.success(Boolean.FALSE);
                    break;
                }
                // For "bold", IconBold is enabled and IconCrown, IconSignal and IconScreen are
                // disabled, so one alias stays visible afterwards.
                for (String name : activity.iconNames) {
                    activity.getPackageManager().setComponentEnabledSetting(
                            activity.iconComponent(name),
                            name.equals(call.arguments) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
                result.success(Boolean.TRUE);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public static void handleWatchNextCall(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "sync":
                try {
                    // Each element is cast to Map inside syncWatchNext; a non-Map element throws
                    // and is reported as a "watchnext" error, with rows written before it kept and
                    // the deletion pass skipped.
                    activity.syncWatchNext((List) call.arguments);
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    result.error("watchnext", e.getMessage(), null);
                }
                break;
            case "resumeKey":
                // Null when the app was not started from a resume link.
                result.success(activity.resumeKey);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public static void handleBootCall(MainActivity activity, MethodCall call, Result result) {
        // The same preference that BootReceiver reads.
        SharedPreferences prefs = activity.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        switch (call.method) {
            case "get":
                result.success(prefs.getBoolean("flutter.startOnBoot", false));
                break;
            case "set":
                // apply writes asynchronously, and BootReceiver reads this same key on the next
                // boot.
                prefs.edit().putBoolean("flutter.startOnBoot", (Boolean) call.arguments).apply();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Before the engine has configured its channels, the change is not forwarded.
        if (pipChannel != null) pipChannel.invokeMethod("changed", isInPictureInPictureMode, null);
    }

    @Override
    public final void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, for example when
        // configureFlutterEngine did not run. The exception is ignored so super.onDestroy still runs.
        try { unregisterReceiver(installReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /** `ixdera://resume?key=<key>` — null for any other intent. */
    public static String getResumeKey(Intent intent) {
        if (intent == null) return null;
        Uri data = intent.getData();
        if (data == null) return null;
        if (!Objects.equals(data.getScheme(), "ixdera")) return null;
        if (!Objects.equals(data.getHost(), "resume")) return null;
        return data.getQueryParameter("key");
    }

    /**
     * Streams the APK at {@code path} into a PackageInstaller session and
     * commits it. The outcome is broadcast to {@link #installStatusAction}.
     */
    public final void installApk(String path) throws IOException {
        // Throws IOException when the file cannot be opened or the session cannot be created or
        // written.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this asks that no confirmation be shown; the system may
            // still ask the user.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        // If copying throws, commit is never reached, but the finally block still closes the
        // session.
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (FileInputStream input = new FileInputStream(new File(path))) {
                // Offset 0 with length -1 writes the APK as one entry whose size is not declared
                // in advance.
                try (OutputStream output = session.openWrite("ixdera", 0L, -1L)) {
                    byte[] buffer = new byte[8192];
                    int read = input.read(buffer);
                    // read returns -1 at end of file, which ends the copy; each chunk of up to
                    // 8192 bytes is written as read.
                    while (read >= 0) {
                        output.write(buffer, 0, read);
                        read = input.read(buffer);
                    }
                    // fsync runs before the stream closes, so the bytes are on disk before the
                    // session is committed.
                    session.fsync(output);
                }
            }
            // From Android 12 a PendingIntent must declare mutability; it is mutable so the
            // installer can add its status extras to the delivered intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using the session id as request code keeps one PendingIntent per session, and
            // setPackage limits delivery to this app.
            session.commit(PendingIntent.getBroadcast(this, sessionId,
                    new Intent(installStatusAction).setPackage(getPackageName()), flags).getIntentSender());
        } finally {
            session.close();
        }
    }

    /** Mirrors the given list of entries into the Watch Next row. */
    public final void syncWatchNext(List maps) throws IOException {
        // Below API 26 the Watch Next provider is absent, so the method does nothing and Dart
        // still receives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.content.ContentResolver resolver = getContentResolver();
            Uri programs = TvContract.WatchNextPrograms.CONTENT_URI;

            // Existing rows keyed by our internal_provider_id, so repeat syncs
            // update in place. Column 0 is the row `_id`.
            HashMap<String, Long> existing = new HashMap<>();
            Cursor cursor = resolver.query(programs,
                    new String[]{"_id", TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID},
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(1);
                        // Rows without a provider id are never tracked, so they are neither
                        // updated nor deleted. If two rows share a key, the later row id
                        // overwrites the earlier one in the map.
                        if (key != null) existing.put(key, cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }

            HashSet<String> stillWatching = new HashSet<>();
            long now = System.currentTimeMillis();
            // index also advances for skipped rows, so a malformed entry still takes up one second
            // of engagement time.
            int index = 0;
            for (Object element : maps) {
                Map item = (Map) element;
                Object key = item.get("key");
                String entryKey = key instanceof String ? (String) key : null;
                if (entryKey == null) { index++; continue; /* skip malformed rows */ }
                stillWatching.add(entryKey);
                Object poster = item.get("poster");
                String image = poster instanceof String ? (String) poster : null;
                // The prefix check accepts both http and https; any other scheme falls back to the
                // bundled banner.
                if (image != null && !image.startsWith("http")) image = null;

                android.content.ContentValues values = new android.content.ContentValues();
                values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
                        TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
                values.put(TvContract.WatchNextPrograms.COLUMN_TYPE,
                        TvContract.WatchNextPrograms.TYPE_MOVIE);
                Object name = item.get("title");
                String movieTitle = name instanceof String ? (String) name : null;
                values.put(TvContract.WatchNextPrograms.COLUMN_TITLE,
                        movieTitle != null ? movieTitle : "");
                values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, entryKey);
                // Without an http poster, the bundled banner is used instead.
                values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI,
                        image != null ? image : "android.resource://" + this.getPackageName() + "/drawable/banner");
                values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                        image != null ? 5 /* movie poster */
                                : TvContract.WatchNextPrograms.ASPECT_RATIO_16_9);
                Object dur = item.get("duration");
                // intValue truncates, so durations must fit in an int; 7,200,000 ms for two hours
                // does.
                Number durationMs = dur instanceof Number ? (Number) dur : null;
                values.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS,
                        durationMs != null ? durationMs.intValue() : 0);
                Object pos = item.get("position");
                Number position = pos instanceof Number ? (Number) pos : null;
                values.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
                        position != null ? position.intValue() : 0);
                // Recency order down the list, 1s apart.
                values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                        now - index * 1000L);
                values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI,
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("ixdera://resume?key=" + Uri.encode(entryKey)))
                                .setPackage(this.getPackageName())
                                .toUri(Intent.URI_INTENT_SCHEME));

                // A key already in the provider is updated in place by its row id; otherwise a new
                // row is inserted.
                Long existingId = existing.get(entryKey);
                if (existingId != null) {
                    resolver.update(ContentUris.withAppendedId(programs, existingId), values, null, null);
                } else {
                    resolver.insert(programs, values);
                }
                index++;
            }

            // Rows for keys no longer in the list are deleted.
            for (Map.Entry<String, Long> entry : existing.entrySet()) {
                String key = entry.getKey();
                Long rowId = entry.getValue();
                if (!stillWatching.contains(key)) {
                    resolver.delete(ContentUris.withAppendedId(programs, rowId), null, null);
                }
            }
        }
    }

}

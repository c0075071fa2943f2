/*
 * Drives MainActivity through its five channels by playing Dart with Dart.call, and reads back
 * what the platform side sent through the stub messenger's sentToDart list. Android effects are
 * checked through Robolectric shadows: component states, started intents, receivers, package
 * installer sessions and system features. Watch Next rows are checked through the in-memory
 * TvProvider, which each test that needs it registers itself.
 */
package com.ixdera.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import com.android.providers.tv.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly set-up activity and
     * controller.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

    private List<String> sentToDart() {
        // Idles first so that queued broadcasts are delivered before the list is read. The list is
        // the messenger's own, so clearing it changes what later reads see.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.flutterEngine.getDartExecutor().getBinaryMessenger().sentToDart;
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startAnswersOnEveryChannelAndReleasesTheInstallReceiverOnDestroy() {
        String[][] calls = {{"app_icon", "set"}, {"watchnext", "resumeKey"}, {"update", "abis"},
                {"boot", "get"}, {"pip", "isTv"}};
        for (String[] call : calls) {
            // The channel name is the assertion message, so a failure names the channel that did
            // not answer.
            assertNotEquals(call[0], Dart.NOT_IMPLEMENTED, Dart.call(activity, call[0], call[1], null));
            assertEquals(Dart.NOT_IMPLEMENTED, Dart.call(activity, call[0], "unknown", null));
        }
        Intent status = new Intent(activity.installStatusAction);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(status));
        // Destroying the activity is expected to unregister the install-status receiver it
        // registered.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(status));
    }

    private int iconState(String alias) {
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, "com.ixdera.ixdera." + alias));
    }

    @Test
    public void appIconEnablesOnlyTheChosenAlias() {
        // "bold" is a known icon and answers true. "gold" is unknown and answers false, and the
        // test expects it to leave the enabled alias as it was.
        assertEquals(true, Dart.call(activity, "app_icon", "set", "bold"));
        assertEquals(false, Dart.call(activity, "app_icon", "set", "gold"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState("IconBold"));
        for (String other : new String[]{"IconCrown", "IconSignal", "IconScreen"}) {
            assertEquals(other, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState(other));
        }
    }

    /**
     * Builds one list item the way Dart sends it. Key and poster may be null to test the skip and
     * fallback cases.
     */
    private static Map<String, Object> entry(String key, String poster) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("key", key);
        entry.put("title", "Title " + key);
        entry.put("poster", poster);
        return entry;
    }

    /** The Watch Next rows by key: _id, title, engagement time, poster, intent URI and aspect ratio. */
    private Map<String, Object[]> rows() {
        Map<String, Object[]> rows = new HashMap<>();
        try (Cursor cursor = activity.getContentResolver().query(WatchNextPrograms.CONTENT_URI,
                new String[]{"_id", WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, WatchNextPrograms.COLUMN_TITLE,
                        WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                        WatchNextPrograms.COLUMN_POSTER_ART_URI, WatchNextPrograms.COLUMN_INTENT_URI,
                        WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO},
                null, null, null)) {
            while (cursor.moveToNext()) {
                // Keys each row by its internal provider id, which holds the item's key. The array
                // order is _id, title, time, poster, intent URI, ratio.
                rows.put(cursor.getString(1), new Object[]{cursor.getLong(0), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)});
            }
        }
        return rows;
    }

    @Test
    public void watchNextSyncMirrorsTheListAndKeepsKnownRows() {
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        assertEquals(true, Dart.call(activity, "watchnext", "sync",
                List.of(entry("a", "https://posters/a.jpg"), entry("b", "file:/b.jpg"), entry("c", null))));
        Map<String, Object[]> first = rows();
        assertEquals(3, first.size());
        assertEquals("Title a", first.get("a")[1]);
        // Engagement times fall by 1000 ms per list position, so the first item is the most
        // recent.
        assertEquals(1000L, (long) first.get("a")[2] - (long) first.get("b")[2]);
        assertEquals(1000L, (long) first.get("b")[2] - (long) first.get("c")[2]);
        assertEquals("https://posters/a.jpg", first.get("a")[3]);
        // A poster that is not http(s), here file:, is replaced by the app's banner drawable.
        assertEquals("android.resource://com.ixdera.ixdera/drawable/banner", first.get("b")[3]);
        assertEquals(5, first.get("a")[5]); // movie poster
        // The banner poster uses the 16:9 ratio, not the movie-poster one.
        assertEquals(WatchNextPrograms.ASPECT_RATIO_16_9, first.get("b")[5]);

        long before = System.currentTimeMillis();
        // The second sync drops a and c, skips the entry with a null key, adds d and keeps b.
        assertEquals(true, Dart.call(activity, "watchnext", "sync",
                List.of(entry(null, null), entry("d", null), entry("b", null))));
        long after = System.currentTimeMillis();
        Map<String, Object[]> second = rows();
        assertEquals(Arrays.asList("b", "d"), second.keySet().stream().sorted().toList());
        // b keeps its _id, so a known row is updated rather than deleted and inserted again.
        assertEquals(first.get("b")[0], second.get("b")[0]);
        long d = (long) second.get("d")[2];
        // The skipped null-key entry still takes position 0. That places d, at position 1, at
        // about now minus 1000 ms, and b, at position 2, 1000 ms earlier still.
        assertTrue(before - 1000L <= d && d <= after - 1000L);
        assertEquals(1000L, d - (long) second.get("b")[2]);

        // A list item that is not a map makes sync answer an error whose code begins with
        // watchnext, as formatted by Dart.error.
        assertTrue(((String) Dart.call(activity, "watchnext", "sync", List.of("x"))).startsWith("error watchnext"));
    }

    @Test
    public void resumeLinkFromWatchNextReachesDart() throws Exception {
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        // A key containing &, = and / checks that the row's intent URI encodes the key and that it
        // decodes back unchanged.
        String key = "a&b=c/d";
        Dart.call(activity, "watchnext", "sync", List.of(entry(key, null)));
        Intent link = Intent.parseUri((String) rows().get(key)[4], Intent.URI_INTENT_SCHEME);

        // Cold start: the link given at launch is kept and answered by resumeKey.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertEquals(key, Dart.call(cold, "watchnext", "resumeKey", null));
        // Warm start: a new intent on the running activity is pushed to Dart as a launch call
        // instead.
        controller.newIntent(link);
        assertEquals(List.of("com.ixdera/watchnext launch " + key), sentToDart());

        // A link is accepted only with the ixdera scheme and the resume host.
        assertNull(MainActivity.getResumeKey(new Intent(Intent.ACTION_VIEW, Uri.parse("other://resume?key=k"))));
        assertNull(MainActivity.getResumeKey(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdera://other?key=k"))));
    }

    @Test
    public void updateChecksAndOpensInstallSettings() {
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), Dart.call(activity, "update", "abis", null));
        // canInstall follows the package manager's permission to request installs.
        packages.setCanRequestPackageInstalls(true);
        assertEquals(true, Dart.call(activity, "update", "canInstall", null));
        packages.setCanRequestPackageInstalls(false);
        assertEquals(false, Dart.call(activity, "update", "canInstall", null));

        assertEquals(true, Dart.call(activity, "update", "openInstallSettings", null));
        Intent settings = started();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        // The settings intent is aimed at this app's own package.
        assertEquals(Uri.parse("package:com.ixdera.ixdera"), settings.getData());
    }

    @Test
    public void installCommitsASessionAndReportsItsStatus() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        // The file holds 20000 zero bytes and is not a real APK; the shadow installer does not
        // check it.
        Files.write(apk.toPath(), new byte[20000]);
        assertEquals(true, Dart.call(activity, "update", "install", apk.getPath()));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Takes the first session, which is the one the install call created.
        int session = installer.getAllSessions().get(0).getSessionId();
        // The shadow sends the session's status receiver only once the session is committed.
        shadowOf(installer).setSessionSucceeds(session);
        assertTrue(sentToDart().get(0).startsWith("com.ixdera/update status "));

        // A missing file answers an error with code install whose message starts with the path.
        Object missing = Dart.call(activity, "update", "install", apk.getPath() + ".gone");
        assertTrue((String) missing, ((String) missing).startsWith("error install: " + apk.getPath()));

        // Clears the log so that only the statuses sent below are counted.
        sentToDart().clear();
        sendStatus(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        // Any status other than pending user action is forwarded to Dart with its number and
        // message.
        assertEquals(List.of("com.ixdera/update status {message=status 3, status=3}"), sentToDart());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the installer's confirm intent in a new task. The log stays
        // at one entry, so nothing is sent to Dart for it.
        sendStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = started();
        assertEquals(confirm.getAction(), started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(1, sentToDart().size());
    }

    private void sendStatus(int status, Intent confirm) {
        // Builds the broadcast the installer would send, aimed at this app's package, with the
        // status action that the activity listens for.
        activity.sendBroadcast(new Intent(activity.installStatusAction).setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "status " + status)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureInPictureFollowsTheDeviceAndReportsChanges() {
        // Without the picture-in-picture feature, available answers false.
        assertEquals(false, Dart.call(activity, "pip", "available", null));
        assertEquals(false, Dart.call(activity, "pip", "isTv", null));
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, Dart.call(activity, "pip", "available", null));
        assertEquals(true, Dart.call(activity, "pip", "enter", null));
        // Either the leanback feature or the television UI mode makes isTv answer true.
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(true, Dart.call(activity, "pip", "isTv", null));
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, Dart.call(activity, "pip", "isTv", null));

        // A mode change is reported to Dart with the new state.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(List.of("com.ixdera/pip changed true"), sentToDart());
    }
}

package com.ixdera.ixdera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.HashMap;

/**
 * Receives the install-status broadcast of a committed PackageInstaller session: asks the user
 * to confirm when the installer needs it, and reports any other status to Dart.
 */
public final class InstallStatusReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public InstallStatusReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (activity.updateChannel != null) {
            HashMap<String, Object> arguments = new HashMap<>();
            arguments.put("status", status);
            arguments.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            activity.updateChannel.invokeMethod("status", arguments, null);
        }
    }
}

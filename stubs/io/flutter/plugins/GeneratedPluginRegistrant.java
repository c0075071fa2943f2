// Stand-in for Flutter's generated plugin registrant: there are no plugins here to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
    }
}

// Stand-in for the Flutter engine's host activity, which can't be had here: it makes a plain
// engine on create and hands it to configureFlutterEngine, as Flutter does once Dart is attached.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    /** The engine's host delegate; the activity makes its own engine, so none comes from a host. */
    public static final class FlutterActivityAndFragmentDelegate {
        public boolean isFlutterEngineFromHost() {
            return false;
        }
    }

    public final FlutterActivityAndFragmentDelegate delegate = new FlutterActivityAndFragmentDelegate();
    public FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}

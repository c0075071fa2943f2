// Stand-in for the Flutter engine's host activity, which can't be had here: it makes a plain
// engine on create and hands it to configureChannels, as the engine does once Dart is attached.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class FlutterActivity extends Activity {

    /** The engine's host delegate; engineFromHost is false, so the activity makes its own engine. */
    public static final class Delegate {
        public boolean engineFromHost;
    }

    public final Delegate delegate = new Delegate();
    public FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureChannels(flutterEngine);
    }

    public void configureChannels(FlutterEngine engine) {
    }
}

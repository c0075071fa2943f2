// Stand-in for Flutter's generated plugin registrant: there are no plugins here to register.
package unnamed;

public final class PluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
    }
}

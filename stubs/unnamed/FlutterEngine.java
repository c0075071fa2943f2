// Stand-in for the Flutter engine: only the Dart executor the project reaches through it.
package unnamed;

public class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();
}

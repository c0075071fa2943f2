// Stand-in for the Flutter engine's Dart executor: only its binary messenger.
package unnamed;

public class DartExecutor {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
}

// Stand-in for the Flutter engine's method channel, on the stand-in BinaryMessenger.
package unnamed;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** There is no Dart side here to answer, so the result is never called. */
    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.sentToDart.add(name + " " + method + " " + arguments);
    }
}

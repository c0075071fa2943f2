// Stand-in for the Flutter engine's method channel, on the stand-in BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {

    /** A method call's result, given by the caller on the Dart side. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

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

// Stand-in for the Flutter engine's binary messenger: it keeps each channel's handler by name.
// send plays the Dart side calling a method on a channel; sentToDart lists what the platform side
// invoked on Dart, as "<channel> <method> <arguments>".
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<String> sentToDart = new ArrayList<>();

    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}

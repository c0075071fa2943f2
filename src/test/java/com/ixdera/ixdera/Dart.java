package com.ixdera.ixdera;

import io.flutter.plugin.common.MethodChannel.Result;

/** Plays the Dart side: calls a method on one of the activity's channels and keeps the answer. */
final class Dart implements Result {
    static final String NOT_IMPLEMENTED = "not implemented";
    Object answer;

    static Object call(MainActivity activity, String channel, String method, Object arguments) {
        Dart dart = new Dart();
        activity.flutterEngine.getDartExecutor().getBinaryMessenger()
                .send("com.ixdera/" + channel, method, arguments, dart);
        return dart.answer;
    }

    @Override
    public void success(Object result) {
        answer = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answer = "error " + code + ": " + message;
    }

    @Override
    public void notImplemented() {
        answer = NOT_IMPLEMENTED;
    }
}

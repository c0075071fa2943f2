// Stand-in for the Flutter engine's method-call result, given by the caller on the Dart side.
package unnamed;

public interface Result {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}

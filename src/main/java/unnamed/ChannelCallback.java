package unnamed;

import com.ixdera.ixdera.MainActivity;

/** Hands each call on a platform channel to its MainActivity handler, by the channel's number. */
public final class ChannelCallback implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;
    private final int channel;

    public ChannelCallback(MainActivity activity, int channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (channel) {
            case 0:
                MainActivity.handleAppIconCall(activity, call, result);
                break;
            case 1:
                MainActivity.handleWatchNextCall(activity, call, result);
                break;
            case 2:
                MainActivity.handleUpdateCall(activity, call, result);
                break;
            case 3:
                MainActivity.handleBootCall(activity, call, result);
                break;
            case 4:
                MainActivity.handlePipCall(activity, call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}

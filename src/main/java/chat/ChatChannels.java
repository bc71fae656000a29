/*
 * Keeps one process-wide list of channel ids; subscribe is synchronized and adds an id only once,
 * so repeated calls with the same id leave a single entry.
 */
package chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the realtime chat service: it records the channels the app subscribes to.
 */
public class ChatChannels {

    public static final List<String> subscribed = new ArrayList<>();

    public static synchronized void subscribe(Context context, String channelId) {
        if (!subscribed.contains(channelId)) {
            subscribed.add(channelId);
        }
    }
}

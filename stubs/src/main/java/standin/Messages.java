// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Record of the messages sent with MsgSendFactory.getSender().send(channel, message), per channel in sending order. */
public final class Messages {
    private static final Map<String, List<String>> SENT = new LinkedHashMap<>();

    private Messages() {
    }

    public static synchronized void record(String channel, String message) {
        SENT.computeIfAbsent(channel, k -> new ArrayList<>()).add(message);
    }
}

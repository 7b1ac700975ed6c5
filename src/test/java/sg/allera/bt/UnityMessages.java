package sg.allera.bt;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the plugin has sent to Unity, read from its log; errors as Unity gets them, "Error~...".
 */
public class UnityMessages {
    private static final String MESSAGE = "BtUnityBluetooth UnityBluetooth.SendMessage: ";
    private static final String ERROR = "BtUnityBluetooth UnityBluetooth.SendError: ";

    public static List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BtUnityBluetooth")) {
            if (item.msg.startsWith(MESSAGE)) {
                sent.add(item.msg.substring(MESSAGE.length()));
            } else if (item.msg.startsWith(ERROR)) {
                sent.add("Error~" + item.msg.substring(ERROR.length()));
            }
        }
        return sent;
    }

    /** Waits for a message that a background thread of the plugin sends. */
    public static void await(String message) throws InterruptedException {
        for (int i = 0; i < 100 && !sent().contains(message); i++) {
            Thread.sleep(50);
        }
        if (!sent().contains(message)) {
            fail("No " + message + " in " + sent());
        }
    }
}

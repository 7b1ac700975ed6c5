/*
 * Checks, under Robolectric, that broadcasting to AlarmReceiver posts a notification built from
 * the intent's extras, and that an intent without them posts none. Each test goes through
 * notifications(), which delivers the broadcast and returns the shadow notification manager to
 * inspect.
 */
package com.android.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.AndroidNativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling it is what runs the receiver
        // before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void alarmPostsNotificationThatOpensTheBridge() {
        Intent alarm = new Intent(app, AlarmReceiver.class)
                .putExtra("alarm_title", "Wake up")
                .putExtra("alarm_message", "The game is waiting")
                .putExtra("alarm_id", 7);
        // The value of alarm_id, 7, is the id the notification is posted under.
        Notification n = notifications(alarm).getNotification(7);

        assertEquals("Wake up", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The game is waiting", n.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The pending intent's saved intent names the activity that a tap on the notification
        // opens.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AndroidNativeBridge.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void alarmWithoutExtrasPostsNothing() {
        // An intent that names only the receiver, with no title, message or id, must post no
        // notification at all.
        assertEquals(0, notifications(new Intent(app, AlarmReceiver.class)).size());
    }
}

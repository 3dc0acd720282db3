package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import ru.velsaria.connect.standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Test
    public void markReadTellsTheServerAndCancelsOnlyTheLatestNotification() throws Exception {
        Path data = Files.createTempDirectory("mark-read");
        Servers servers = App.servers(data.resolve("files"), data.resolve("downloads"));
        try {
            notify("7", "m2");
            notify("8", "m9");
            markRead("7", "m2");
            // m8 is older than the stored m9, so chat 8's notification must stay shown.
            markRead("8", "m8");
            assertEquals("m2", servers.readThrough("7"));
            assertEquals("m8", servers.readThrough("8"));
            List<String> shown = Arrays.stream(notifications.getActiveNotifications())
                    .map(notification -> notification.getTag()).toList();
            assertEquals(List.of("chat:8"), shown);
        } finally {
            servers.stop();
        }
    }

    private void notify(String chatId, String latest) {
        // commit writes synchronously, so the latest id is stored before the broadcast is sent.
        PushState.prefs(context).edit().putString("last:" + chatId + ":id", latest).commit();
        notifications.notify("chat:" + chatId, 70, new Notification.Builder(context, "messages")
                .setSmallIcon(R.drawable.ic_push_message).build());
    }

    /** Delivers the notification's action as the system does and waits for the receiver to finish. */
    private void markRead(String chatId, String through) throws Exception {
        // The extras match those that the push service puts on the notification's mark-read
        // action.
        Intent intent = new Intent("orbit.markRead").setClass(context, NotificationActionReceiver.class)
                .putExtra("chatId", chatId).putExtra("token", "session-1").putExtra("notificationId", 70)
                .putExtra("notificationTag", "chat:" + chatId).putExtra("throughMessageId", through);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<BroadcastReceiver> receivers = shadowOf(context).getReceiversForIntent(intent);
        assertTrue(!receivers.isEmpty());
        // The receiver may finish after onReceive returns, so the helper waits up to ten seconds
        // on each pending result before the server is queried.
        for (BroadcastReceiver receiver : receivers) {
            ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
            pending.getFuture().get(10, TimeUnit.SECONDS);
        }
    }
}

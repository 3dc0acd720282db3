package ru.velsaria.connect;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.NotificationManager.IMPORTANCE_LOW;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import ru.velsaria.connect.standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application context = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = context.getSystemService(JobScheduler.class);

    @Test
    public void pageConfiguresPushesAfterAskingForNotifications() throws Exception {
        App app = new App();
        app.post("c", "PushSettings", "configure", new JSONObject().put("session", "s1").put("enabled", true).put("sound", true));
        PermissionsRequest asked = null;
        // The plugin asks for permission asynchronously, so the loop polls every 5 ms, up to 2000
        // times.
        for (int i = 0; asked == null && i < 2000; i++, Thread.sleep(5)) asked = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        // Feeding the grant result back lets the pending configure call answer.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(app.answer("c").getBoolean("success"));
        assertEquals("s1", PushState.prefs(context).getString("session", null));
        assertNotNull(jobs.getPendingJob(7101));
        jobs.cancelAll();
        // With the jobs cleared, configuring an empty session must succeed and schedule nothing.
        assertTrue(app.call("PushSettings", "configure", new JSONObject().put("session", "")).getBoolean("success"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void registrationStoresTheSessionHashOrDropsARevokedSession() throws Exception {
        Servers servers = App.servers(Path.of("target/push/files"), Path.of("target/push/downloads"));
        try {
            PushState.configure(context, "s1", true, true);
            // false means registration succeeded without asking for a retry.
            assertFalse(runJob());
            assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), servers.pushToken("s1"));
            // The stored value is the lower-case hex SHA-256 of the session's bytes.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("s1".getBytes())),
                    PushState.prefs(context).getString("sessionHash", null));
            jobs.cancelAll();
            // A new FCM token must schedule registration again.
            Robolectric.setupService(PushMessagingService.class).onNewToken("t2");
            assertNotNull(jobs.getPendingJob(7101));
            // The server treats s2 as revoked: registering with it wipes every PushState
            // preference, and a second run, with nothing configured, also finishes without a
            // retry.
            servers.revoke("s2");
            PushState.configure(context, "s2", true, true);
            assertFalse(runJob());
            assertTrue(PushState.prefs(context).getAll().isEmpty());
            assertFalse(runJob());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void messagePostsOnTheSelectedChannelOnlyInTheBackground() throws Exception {
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The existing default channel has low importance, and the xylophone channel must carry
        // that importance over.
        manager.createNotificationChannel(new NotificationChannel(MessageNotificationChannels.SOUND, "old", IMPORTANCE_LOW));
        App app = new App();
        app.call("PushSettings", "configure", new JSONObject().put("session", "s1").put("enabled", true).put("sound", true).put("soundId", "xylophone"));
        PushMessagingService fcm = Robolectric.setupService(PushMessagingService.class);
        RemoteMessage message = new RemoteMessage(Map.of("chatId", "c1", "messageId", "m2", "title", "Anna", "body", "Hi"));
        fcm.onMessageReceived(message);
        // In the foreground the message posts nothing.
        assertEquals(0, shadowOf(manager).size());
        app.controller.pause();
        fcm.onMessageReceived(message);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("libera_messages_xylophone_v1", posted.getChannelId());
        assertEquals(IMPORTANCE_LOW, manager.getNotificationChannel(posted.getChannelId()).getImportance());
        // The first action is mark-read; its extras give the chat, session and message id plus the
        // tag and id of this very notification.
        Intent read = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals("orbit.markRead", read.getAction());
        assertEquals(new ComponentName(context, NotificationActionReceiver.class), read.getComponent());
        assertEquals("c1 s1 m2", read.getStringExtra("chatId") + " " + read.getStringExtra("token") + " " + read.getStringExtra("throughMessageId"));
        assertSame(posted, shadowOf(manager).getNotification(read.getStringExtra("notificationTag"), read.getIntExtra("notificationId", 0)));
        // The latest message id per chat is recorded; mark-read compares against it.
        assertEquals("m2", PushState.prefs(context).getString("last:c1:id", null));
    }

    @Test
    public void aSilencedChannelKeepsPushesAcrossTwoSoundSwitches() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel silenced = new NotificationChannel(MessageNotificationChannels.SOUND, "old", IMPORTANCE_LOW);
        // The default channel has been silenced, and after two sound switches messages must still
        // go to it, with no glukophone channel created.
        silenced.setSound(null, null);
        manager.createNotificationChannel(silenced);
        for (String soundId : new String[] {"xylophone", "glukophone"}) {
            MessageNotificationChannels.select(context, soundId);
            assertEquals(MessageNotificationChannels.SOUND, MessageNotificationChannels.ensure(context, true, "orbit_messages_plum_v1"));
        }
        assertNull(manager.getNotificationChannel("libera_messages_glukophone_v1"));
    }

    /** Runs the job as the scheduler does; returns whether it asked for a retry. */
    private static boolean runJob() throws Exception {
        PushRegistrationJob job = Robolectric.setupService(PushRegistrationJob.class);
        // onStartJob returning true means the job finishes later; the parameters carry the job id
        // 7101.
        assertTrue(job.onStartJob(new JobParameters(null, "", 7101, null, null, null, 0, false, false, false, null, null, null)));
        // Waiting for an empty task on PushState.IO lets the job's work there finish before its
        // result is read.
        PushState.IO.submit(() -> {}).get();
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(job).getIsRescheduleNeeded();
    }
}

package ru.velsaria.connect;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives FCM: a new token is registered again, a message posts one notification per chat. */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        if (!PushState.prefs(this).getString("session", "").isEmpty()) PushRegistrationJob.schedule(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences prefs = PushState.prefs(this);
        String session = prefs.getString("session", "");
        if (PushState.isForeground() || !prefs.getBoolean("enabled", true) || session.isEmpty()) return;
        Map<String, String> data = message.getData();
        String chatId = data.get("chatId");
        String messageId = data.get("messageId");
        // The tag keeps one notification per chat; its hash also keeps each chat's PendingIntents
        // apart, since extras alone do not make them differ.
        String tag = "chat:" + chatId;
        int id = tag.hashCode();
        PendingIntent open = PendingIntent.getActivity(this, id,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent markRead = PendingIntent.getBroadcast(this, id,
                new Intent(this, NotificationActionReceiver.class).setAction("orbit.markRead")
                        .putExtra("chatId", chatId).putExtra("token", session)
                        .putExtra("notificationId", id).putExtra("notificationTag", tag)
                        .putExtra("throughMessageId", messageId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String channel = MessageNotificationChannels.ensure(this, prefs.getBoolean("sound", true), "orbit_messages_plum_v1");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_push_message)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .addAction(0, "Прочитано", markRead);
        // The stored id and the posted notification change together, as NotificationActionReceiver
        // reads them under the same lock.
        synchronized (PushState.class) {
            prefs.edit().putString("last:" + chatId + ":id", messageId).commit();
            getSystemService(NotificationManager.class).notify(tag, id, notification.build());
        }
    }
}

/*
 * Handles the "orbit.markRead" broadcast by posting a mark-chat-read request with the bearer token
 * and, on a 2xx reply, cancelling the notification. goAsync keeps the broadcast alive while a
 * background thread does the network call, and the finally block releases it. The cancel runs only
 * when no throughMessageId was sent or it still equals the latest stored message id for the chat,
 * checked under the PushState class lock.
 */
package ru.velsaria.connect;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"orbit.markRead".equals(intent.getAction())) return;
        String chatId = intent.getStringExtra("chatId");
        String token = intent.getStringExtra("token");
        // 0 means there is no notification to cancel; the status check skips cancelling in that
        // case.
        int id = intent.getIntExtra("notificationId", 0);
        String tag = intent.getStringExtra("notificationTag");
        String through = intent.getStringExtra("throughMessageId");
        // Incomplete intents return before goAsync, so no pending result is left unfinished.
        if (chatId == null || token == null || token.isEmpty()) return;
        // finish must be called exactly once; the finally block does this on every path, including
        // network failures.
        PendingResult pending = goAsync();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        "https://messenger.example/api/messages").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                JSONObject body = new JSONObject()
                        .put("action", "mark-chat-read")
                        .put("chatId", chatId);
                // Without throughMessageId the request asks to mark the whole chat read.
                if (through != null) body.put("throughMessageId", through);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300 && id != 0) {
                    // Serialized with any other code that locks PushState.class while reading or
                    // writing the stored ids.
                    synchronized (PushState.class) {
                        String latest = PushState.prefs(context).getString(
                                "last:" + chatId + ":id",
                                "");
                        // If a newer message changed the stored id, the notification stays, since
                        // the read marker only covered messages up to through.
                        if (through == null || through.equals(latest)) {
                            context.getSystemService(NotificationManager.class)
                                    .cancel(tag, id);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Errors are swallowed above, so a failed request simply leaves the notification
                // in place.
                if (connection != null) connection.disconnect();
                pending.finish();
            }
        }).start();
    }
}

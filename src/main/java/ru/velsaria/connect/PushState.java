/*
 * Keeps push-notification state: an in-memory foreground flag, plus a private preferences store
 * holding the session, the enabled and sound settings and the server's session hash. configure
 * writes the settings and schedules PushRegistrationJob. register posts the device token to the
 * server, using the stored session as a bearer token. Preference changes in both methods run under
 * the PushState class lock. That lock lets register find out that configure replaced the session
 * while its request was running.
 */
package ru.velsaria.connect;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PushState {
    /**
     * Single-thread executor, so work submitted to it runs one task at a time, in submission
     * order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static boolean foreground;

    static synchronized boolean isForeground() { return foreground; }

    /**
     * Going to the foreground cancels every notification this app has posted. Setting the flag to
     * false leaves them in place.
     */
    static synchronized void setForeground(Context context, boolean value) {
        foreground = value;
        if (value)
            context.getSystemService(NotificationManager.class).cancelAll();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("libera_push_state", Context.MODE_PRIVATE);
    }

    /**
     * session must be non-null. When it differs from the stored one, every key is cleared first,
     * so sessionHash and old settings never carry over. Scheduling runs outside the lock and is
     * skipped for an empty session.
     */
    static void configure(Context context, String session, boolean enabled, boolean sound) {
        synchronized (PushState.class) {
            SharedPreferences p = prefs(context);
            if (!session.equals(p.getString("session", ""))) {
                context.getSystemService(NotificationManager.class).cancelAll();
                p.edit().clear().putString("session", session).commit();
            }
            p.edit().putBoolean("enabled", enabled).putBoolean("sound", sound).commit();
            if (!enabled) context.getSystemService(NotificationManager.class).cancelAll();
        }
        if (!session.isEmpty()) PushRegistrationJob.schedule(context);
    }

    /**
     * Returns true with no request when no session is stored, and true after a 200 or 401. It
     * returns false on any other status, on any exception, on a body over 8192 bytes, or when the
     * session changed meanwhile.
     */
    static boolean register(Context context, String token) {
        String session = prefs(context).getString("session", "");
        if (session.isEmpty()) return true;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://app.vendor.example/api/push").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST"); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            connection.setRequestProperty("Authorization", "Bearer " + session);
            connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
            JSONObject body = new JSONObject().put("token", token).put("enabled", prefs(context).getBoolean("enabled", true));
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            String sessionHash = null;
            int code = connection.getResponseCode();
            if (code == 200) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024]; int count;
                try (InputStream input = connection.getInputStream()) {
                    while ((count = input.read(buffer)) != -1) {
                        // Caps the body at 8192 bytes. For example, 7680 bytes already held plus a
                        // 1024-byte read gives 8704, so it returns false.
                        if (response.size() + count > 8192) return false;
                        response.write(buffer, 0, count);
                    }
                }
                sessionHash = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8)).getString("sessionHash");
            }
            // Compares against the session read at the start, under the same lock that configure
            // uses to replace it.
            synchronized (PushState.class) {
                // The session may have changed while the request was in flight.
                if (!session.equals(prefs(context).getString("session", ""))) return false;
                // A 401 wipes all stored keys, so the session becomes empty and later register
                // calls return true at once.
                if (code == 401) {
                    prefs(context).edit().clear().commit();
                    context.getSystemService(NotificationManager.class).cancelAll();
                } else if (code == 200) prefs(context).edit().putString("sessionHash", sessionHash).commit();
                else return false;
            }
            return true;
        } catch (Exception ignored) { return false; }
        finally { if (connection != null) connection.disconnect(); }
    }
}

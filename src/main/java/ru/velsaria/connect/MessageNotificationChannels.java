/*
 * Maps a stored sound choice to an Android notification channel and creates that channel when it
 * is first needed, carrying settings over from an earlier channel. normalize folds any value to
 * one of three sound ids, and channelId, title and soundUri derive the channel id, display name
 * and raw resource URI from that id. select saves the choice and records the channel being left.
 * ensure later reads that record to decide which old channel to copy importance, badge, vibration,
 * lockscreen visibility and sometimes the sound from. Channels exist only from Android O, so below
 * that ensure just returns the id.
 */
package ru.velsaria.connect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

final class MessageNotificationChannels {
    /**
     * Id of the default-sound channel, and the migration source ensure looks up when select has
     * never recorded one.
     */
    static final String SOUND = "libera_messages_diamonds_v1";
    static final String SILENT = "libera_push_silent";

    private MessageNotificationChannels() {
    }

    /**
     * Any value other than the two named ids, including null, becomes "diamonds"; equals is called
     * on the literal, so null never throws.
     */
    static String normalize(String value) {
        return "xylophone".equals(value) || "glukophone".equals(value) ? value : "diamonds";
    }

    static String selected(Context context) {
        return normalize(PushState.prefs(context).getString("soundId", "diamonds"));
    }

    /**
     * Example: "xylophone" gives "libera_messages_xylophone_v1", while "diamonds" or an unknown id
     * gives SOUND rather than "libera_messages_diamonds_v1".
     */
    static String channelId(String soundId) {
        String id = normalize(soundId);
        return "diamonds".equals(id) ? SOUND : "libera_messages_" + id + "_v1";
    }

    /**
     * Does not normalize, so an unknown id or null falls through to the last branch, the same
     * title as diamonds.
     */
    static String title(String soundId) {
        return "xylophone".equals(soundId)
                ? "Ксилофон"
                : "glukophone".equals(soundId)
                        ? "Глюкофон"
                        : "Бриллианты";
    }

    static void select(Context context, String soundId) {
        String next = normalize(soundId);
        // Read before the editor writes, so this is still the sound whose channel posting has used
        // until now.
        String previous = selected(context);
        SharedPreferences.Editor editor = PushState.prefs(context).edit();
        // Records the channel being left so ensure() can copy its settings. Reselecting the
        // current sound, or leaving one whose channel was never created (posting stayed on the
        // recorded source), leaves an earlier recorded source untouched.
        if (!next.equals(previous) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getSystemService(NotificationManager.class)
                        .getNotificationChannel(channelId(previous)) != null)) {
            editor.putString("soundMigrationFrom", channelId(previous));
        }
        // commit writes synchronously and returns false on failure; throwing keeps callers from
        // going on as if the new sound were stored.
        if (!editor.putString("soundId", next).commit()) {
            throw new IllegalStateException("Sound preference not saved");
        }
    }

    static Uri soundUri(Context context) {
        String soundId = selected(context);
        String rawName = "xylophone".equals(soundId)
                ? "libera_xylophone_v1"
                : "glukophone".equals(soundId)
                        ? "libera_glukophone_v1"
                        : "libera_diamonds_v1";
        return Uri.parse(
                "android.resource://"
                        + context.getPackageName()
                        + "/raw/"
                        + rawName);
    }

    /**
     * Returns the channel id to post on. fallbackId names a caller-supplied channel used as a copy
     * source when no better one exists.
     */
    static String ensure(Context context, boolean sound, String fallbackId) {
        String soundId = selected(context);
        String id = sound ? channelId(soundId) : SILENT;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Only sound channels migrate; with no recorded source the SOUND channel is looked up
        // instead.
        NotificationChannel migrationSource = sound
                ? manager.getNotificationChannel(
                        PushState.prefs(context).getString("soundMigrationFrom", SOUND))
                : null;
        // A source channel set to IMPORTANCE_NONE or with no sound keeps being used, so switching
        // sounds does not create a new audible channel in its place.
        if (migrationSource != null
                && (migrationSource.getImportance() == NotificationManager.IMPORTANCE_NONE
                        || migrationSource.getSound() == null)) {
            return migrationSource.getId();
        }
        // An existing channel is returned unchanged; settings are only copied the first time a
        // channel is created.
        if (manager.getNotificationChannel(id) != null) return id;

        NotificationChannel fallback = manager.getNotificationChannel(fallbackId);
        if (sound) {
            NotificationChannel legacy = manager.getNotificationChannel("libera_push_messages");
            // Source priority for sound channels: the recorded channel, then
            // "libera_push_messages", then fallbackId, then "orbit_messages_plum_v1".
            if (migrationSource == null) {
                migrationSource = legacy != null
                    ? legacy
                    : fallback != null
                            ? fallback
                            : manager.getNotificationChannel("orbit_messages_plum_v1");
            }
        } else {
            migrationSource = fallback;
        }
        // Importance is copied from the source, or IMPORTANCE_HIGH when there is none.
        NotificationChannel channel = new NotificationChannel(
                id,
                sound
                        ? "Сообщения LIDBER · " + title(soundId)
                        : "Сообщения LIDBER без звука",
                migrationSource != null
                        ? migrationSource.getImportance()
                        : NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        Uri audio = sound ? soundUri(context) : null;
        // The silent channel and any channel without a source only get their sound set (null for
        // silent); badge, vibration and visibility stay at the defaults.
        if (!sound || migrationSource == null) {
            channel.setSound(audio, sound ? attributes : null);
        } else {
            Uri legacySound = migrationSource.getSound();
            // app marks a sound from this package's raw resources and system marks a
            // RingtoneManager default URI; only these are replaced by the selected sound.
            boolean app = legacySound != null
                    && "android.resource".equals(legacySound.getScheme())
                    && context.getPackageName().equals(legacySound.getAuthority());
            boolean system = legacySound != null
                    && RingtoneManager.isDefault(legacySound);
            // Keep the old channel's sound when it is silent, user-chosen or foreign
            if (legacySound == null
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && migrationSource.hasUserSetSound()
                    || !app && !system) {
                channel.setSound(legacySound,
                        legacySound != null ? migrationSource.getAudioAttributes() : null);
            } else {
                channel.setSound(audio, attributes);
            }
            // The remaining user-visible settings are copied only when there is a migration
            // source.
            channel.setShowBadge(migrationSource.canShowBadge());
            channel.setVibrationPattern(migrationSource.getVibrationPattern());
            channel.enableVibration(migrationSource.shouldVibrate());
            channel.setLockscreenVisibility(migrationSource.getLockscreenVisibility());
        }
        manager.createNotificationChannel(channel);
        return id;
    }
}

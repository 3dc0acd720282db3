package ru.velsaria.connect;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** The page's push settings: the session to register, whether pushes are on, and their sound. */
@CapacitorPlugin(
    name = "PushSettings",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class PushSettingsPlugin extends Plugin {
    /**
     * Stores the settings and schedules registration. From Android 13 enabled pushes need the
     * notification permission, which is asked for before the call is answered.
     */
    @PluginMethod
    public void configure(PluginCall call) {
        try {
            boolean enabled = call.getBoolean("enabled", true);
            PushState.configure(getContext(), call.getString("session", ""), enabled, call.getBoolean("sound", true));
            // After configure, which wipes every stored key (soundId too) when the session changes.
            String soundId = call.getString("soundId");
            if (soundId != null) MessageNotificationChannels.select(getContext(), soundId);
            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "notificationsResult");
            } else {
                call.resolve();
            }
        } catch (Exception e) {
            call.reject("Не удалось сохранить настройки уведомлений", e);
        }
    }

    @PermissionCallback
    private void notificationsResult(PluginCall call) {
        call.resolve();
    }
}

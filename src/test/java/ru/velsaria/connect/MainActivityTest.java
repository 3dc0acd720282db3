/*
 * Starts the real activity under Robolectric and checks what reaches the page and the system. The
 * tests cover today's launcher alias, the loaded URL and a plugin call over the bridge, bar insets
 * turned into CSS variables, and the window background taken from the page. They also check that a
 * date-change broadcast leaves only today's alias enabled, and that the foreground flag in
 * PushState follows the activity's lifecycle.
 */
package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeOnThePageAndAnswersPluginCalls() throws Exception {
        App app = new App();
        // The alias class name ends in the day number that DailyLauncherIcon.day gives for the
        // current time.
        assertEquals("ru.velsaria.connect.LauncherDay" + DailyLauncherIcon.day(System.currentTimeMillis()),
                app.alias.getClassName());
        assertEquals("https://app.example", shadowOf(app.web).getLastLoadedUrl());
        assertTrue(PushState.isForeground());
        // A bridge round trip: ActionHaptics must answer success with a data object that has
        // performed.
        JSONObject answer = app.call("ActionHaptics", "tick", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").has("performed"));
        // Pausing through the controller must clear the foreground flag set on start.
        app.controller.pause();
        assertFalse(PushState.isForeground());
    }

    @Test
    public void barInsetsReachThePageAndItsSurfacePaintsTheWindow() throws Exception {
        App app = new App();
        float density = app.activity.getResources().getDisplayMetrics().density;
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 42)).build();
        // Insets arrive in pixels and reach the page as density-independent px, truncated by the
        // int cast: at density 1.5, 63 px becomes 42px.
        String top = "'--libera-native-top','" + (int) (63 / density) + "px'";
        String frame = "";
        // The frame script may lag behind the insets, so for up to ten rounds the loop answers the
        // last script's callback, dispatches the insets again, idles the main looper and reads the
        // newest script, until the top variable appears.
        for (int i = 0; i < 10 && !frame.contains(top); i++) {
            // The page finishes each script that the app runs in it.
            ValueCallback<String> finished = shadowOf(app.web).getLastEvaluatedJavascriptCallback();
            app.web.evaluateJavascript("", null);
            if (finished != null) finished.onReceiveValue("null");
            ((View) app.web.getParent()).dispatchApplyWindowInsets(insets);
            shadowOf(Looper.getMainLooper()).idle();
            frame = String.valueOf(shadowOf(app.web).getLastEvaluatedJavascript());
        }
        assertTrue(frame, frame.contains(top));
        assertTrue(frame, frame.contains("'--libera-native-bottom','" + (int) (42 / density) + "px'"));

        EdgeToEdge appearance = (EdgeToEdge) shadowOf(app.web).getJavascriptInterface("LiberaSystemAppearance");
        // Only the six-digit hex value takes effect; the two later calls leave the background at
        // 0xFF123456.
        appearance.setSurface("#123456");
        appearance.setSurface("red");
        appearance.setSurface("#12345");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF123456, ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void dailyLogoReceiverEnablesOnlyTodaysAlias() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager manager = context.getPackageManager();
        for (int day = 1; day <= 7; day++) {
            // All seven aliases start enabled, so the receiver has to disable every one except
            // today's.
            manager.setComponentEnabledSetting(new ComponentName(context, "ru.velsaria.connect.LauncherDay" + day),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        int today = DailyLauncherIcon.day(System.currentTimeMillis());
        for (int day = 1; day <= 7; day++) {
            assertEquals(day == today ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    manager.getComponentEnabledSetting(
                            new ComponentName(context, "ru.velsaria.connect.LauncherDay" + day)));
        }
    }
}

package ru.velsaria.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ru.velsaria.connect.standin.MediaStoreProvider;
import ru.velsaria.connect.standin.Servers;

/** Starts the app as Android does and plays the page's part in calls through the bridge. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final ComponentName alias;
    /** Answers the app's own scripts that wait for a result, as the page would; null leaves them. */
    Function<String, String> page = script -> null;
    private int callbacks;

    App() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The device's media store, which Robolectric lacks.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        // The system tells the app it was installed, then its launcher starts the enabled alias.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityInfo launcher = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0).activityInfo;
        alias = new ComponentName(launcher.packageName, launcher.name);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(alias)).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    /** Calls a plugin method as the page does and returns the bridge's answer to it. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        post(id, plugin, method, options);
        return answer(id);
    }

    void post(String id, String plugin, String method, JSONObject options) throws Exception {
        Object handler = shadowOf(web).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, new JSONObject()
                .put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
    }

    /** Runs the main looper until the bridge answers the callback id, for up to 20 s. */
    @SuppressWarnings("unchecked")
    JSONObject answer(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
            String reply = script == null || callback == null ? null : page.apply(script);
            if (reply != null) {
                web.evaluateJavascript("", null);
                callback.onReceiveValue(reply);
            } else if (script != null && script.startsWith(prefix)) {
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (id.equals(message.getString("callbackId"))) {
                    web.evaluateJavascript("", null);
                    return message;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else Thread.sleep(5);
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** Starts the stand-in servers on folders of the test's own. */
    static Servers servers(Path files, Path downloads) throws Exception {
        Files.createDirectories(files);
        Files.createDirectories(downloads);
        return Servers.start(files, downloads, "target/standin.jks", "changeit".toCharArray());
    }
}

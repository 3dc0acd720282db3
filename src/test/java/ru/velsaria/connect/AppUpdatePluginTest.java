package ru.velsaria.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.velsaria.connect.standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    @Test
    public void downloadsAVerifiedApkThroughARedirectAndHandsItToTheInstaller() throws Exception {
        Path root = Files.createTempDirectory("update");
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        Servers servers = App.servers(root.resolve("files"), root.resolve("downloads"));
        try {
            Files.write(root.resolve("downloads/app-2.apk"), apk);
            servers.redirect("mirror.vendor.example", "/downloads/app.apk", "https://app.vendor.example/downloads/app-2.apk");
            App app = new App();
            app.post("p", "AppUpdate", "addListener", new JSONObject().put("eventName", "progress"));
            JSONObject wrong = app.call("AppUpdate", "download", options("0".repeat(64)));
            assertEquals("Контрольная сумма обновления не совпала", wrong.getJSONObject("error").getString("message"));
            File updates = new File(app.activity.getCacheDir(), "updates");
            assertArrayEquals(new String[0], updates.list());

            app.post("d", "AppUpdate", "download", options(sha));
            List<String> events = new ArrayList<>();
            do {
                JSONObject event = app.answer("p").getJSONObject("data");
                events.add(event.getString("state") + " " + event.getLong("downloaded") + "/" + event.getLong("total"));
            } while (!events.get(events.size() - 1).startsWith("verifying"));
            assertTrue(app.answer("d").getBoolean("success"));
            assertEquals("downloading 0/300000", events.get(0));
            assertEquals(List.of("downloading 300000/300000", "verifying 300000/300000"), events.subList(events.size() - 2, events.size()));

            Intent install = shadowOf(app.activity).getNextStartedActivity();
            assertEquals("content://ru.velsaria.connect.fileprovider/updates/lidber-update-" + sha + ".apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(apk, app.activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
        } finally {
            servers.stop();
        }
    }

    private static JSONObject options(String sha256) throws Exception {
        return new JSONObject().put("url", "https://mirror.vendor.example/downloads/app.apk")
                .put("sha256", sha256).put("requestId", "request-1");
    }
}

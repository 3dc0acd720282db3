package ru.velsaria.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.velsaria.connect.standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class ProfileSharePluginTest {
    @Test
    public void sharesDownloadedPhotosWhileTheSessionStays() throws Exception {
        Path data = Files.createTempDirectory("share");
        Files.createDirectories(data.resolve("files"));
        byte[] first = new byte[3000];
        first[7] = 1;
        Files.write(data.resolve("files/p1.jpg"), first);
        Files.write(data.resolve("files/p2.png"), new byte[70_000]);
        Servers servers = App.servers(data.resolve("files"), data.resolve("downloads"));
        try {
            App app = new App();
            // Any script that mentions orbit_session gets the JSON string s-1, which matches the
            // token that share sends.
            app.page = script -> script.contains("orbit_session") ? "\"s-1\"" : null;
            JSONObject answer = share(app, "https://chat.example/api/files?id=p1",
                    "https://mirror.example/api/files?attachment=p2");
            assertTrue(answer.toString(), answer.optJSONObject("data") != null && answer.getJSONObject("data").getBoolean("opened"));
            // The started activity's intent carries the actual send intent under EXTRA_INTENT.
            Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals(2, uris.size());
            try (InputStream input = app.activity.getContentResolver().openInputStream(uris.get(0))) {
                assertArrayEquals(first, input.readAllBytes());
            }
            File folder = new File(app.activity.getCacheDir(), "profile-share");
            // Exactly one cached file per shared photo.
            assertEquals(2, folder.list().length);

            // An untrusted host after a good photo, eleven photos, or another signed-in session.
            assertFalse(share(app, "https://chat.example/api/files?id=p1",
                    "https://media.example/api/files?id=p2").getBoolean("success"));
            // Eleven empty entries give the 1-to-10 count error.
            assertEquals("Выберите от 1 до 10 фотографий", share(app, new String[11])
                    .getJSONObject("error").getString("message"));
            // The page now reports s-2, so the token s-1 no longer matches and the share is
            // refused.
            app.page = script -> script.contains("orbit_session") ? "\"s-2\"" : null;
            assertFalse(share(app, "https://chat.example/api/files?id=p1").getBoolean("success"));
            // Still two files and no new activity: none of the refused calls added a file or
            // opened anything.
            assertEquals(2, folder.list().length);
            assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
        } finally {
            servers.stop();
        }
    }

    private static JSONObject share(App app, String... urls) throws Exception {
        JSONArray files = new JSONArray();
        for (String url : urls) files.put(new JSONObject().put("url", url));
        return app.call("ProfileShare", "sharePhotos", new JSONObject().put("token", "s-1").put("files", files));
    }
}

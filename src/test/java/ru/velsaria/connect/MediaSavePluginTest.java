package ru.velsaria.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.velsaria.connect.standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class MediaSavePluginTest {
    private static JSONObject save(String id) throws Exception {
        return new JSONObject().put("url", "https://media.example/api/files?id=" + id)
                .put("token", "session").put("name", id + ".jpg");
    }

    @Test
    public void savesAPhotoIntoTheMediaStoreOneAtATime() throws Exception {
        Path files = Files.createTempDirectory("media");
        // The bytes are 70,000 long with a nonzero last byte, so a truncated copy fails the byte
        // comparison.
        byte[] photo = new byte[70_000];
        photo[69_999] = 7;
        Files.write(files.resolve("p1.jpg"), photo);
        Servers servers = App.servers(files, files.resolve("downloads"));
        try {
            App app = new App();
            // post starts the call without waiting for its answer, so the call right after it
            // finds a save already running.
            app.post("first", "MediaSave", "save", save("p1"));
            JSONObject busy = app.call("MediaSave", "save", save("p1"));
            assertEquals("Сохранение уже выполняется", busy.getJSONObject("error").getString("message"));

            JSONObject saved = app.answer("first").getJSONObject("data");
            assertEquals("Pictures/Libera", saved.getString("location"));
            Uri uri = Uri.parse(saved.getString("uri"));
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            try (Cursor row = resolver.query(uri, new String[] {"relative_path", "is_pending", "_display_name"},
                    null, null, null)) {
                row.moveToFirst();
                // is_pending 0 shows the row was published after writing, under the Libera
                // pictures folder and the requested name.
                assertEquals("Pictures/Libera 0 p1.jpg",
                        row.getString(0) + " " + row.getInt(1) + " " + row.getString(2));
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals(photo, in.readAllBytes());
            }

            // No missing.jpg exists in the served folder, so the plugin reports the photo as gone.
            JSONObject gone = app.call("MediaSave", "save", save("missing"));
            assertEquals("Фото больше недоступно", gone.getJSONObject("error").getString("message"));
        } finally {
            servers.stop();
        }
    }
}

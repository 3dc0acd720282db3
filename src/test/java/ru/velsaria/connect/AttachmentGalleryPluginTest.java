package ru.velsaria.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryPluginTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri add(boolean video, long seconds, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, seconds + (video ? ".mp4" : ".jpg"));
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    @Test
    public void timelineGroupsMonthsAndListPagesNewestFirstWithTheAccessGranted() throws Exception {
        App app = new App();
        // 10 items on 2024-03-15 and 4 on 2024-02-15 (noon UTC), the newest a video.
        for (int i = 0; i < 14; i++) add(i == 13, (i < 4 ? 1707998400L : 1710504000L) + i, new byte[i + 1]);
        JSONObject timeline = app.call("AttachmentGallery", "timeline", new JSONObject()).getJSONObject("data");
        assertEquals(14, timeline.getInt("total"));
        JSONArray months = timeline.getJSONArray("months");
        assertEquals(2, months.length());
        assertEquals("{\"start\":0,\"count\":10,\"date\":1710504013000}", months.getString(0));
        assertEquals("{\"start\":10,\"count\":4,\"date\":1707998403000}", months.getString(1));

        JSONObject page = app.call("AttachmentGallery", "list", new JSONObject().put("limit", 5)).getJSONObject("data");
        assertEquals("none", page.getString("access"));
        assertEquals(12, page.getInt("pageSize"));
        assertEquals(12, page.getJSONArray("items").length());
        assertTrue(page.getBoolean("hasMore"));
        assertEquals(12, page.getInt("nextOffset"));
        JSONObject newest = page.getJSONArray("items").getJSONObject(0);
        assertTrue(newest.getString("id").startsWith("content://media/external/video/media/"));
        assertEquals("video/mp4", newest.getString("mime"));
        assertEquals(14, newest.getLong("size"));
        assertFalse(newest.has("thumbnail"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        page = app.call("AttachmentGallery", "requestAccess", new JSONObject().put("offset", 12)).getJSONObject("data");
        assertEquals("full", page.getString("access"));
        assertEquals(2, page.getJSONArray("items").length());
        assertEquals("1707998400.jpg", page.getJSONArray("items").getJSONObject(1).getString("name"));
        assertFalse(page.getBoolean("hasMore"));
        assertEquals(14, page.getInt("nextOffset"));
    }

    @Test
    public void listsAPhotoWithItsThumbnailThenExportsItIntoTheCacheAndReleasesIt() throws Exception {
        App app = new App();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri item = add(false, 1710504000L, jpeg.toByteArray());
        JSONObject listed = app.call("AttachmentGallery", "list", new JSONObject()).getJSONObject("data")
                .getJSONArray("items").getJSONObject(0);
        assertTrue(listed.getString("thumbnail").startsWith("data:image/jpeg;base64,"));

        JSONObject export = app.call("AttachmentGallery", "exportFile", new JSONObject().put("id", item.toString()))
                .getJSONObject("data");
        String token = export.getString("token");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "attachment-gallery/" + token);
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(file.toPath()));
        assertTrue(export.getString("url").endsWith("/attachment-gallery/" + token));
        assertTrue(app.call("AttachmentGallery", "releaseFile", new JSONObject().put("token", token)).getBoolean("success"));
        assertFalse(file.exists());

        JSONObject refused = app.call("AttachmentGallery", "exportFile",
                new JSONObject().put("id", "content://media/external/file/" + item.getLastPathSegment()));
        assertEquals("Не удалось подготовить фото: Некорректный файл", refused.getJSONObject("error").getString("message"));
    }
}

/*
 * Lists, dates and copies photos and videos from the device MediaStore for the web layer. Each
 * query-heavy method runs its work on one background thread and answers through the Capacitor call
 * from that thread. The timeline and list methods share the same filter and newest-first sort, so
 * a month's start index from the timeline can be used directly as the list's offset. The
 * exportFile method copies one media item into a private cache folder and returns a web-loadable
 * URL plus a token, and releaseFile deletes that copy by token.
 */
package ru.velsaria.connect;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "AttachmentGallery",
    permissions = {
        @Permission(alias = "legacy", strings = Manifest.permission.READ_EXTERNAL_STORAGE),
        @Permission(alias = "images", strings = Manifest.permission.READ_MEDIA_IMAGES),
        @Permission(alias = "videos", strings = Manifest.permission.READ_MEDIA_VIDEO),
        @Permission(
            alias = "selected",
            strings = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        )
    }
)
public class AttachmentGalleryPlugin extends Plugin {
    // 100 MiB, that is 104,857,600 bytes, the largest copy exportFile will produce.
    private static final long MAX_FILE_BYTES = 100L * 1024L * 1024L;
    // One day in milliseconds; exported copies whose last-modified time is older than this are
    // removed on the next export.
    private static final long CACHE_TTL_MS = 24L * 60L * 60L * 1000L;
    // Numeric MediaStore media-type values used in the SQL selection and to tell videos from
    // images when building URIs.
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 3;
    // A single thread, so timeline, list and export jobs run one at a time in the order they were
    // submitted.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // The aliases requested depend on the Android version: Android 14+ also asks for partial
        // (user-selected) access, 13 asks for separate image and video read, older versions ask
        // for general storage read.
        String[] aliases;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            aliases = new String[] {"images", "videos", "selected"};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            aliases = new String[] {"images", "videos"};
        } else {
            aliases = new String[] {"legacy"};
        }
        requestPermissionForAliases(aliases, call, "accessResult");
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        // Whatever the user chose, the caller receives a first page, whose "access" field reports
        // the resulting permission level.
        list(call);
    }

    /**
     * Каждое значение хранит номер первой фотографии, длину соответствующего
     * месяца и метку даты. Файлы запрашиваются от новых к старым — ровно в
     * таком порядке месяцы сохраняются.
     */
    @PluginMethod
    public void timeline(PluginCall call) {
        worker.execute(() -> {
            try {
                JSArray months = new JSArray();
                int total = 0;
                String currentMonth = "";
                int currentStart = 0;
                int currentCount = 0;
                long currentDate = 0L;
                // The filter and sort must stay identical to those in list; otherwise "start"
                // indices would point to different items there.
                Uri uri = MediaStore.Files.getContentUri("external");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.ROOT);
                String sort = MediaStore.Files.FileColumns.DATE_ADDED + " DESC, "
                    + MediaStore.Files.FileColumns._ID + " DESC";
                try (Cursor cursor = getContext().getContentResolver().query(
                    uri,
                    new String[] {MediaStore.Files.FileColumns.DATE_ADDED},
                    MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)",
                    new String[] {
                        String.valueOf(MEDIA_TYPE_IMAGE),
                        String.valueOf(MEDIA_TYPE_VIDEO)
                    },
                    sort
                )) {
                    while (cursor != null && cursor.moveToNext()) {
                        // DATE_ADDED is stored in seconds; it is scaled to milliseconds for Date
                        // and for the web side.
                        long ms = cursor.getLong(0) * 1000L;
                        // A zero or negative timestamp groups the item under the single key
                        // "unknown" instead of formatting the epoch.
                        String month = ms > 0 ? format.format(new Date(ms)) : "unknown";
                        // A month change closes the current group before the new item is counted.
                        // Example: dates in months A, A, B give {start 0, count 2} then, after the
                        // loop, {start 2, count 1}.
                        if (currentCount > 0 && !month.equals(currentMonth)) {
                            months.put(new JSObject()
                                .put("start", currentStart)
                                .put("count", currentCount)
                                .put("date", currentDate));
                            // Total counts every item seen so far, so it equals the list offset of
                            // the first item in the new group.
                            currentStart = total;
                            currentCount = 0;
                        }
                        // The first item of a group is its newest, so the group's date is its
                        // latest timestamp in milliseconds.
                        if (currentCount == 0) {
                            currentMonth = month;
                            currentDate = ms;
                        }
                        currentCount++;
                        total++;
                    }
                }
                // The last open group is never closed inside the loop and is added here; an empty
                // gallery yields no months and total 0.
                if (currentCount > 0) {
                    months.put(new JSObject()
                        .put("start", currentStart)
                        .put("count", currentCount)
                        .put("date", currentDate));
                }
                call.resolve(new JSObject().put("total", total).put("months", months));
            } catch (Exception e) {
                call.reject("Не удалось прочитать даты галереи", e);
            }
        });
    }

    /**
     * Возвращает страницу фотографий и видео галереи вместе с миниатюрами
     * и текущим уровнем доступа.
     */
    @PluginMethod
    public void list(PluginCall call) {
        worker.execute(() -> {
            try {
                // Смещение отсчитывается от самых новых файлов.
                int offset = Math.max(0, call.getInt("offset", 0));
                int pageSize = GalleryPagePolicy.limit(call.getInt("limit", 24));
                // Full access on Android 13+ requires both image and video permissions; granting
                // only one of them does not count as full.
                boolean full = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getPermissionState("images") == PermissionState.GRANTED
                        && getPermissionState("videos") == PermissionState.GRANTED
                    : getPermissionState("legacy") == PermissionState.GRANTED;
                // Partial access exists only on Android 14+; it is reported only when full access
                // is absent, because "full" is checked first.
                boolean selected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && getPermissionState("selected") == PermissionState.GRANTED;
                JSArray items = new JSArray();
                Uri files = MediaStore.Files.getContentUri("external");
                String[] columns = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.DATE_ADDED
                };
                String sort = MediaStore.Files.FileColumns.DATE_ADDED + " DESC, "
                            + MediaStore.Files.FileColumns._ID + " DESC";
                boolean hasMore = false;
                try (Cursor cursor = getContext().getContentResolver().query(
                    files,
                    columns,
                    MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)",
                    new String[] {
                        String.valueOf(MEDIA_TYPE_IMAGE),
                        String.valueOf(MEDIA_TYPE_VIDEO)
                    },
                    sort
                )) {
                    // If offset is at or past the end, moveToPosition fails and the page is empty
                    // with hasMore false.
                    if (cursor != null && cursor.moveToPosition(offset)) {
                        do {
                            long id = cursor.getLong(0);
                            boolean video = cursor.getInt(4) == MEDIA_TYPE_VIDEO;
                            Uri uri = ContentUris.withAppendedId(
                                video
                                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id
                            );
                            JSObject item = new JSObject()
                                .put("id", uri.toString())
                                .put("name", cursor.getString(1))
                                .put("mime", cursor.getString(2))
                                .put("size", cursor.getLong(3))
                                .put("date", cursor.getLong(5) * 1000L);
                            // Предпросмотр нужен для быстрого интерфейса, но при
                            // сбое декодирования выбор всё равно должен остаться
                            // доступным — поэтому ошибка здесь не прерывает этап.
                            try {
                                Bitmap thumb;
                                // Android 10+ loads a 192×192 thumbnail from the content URI;
                                // earlier versions use the per-type MINI_KIND thumbnail lookups by
                                // row ID.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    thumb = getContext().getContentResolver()
                                        .loadThumbnail(uri, new Size(192, 192), null);
                                } else if (video) {
                                    thumb = MediaStore.Video.Thumbnails.getThumbnail(
                                        getContext().getContentResolver(),
                                        id,
                                        MediaStore.Video.Thumbnails.MINI_KIND,
                                        null
                                    );
                                } else {
                                    thumb = MediaStore.Images.Thumbnails.getThumbnail(
                                        getContext().getContentResolver(),
                                        id,
                                        MediaStore.Images.Thumbnails.MINI_KIND,
                                        null
                                    );
                                }
                                if (thumb != null) {
                                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                    // JPEG at quality 65 keeps the base64 data URL small; the
                                    // bitmap is recycled right after compression since only the
                                    // bytes are kept.
                                    thumb.compress(Bitmap.CompressFormat.JPEG, 65, buffer);
                                    thumb.recycle();
                                    item.put(
                                        "thumbnail",
                                        "data:image/jpeg;base64,"
                                            + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)
                                    );
                                }
                            } catch (Exception ignored) {}
                            // An item is added even when no thumbnail could be produced; it then
                            // simply has no "thumbnail" field.
                            items.put(item);
                        } while (items.length() < pageSize && cursor.moveToNext());
                        // Курсор остаётся открыт, чтобы честно определить наличие
                        // следующего файла после текущей страницы.
                        hasMore = items.length() == pageSize && cursor.moveToNext();
                    }
                }
                // Access is reported as "full", else "selected", else "none", in that priority.
                JSObject result = new JSObject()
                    .put("items", items)
                    .put("access", full ? "full" : selected ? "selected" : "none")
                    .put("hasMore", hasMore)
                    .put("pageSize", pageSize)
                    // Смещение, с которого начинается следующая страница.
                    .put("nextOffset", GalleryPagePolicy.nextOffset(offset, items.length()))
                    // Съёмка камерой доступна всегда.
                    .put("cameraCapture", true);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Не удалось прочитать галерею", e);
            }
        });
    }

    /** Копирует файл MediaStore во временное окружение приложения. */
    @PluginMethod
    public void exportFile(PluginCall call) {
        worker.execute(() -> {
            File output = null;
            try {
                String id = call.getString("id", "");
                // Only MediaStore image or video URIs with a numeric ID are accepted, i.e. the ID
                // shapes that list produces.
                if (!id.matches("content://media/external/(images|video)/media/[0-9]+")) {
                    throw new IOException("Некорректный файл");
                }
                Uri uri = Uri.parse(id);
                File directory = new File(getContext().getCacheDir(), "attachment-gallery");
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                // Each export first deletes copies in the folder that are older than one day, so
                // abandoned copies do not pile up.
                File[] stale = directory.listFiles();
                if (stale != null) {
                    for (File entry : stale) {
                        if (entry.lastModified() < System.currentTimeMillis() - CACHE_TTL_MS) {
                            //noinspection ResultOfMethodCallIgnored
                            entry.delete();
                        }
                    }
                }
                // A random UUID name avoids collisions between exports and doubles as the token
                // releaseFile accepts.
                output = new File(directory, UUID.randomUUID().toString());
                try (
                    InputStream input = getContext().getContentResolver().openInputStream(uri);
                    FileOutputStream out = new FileOutputStream(output)
                ) {
                    // openInputStream can return null; it is turned into an error so the catch
                    // block deletes the empty output file.
                    if (input == null) throw new IOException("Файл недоступен");
                    byte[] buffer = new byte[65536];
                    long total = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The limit is checked before writing, so the file on disk never exceeds
                        // 100 MiB; a larger source fails partway through the copy.
                        if (total > MAX_FILE_BYTES) {
                            throw new IOException("Максимум 100 МБ на файл");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                // The URL is the copy's path converted for the WebView's local server, so the web
                // layer can load it directly.
                call.resolve(new JSObject()
                    .put("url", FileUtils.getPortablePath(
                        getContext(),
                        getBridge().getLocalUrl(),
                        Uri.fromFile(output)
                    ))
                    .put("token", output.getName()));
            } catch (Exception e) {
                // Any failure removes a partially written copy before rejecting.
                if (output != null) {
                    //noinspection ResultOfMethodCallIgnored
                    output.delete();
                }
                call.reject("Не удалось подготовить фото: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void releaseFile(PluginCall call) {
        String token = call.getString("token", "");
        // Only strings shaped like a UUID name are used, so the token cannot point outside the
        // cache folder; other values are ignored and the call still resolves.
        if (token.matches("[a-f0-9-]{36}")) {
            //noinspection ResultOfMethodCallIgnored
            new File(new File(getContext().getCacheDir(), "attachment-gallery"), token).delete();
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker: a running job is interrupted and queued jobs are discarded without
        // running.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}

/*
 * Downloads 1 to 10 photos from a fixed set of HTTPS hosts into the cache and builds a share
 * chooser for them through FileProvider. prepare validates the list and token, deletes day-old
 * leftovers, then streams each file under a combined 100 MB cap and a five-minute deadline. It
 * calls the caller's guard before each file, after each read chunk and after each file, so the
 * caller can abort at any of these points. On any failure the files already written are deleted
 * and the error is rethrown; on success the caller owns the returned Prepared and must share or
 * discard its files.
 */
package ru.velsaria.connect;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

final class ProfilePhotoShare {
    /**
     * Callback that aborts preparation by throwing; prepare lets the exception propagate.
     */
    interface Check {
        void run() throws Exception;
    }

    static final class Prepared {
        final ArrayList<File> files = new ArrayList<>();

        /**
         * Deletes every file, ignoring the result of each delete.
         */
        void discard() {
            for (File file : files) file.delete();
        }

        /**
         * Needs at least one file, since the first URI is read unconditionally. The authority must
         * match the app's configured FileProvider, or getUriForFile throws.
         */
        Intent intent(Context context) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) {
                uris.add(FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".profile.share",
                        file));
            }
            Intent send = new Intent(uris.size() == 1
                    ? Intent.ACTION_SEND
                    : Intent.ACTION_SEND_MULTIPLE)
                    .setType("image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ACTION_SEND takes a single Uri extra, while ACTION_SEND_MULTIPLE takes a list.
            if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Read grants apply to URIs in the intent's ClipData, so every file is added there as
            // well.
            ClipData clip = ClipData.newRawUri("LIDBER", uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                clip.addItem(new ClipData.Item(uris.get(i)));
            }
            send.setClipData(clip);

            // The grant flag is repeated on the chooser so the permission passes through it to the
            // chosen app.
            return Intent.createChooser(send, "Поделиться фотографиями")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    static Prepared prepare(
            Context context,
            JSONArray files,
            String token,
            Check guard
    ) throws Exception {
        // Null, empty or more than 10 entries are rejected before any network work.
        if (files == null || files.length() < 1 || files.length() > 10) {
            throw new IOException("Выберите от 1 до 10 фотографий");
        }
        // The token goes into an Authorization header, so empty values, values over 4096
        // characters, and CR or LF characters, which would break the header line, are rejected.
        if (token == null
                || token.isEmpty()
                || token.length() > 4096
                || token.contains("\r")
                || token.contains("\n")) {
            throw new IOException("Войдите в приложение заново");
        }
        guard.run();
        File cacheDir = new File(context.getCacheDir(), "profile-share");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Не удалось подготовить фотографии");
        }
        File[] old = cacheDir.listFiles();
        if (old != null) {
            for (File file : old) {
                // Removes only regular files with the LIDBER- prefix whose canonical parent is the
                // share directory and which are older than 86,400,000 ms, that is 24 hours.
                if (file.isFile()
                        && file.getName().startsWith("LIDBER-")
                        && file.getCanonicalFile()
                                .getParentFile()
                                .equals(cacheDir.getCanonicalFile())
                        && file.lastModified()
                                < System.currentTimeMillis() - 86_400_000L) {
                    file.delete();
                }
            }
        }

        // 100 × 1024 × 1024 = 104,857,600 bytes across all files together.
        final long maxTotal = 100L * 1024L * 1024L;
        long total = 0;
        Prepared prepared = new Prepared();
        // One deadline of 300,000 ms covers the whole batch, not each file.
        long deadline = System.currentTimeMillis() + 5L * 60L * 1000L;
        try {
            for (int i = 0; i < files.length(); i++) {
                guard.run();
                URL url = new URL(files.getJSONObject(i).getString("url"));
                boolean trusted = "https".equals(url.getProtocol())
                        && Arrays.asList(
                                "chat.example",
                                "mirror.example",
                                "messenger.example").contains(url.getHost())
                        && (url.getPort() == -1 || url.getPort() == 443);
                Uri parsed = Uri.parse(url.toString());
                List<String> ids = parsed.getQueryParameters("id");
                List<String> legacy = parsed.getQueryParameters("attachment");
                // Exactly one id and no attachment, or the reverse; anything else gives "", which
                // fails the pattern. Example: "?id=a&id=b" yields "".
                String id = ids.size() == 1 && legacy.isEmpty()
                        ? ids.get(0)
                        : legacy.size() == 1 && ids.isEmpty()
                                ? legacy.get(0)
                                : "";
                if (!trusted
                        || url.getUserInfo() != null
                        || url.getRef() != null
                        || !"/api/files".equals(url.getPath())
                        || !id.matches("[A-Za-z0-9_-]{1,200}")) {
                    throw new IOException("Недопустимый адрес фотографии");
                }

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A redirect is not followed, so the request stays on the checked host; any 3xx
                // then fails the 200 check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // Asking for identity encoding keeps the bytes read comparable with
                // Content-Length.
                connection.setRequestProperty("Accept-Encoding", "identity");
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("Фотография больше недоступна");
                    }
                    String rawType = connection.getContentType();
                    // Example: "image/JPEG; charset=x" becomes "image/jpeg".
                    String type = rawType == null
                            ? ""
                            : rawType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (!type.matches("image/(jpeg|png|webp|gif|heic|heif)")) {
                        throw new IOException("Сервер вернул не фотографию");
                    }
                    // -1 when unknown, which never exceeds the remaining budget. Example: 90 MB
                    // already read and 20 MB declared leaves 10 MB, so the file is rejected.
                    long declared = connection.getContentLengthLong();
                    if (declared > maxTotal - total) {
                        throw new IOException("Общий размер фотографий превышает 100 МБ");
                    }
                    // "image/jpeg" gives ".jpg", and other types keep their subtype, such as
                    // ".heic". The prefix matches the cleanup filter.
                    File output = File.createTempFile(
                            "LIDBER-",
                            "." + type.substring("image/".length()).replace("jpeg", "jpg"),
                            cacheDir);
                    // Added before writing so that discard also removes a partially written file.
                    prepared.files.add(output);
                    long fileBytes = 0;
                    try (InputStream input = connection.getInputStream();
                            FileOutputStream stream = new FileOutputStream(output)) {
                        byte[] buffer = new byte[64 * 1024];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            guard.run();
                            fileBytes += count;
                            total += count;
                            // Checked before each write, so at most one chunk past the limit is
                            // read and none of it is written.
                            if (total > maxTotal || System.currentTimeMillis() > deadline) {
                                throw new IOException("Превышен размер или время подготовки фото");
                            }
                            stream.write(buffer, 0, count);
                        }
                    }
                    // Rejects an empty body, or a body whose length differs from a declared
                    // length.
                    if (fileBytes == 0 || declared >= 0 && fileBytes != declared) {
                        throw new IOException("Фото загрузилось не полностью");
                    }
                    guard.run();
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Exception error) {
            // Deletes this batch's files before rethrowing the same error to the caller.
            prepared.discard();
            throw error;
        }
        return prepared;
    }
}

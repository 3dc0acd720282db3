/*
 * Downloads an APK over HTTPS and accepts it only when its SHA-256 matches a given hash. It saves
 * the result under a name built from that hash. download validates its inputs and returns a cached
 * copy whose hash still matches. Otherwise it follows redirects by hand, streams the body into a
 * per-request .part file while hashing, then renames the file and deletes other update files.
 * cancel and requestCancel set a volatile flag and close the active connection or stream from
 * another thread. check, called between steps, turns that flag or the 30-minute deadline into an
 * IOException.
 */
package ru.velsaria.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.LongSupplier;

final class UpdateDownloadTask {
    /**
     * 150 MiB, which is 157,286,400 bytes. It bounds both a cached file and a download.
     */
    static final long MAX_BYTES = 150L * 1024L * 1024L;
    /**
     * 30 minutes, which is 1,800,000,000,000 ns, measured from the start of download.
     */
    static final long MAX_DURATION_NANOS = 30L * 60L * 1_000_000_000L;
    /**
     * The connection opener and clock are injected so tests can supply fakes. The no-argument
     * constructor uses URL.openConnection and System.nanoTime.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    interface Progress { void update(String state, long downloaded, long total); }
    private final Connections connections; private final LongSupplier nanoTime;
    private volatile boolean cancelled;
    private volatile HttpURLConnection activeConnection; private volatile InputStream activeInput;

    UpdateDownloadTask() { this(u -> (HttpURLConnection) u.openConnection(), System::nanoTime); }
    UpdateDownloadTask(Connections connections, LongSupplier nanoTime) { this.connections = connections; this.nanoTime = nanoTime; }

    /**
     * Accepts only https with no user info, fragment or query, on the default port or 443, with a
     * host from a fixed set compared case-insensitively. The path must look like
     * /downloads/…/name.apk without "..", so /downloads/app-1.2.apk passes and /downloads/../x.apk
     * fails.
     */
    static URL validateUrl(String value) throws IOException {
        URL url = new URL(value); String host = url.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getRef() != null || url.getQuery() != null || url.getPort() != -1 && url.getPort() != 443 || (!host.equals("app.vendor.example") && !host.equals("mirror.vendor.example") && !host.equals("backup.vendor.example")) || !url.getPath().matches("/downloads/[A-Za-z0-9._/-]+\\.apk") || url.getPath().contains("..")) throw new IOException("Недопустимый адрес обновления");
        return url;
    }

    void cancel() { cancelled = true; closeTransport(); }
    /**
     * Closes the transport on a new thread so the caller does not block on disconnect. cancel
     * closes it on the calling thread.
     */
    void requestCancel() { cancelled = true; new Thread(this::closeTransport, "lidber-update-cancel").start(); }
    private void closeTransport() {
        HttpURLConnection connection = activeConnection; if (connection != null) connection.disconnect();
        InputStream input = activeInput; if (input != null) try { input.close(); } catch (IOException ignored) {}
    }
    boolean isCancelled() { return cancelled; }
    private void check(long started) throws IOException {
        if (cancelled) throw new IOException("Загрузка отменена");
        if (nanoTime.getAsLong() - started > MAX_DURATION_NANOS) throw new IOException("Превышено время загрузки");
    }
    /**
     * Formats each byte as two lowercase hex digits, so a 32-byte digest becomes 64 characters,
     * comparable with the lowercased expected hash.
     */
    private static String hex(byte[] value) { StringBuilder result = new StringBuilder(64); for (byte b : value) result.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return result.toString(); }
    /**
     * Rejects a missing, empty or oversized file before hashing. activeInput is published so a
     * cancel can close the stream mid-read.
     */
    private boolean matches(File file, String expected, Progress progress, long started) throws Exception {
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) return false;
        progress.update("verifying", file.length(), file.length()); check(started); MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { activeInput = input; byte[] buffer = new byte[1 << 18]; int read; while ((read = input.read(buffer)) != -1) { check(started); digest.update(buffer, 0, read); } }
        finally { activeInput = null; }
        check(started); return expected.equals(hex(digest.digest()));
    }
    File download(String address, String expected, String requestId, File directory, Progress progress) throws Exception {
        // The hash may be in either case. It is lowercased below, so the file name and the
        // comparison both use lowercase.
        URL url = validateUrl(address); if (expected == null || !expected.matches("(?i)[a-f0-9]{64}")) throw new IOException("Нужна контрольная сумма обновления");
        if (requestId == null || !requestId.matches("[A-Za-z0-9-]{8,80}")) throw new IOException("Недопустимый идентификатор загрузки");
        expected = expected.toLowerCase(Locale.ROOT);
        long started = nanoTime.getAsLong();
        // The finished name depends only on the hash, while the partial name depends on the
        // request id. Concurrent requests therefore write separate .part files.
        File finished = new File(directory, "lidber-update-" + expected + ".apk"); File partial = new File(directory, "lidber-update-" + requestId + ".part");
        // A cached file that matches is returned without any network access. One that does not
        // match is deleted and an error is thrown, so the next call downloads afresh.
        if (finished.exists()) {
            if (matches(finished, expected, progress, started)) return finished;
            if (!finished.delete()) throw new IOException("Не удалось очистить поврежденное обновление");
            throw new IOException("Сохраненное обновление повреждено. Повторите загрузку.");
        }
        HttpURLConnection connection = null; int redirects = 0;
        try {
            // Follow up to three redirects manually so every hop is validated.
            do {
                // Asking for identity encoding keeps the received bytes identical to the file. The
                // hash and Content-Length then both describe the APK itself.
                check(started); connection = connections.open(url); activeConnection = connection; connection.setConnectTimeout(8000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "identity");
                // Each Location is resolved against the current URL and validated again. Three
                // redirects are allowed, and a fourth throws. The old connection is disconnected
                // before the loop repeats.
                int status = connection.getResponseCode(); check(started); if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) { if (redirects >= 3) throw new IOException("Слишком много перенаправлений"); String location = connection.getHeaderField("Location"); if (location == null) throw new IOException("Нет адреса перенаправления"); url = validateUrl(new URL(url, location).toString()); connection.disconnect(); activeConnection = null; redirects++; continue; }
                if (status != 200) throw new IOException("Сервер не отдал обновление (HTTP " + status + ")"); break;
            } while (true);
            // A length of -1 means the server did not declare one and is allowed. A length of 0 is
            // rejected.
            long length = connection.getContentLengthLong(); if (length == 0 || length > MAX_BYTES) throw new IOException("Недопустимый размер обновления");
            // interval is 100 ms in nanoseconds and throttles progress callbacks. The final chunk
            // always reports, because total then equals length.
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0, lastUpdate = 0, interval = 100_000_000L;
            progress.update("downloading", 0, length); check(started);
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                activeInput = input; byte[] buffer = new byte[1 << 18]; int read;
                // The byte count is checked before writing. More bytes than declared, or more than
                // MAX_BYTES, abort the download before the excess reaches disk.
                while ((read = input.read(buffer)) != -1) { check(started); total += read; if (total > MAX_BYTES || length > 0 && total > length) throw new IOException("Файл слишком большой"); output.write(buffer, 0, read); digest.update(buffer, 0, read); long now = nanoTime.getAsLong(); if (now - lastUpdate >= interval || total == length) { lastUpdate = now; progress.update("downloading", total, length); } }
                // Flushes the file to storage before it is renamed into place.
                output.getFD().sync();
            }
            activeInput = null;
            // An empty body fails. When a length was declared, the byte count must equal it
            // exactly.
            check(started); if (total == 0 || length > 0 && total != length) throw new IOException("Обновление загружено не полностью"); progress.update("verifying", total, total);
            if (!expected.equals(hex(digest.digest()))) throw new IOException("Контрольная сумма обновления не совпала"); check(started); if (!partial.renameTo(finished)) throw new IOException("Не удалось сохранить обновление");
            // Deletes every other hash-named APK and any orbit-connect-update.apk file, keeping
            // only the new file. Failed deletions are ignored.
            File[] files = directory.listFiles();
            if (files != null) for (File item : files) {
                boolean current = item.equals(finished);
                if (!current && (item.getName().matches("lidber-update-[a-f0-9]{64}\\.apk") || item.getName().equals("orbit-connect-update.apk"))) item.delete();
            }
            return finished;
        } finally {
            // Runs on success too. After a successful rename the .part file no longer exists, so
            // only a failed or cancelled download leaves one to delete.
            activeInput = null; activeConnection = null; if (connection != null) connection.disconnect(); if (partial.exists()) partial.delete();
        }
    }
}

/*
 * Checks the update downloader: which URLs it accepts, that cancel and a 30-minute limit stop a
 * transfer and leave no file, and how redirects are capped and checked. The download helper feeds
 * the task a fake connection factory and a fake clock. The factory records each host it opens and
 * serves a body of 10-byte chunks that never ends. The fields carry counts and time between the
 * fakes and the assertions.
 */
package ru.velsaria.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateDownloadTaskTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> opened = new ArrayList<>();
    /**
     * The fake clock in nanoseconds, read through the task's time source.
     */
    private long now;
    private int reads;
    private UpdateDownloadTask task;

    @Test
    public void validateUrlTakesOnlyApksUnderDownloadsOnTheThreeHostsOverHttps() throws Exception {
        // Hosts match regardless of case, and the explicit default port 443 is allowed.
        for (String host : new String[] {"app", "MIRROR", "backup"}) {
            UpdateDownloadTask.validateUrl("https://" + host + ".vendor.example:443/downloads/v1/app-1.2.apk");
        }
        // Each is refused: plain http, another port, the bare parent domain, user info, a query, a
        // fragment, a non-apk file, another path and a dot segment.
        for (String refused : new String[] {
                "http://app.vendor.example/downloads/a.apk", "https://app.vendor.example:8443/downloads/a.apk",
                "https://vendor.example/downloads/a.apk", "https://u@app.vendor.example/downloads/a.apk",
                "https://app.vendor.example/downloads/a.apk?v=1", "https://app.vendor.example/downloads/a.apk#x",
                "https://app.vendor.example/downloads/a.zip", "https://app.vendor.example/other/a.apk",
                "https://app.vendor.example/downloads/../a.apk"}) {
            try {
                UpdateDownloadTask.validateUrl(refused);
                throw new AssertionError(refused);
            } catch (IOException expected) {
                assertEquals("Недопустимый адрес обновления", expected.getMessage());
            }
        }
    }

    @Test
    public void cancelAndTheTimeLimitStopATransferAndLeaveNoPartialFile() throws Exception {
        // The cancel made during the third read stops the transfer before a fourth.
        assertEquals("Загрузка отменена", download(200, null, () -> { if (reads == 3) task.requestCancel(); }));
        assertEquals(3, reads);
        reads = 0;
        // Each chunk takes a minute: 30 minutes pass, the 31st does not.
        assertEquals("Превышено время загрузки", download(200, null, () -> now += 60_000_000_000L));
        assertEquals(31, reads);
    }

    @Test
    public void refusesAFourthRedirectAndOneOffTheThreeHosts() throws Exception {
        // Every response redirects to backup: the first request and three followed redirects are
        // opened, and the fourth redirect is refused.
        assertEquals("Слишком много перенаправлений", download(302, "https://backup.vendor.example/downloads/b.apk", () -> {}));
        assertEquals(List.of("mirror.vendor.example", "backup.vendor.example", "backup.vendor.example", "backup.vendor.example"), opened);
        opened.clear();
        // A redirect off the allowed hosts fails validation before it is opened, so only the first
        // host is recorded.
        assertEquals("Недопустимый адрес обновления", download(302, "https://vendor.example.org/downloads/b.apk", () -> {}));
        assertEquals(List.of("mirror.vendor.example"), opened);
    }

    /** Every request answers status with Location, and a body that never ends; returns the failure. */
    private String download(int status, String location, Runnable beforeChunk) throws Exception {
        task = new UpdateDownloadTask(url -> {
            opened.add(url.getHost());
            return new HttpURLConnection(url) {
                @Override public int getResponseCode() { return status; }
                @Override public String getHeaderField(String name) { return "Location".equals(name) ? location : null; }
                @Override public long getContentLengthLong() { return -1; }
                @Override public InputStream getInputStream() {
                    return new InputStream() {
                        @Override public int read() { return 0; }
                        // Each bulk read runs the hook, then reports 10 bytes without writing into
                        // b.
                        @Override public int read(byte[] b, int off, int len) { reads++; beforeChunk.run(); return 10; }
                    };
                }
                @Override public void connect() {}
                @Override public void disconnect() {}
                @Override public boolean usingProxy() { return false; }
            };
        }, () -> now);
        try {
            // The expected hash is 64 zeros; the body never ends, so the call can only end by
            // throwing.
            task.download("https://mirror.vendor.example/downloads/a.apk", "0".repeat(64), "request-1", folder.getRoot(), (s, d, t) -> {});
            throw new AssertionError("downloaded");
        } catch (IOException e) {
            // Every failure must leave the target folder empty.
            assertArrayEquals(new String[0], folder.getRoot().list());
            return e.getMessage();
        }
    }
}

package ru.velsaria.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuiltinEmojiAssetsTest {
    private static final String ORIGIN = "https://app.example";
    private static final String IMAGE = "/stickers/emotes/lidber-classic-v1/emote-007.png";

    @Test
    public void requestPathTakesOnlySameOriginReadsOfExactPaths() {
        assertEquals(IMAGE, BuiltinEmojiAssets.requestPath(ORIGIN + IMAGE, ORIGIN, "GET"));
        assertEquals(IMAGE, BuiltinEmojiAssets.requestPath("https://APP.example:443" + IMAGE + "?loadRetry=2", ORIGIN, "HEAD"));
        assertEquals("/fonts/LidberEmojiMetrics.ttf",
                BuiltinEmojiAssets.requestPath(ORIGIN + "/fonts/LidberEmojiMetrics.ttf", ORIGIN, "GET"));
        for (String refused : new String[] {
                "https://other.example" + IMAGE, "http://app.example" + IMAGE, "https://app.example:8443" + IMAGE,
                "https://user@app.example" + IMAGE, ORIGIN + IMAGE + "#top",
                ORIGIN + "/stickers/emotes/lidber-classic-v1/../lidber-classic-v1/emote-007.png",
                ORIGIN + "/stickers/emotes/lidber-classic-v1/./emote-007.png",
                ORIGIN + "/stickers/emotes/lidber-classic-v1/emote%2d007.png",
                ORIGIN + "/stickers/emotes/lidber-classic-v1/Emote-007.png", ORIGIN + "/fonts/Other.ttf",
                ORIGIN + IMAGE + "?loadRetry=1&", ORIGIN + IMAGE + "?v=1", ORIGIN + "\\stickers" + IMAGE}) {
            assertNull(refused, BuiltinEmojiAssets.requestPath(refused, ORIGIN, "GET"));
        }
        assertNull(BuiltinEmojiAssets.requestPath(ORIGIN + IMAGE, ORIGIN, "POST"));
    }

    @Test
    public void thePageGetsTheVerifiedSetFromTheAssets() throws Exception {
        App app = new App();
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        WebResourceResponse image = client.shouldInterceptRequest(app.web, request(ORIGIN + IMAGE, "GET"));
        assertEquals(200, image.getStatusCode());
        assertEquals("image/png", image.getMimeType());
        byte[] bytes = read(image.getData());
        assertArrayEquals(read(app.activity.getAssets().open("builtin-emoji" + IMAGE)), bytes);
        assertNotNull(image.getResponseHeaders().get("X-Lidber-Builtin-Emoji"));
        WebResourceResponse head = client.shouldInterceptRequest(app.web, request(ORIGIN + IMAGE, "HEAD"));
        assertEquals(0, read(head.getData()).length);
        assertEquals(String.valueOf(bytes.length), head.getResponseHeaders().get("Content-Length"));
        assertEquals("font/ttf", client.shouldInterceptRequest(app.web,
                request(ORIGIN + "/fonts/LidberComposerMetrics-v3.ttf", "GET")).getMimeType());
        assertNull(client.shouldInterceptRequest(app.web,
                request(ORIGIN + "/stickers/emotes/lidber-classic-v1/emote-999.png", "GET")));
        assertNull(client.shouldInterceptRequest(app.web, request("https://other.example" + IMAGE, "GET")));
        assertNull(client.shouldInterceptRequest(app.web, request(ORIGIN + IMAGE, "POST")));
    }

    private static byte[] read(InputStream input) throws Exception {
        try (input) {
            return input.readAllBytes();
        }
    }

    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

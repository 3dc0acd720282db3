/*
 * Serves built-in emoji images and two font files to the WebView from app assets, but only for
 * requests that pass strict same-origin URL checks and match entries of a manifest. The manifest
 * is read and fully validated once, on first use; any failure disables interception for the
 * object's lifetime. Each served file is read from assets and checked against the manifest's byte
 * count and SHA-256 before use, and verified bytes are kept in an access-ordered cache of at most
 * 8 MiB. Returning null from intercept lets the WebView handle the request normally.
 */
package ru.velsaria.connect;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Встроенный набор перехватывает только точные пути из manifest. */
public final class BuiltinEmojiAssets {
  private static final String DIRECTORY = "builtin-emoji/";
  private static final Pattern IMAGE = Pattern.compile(
    "^/stickers/emotes/lidber-classic-v[0-9]+/[a-z0-9-]+\\.png$");
  /**
   * 8 MiB (8 × 1024 × 1024) is the total size of verified bytes kept in memory.
   */
  private static final int MAX_MEMORY = 8388608;
  private final Context context;
  private final String origin;
  private final Map<String, JSONObject> entries = new HashMap<>();
  /**
   * Access order is enabled, so iteration starts at the least recently used entry, which eviction
   * removes first.
   */
  private final LinkedHashMap<String, byte[]> verified =
    new LinkedHashMap<>(16, 0.75f, true);
  /**
   * Loaded is set on the first load attempt; version stays null unless validation succeeded.
   */
  private boolean loaded;
  private String version;
  private int memory;

  public BuiltinEmojiAssets(Context context, String origin) {
    this.context = context.getApplicationContext();
    this.origin = origin;
  }

  static boolean font(String path) {
    return "/fonts/LidberEmojiMetrics.ttf".equals(path)
      || "/fonts/LidberComposerMetrics-v3.ttf".equals(path);
  }

  /**
   * Returns the raw path only for GET or HEAD requests to exactly the origin's scheme, host and
   * effective port, with no user info, fragment, dot segments, backslashes, line breaks or percent
   * escapes; otherwise null.
   */
  static String requestPath(String rawUrl, String rawOrigin, String method) {
    try {
      if (!("GET".equals(method) || "HEAD".equals(method))
        || rawUrl == null || rawUrl.indexOf('\\') >= 0
        || rawUrl.indexOf('\r') >= 0 || rawUrl.indexOf('\n') >= 0
        || Pattern.compile("(?:^|/)\\.\\.?(?:/|$)").matcher(rawUrl).find()) {
        return null;
      }
      URI url = new URI(rawUrl);
      URI base = new URI(rawOrigin);
      int port = url.getPort() == -1
        ? "https".equals(url.getScheme()) ? 443 : 80 : url.getPort();
      int basePort = base.getPort() == -1
        ? "https".equals(base.getScheme()) ? 443 : 80 : base.getPort();
      if (!base.getScheme().equals(url.getScheme())
        || !base.getHost().equalsIgnoreCase(url.getHost())
        || port != basePort || url.getRawUserInfo() != null
        || url.getRawFragment() != null) return null;
      String path = url.getRawPath();
      if (path == null || path.indexOf('%') >= 0
        || !(IMAGE.matcher(path).matches() || font(path))) return null;
      // В запросе допускается только параметр loadRetry.
      String query = url.getRawQuery();
      if (query != null) {
        // The -1 limit keeps empty pieces, so "loadRetry=1&" or an empty query fails the check.
        for (String item : query.split("&", -1)) {
          if (!item.matches("loadRetry=[0-9]{1,16}")) return null;
        }
      }
      return path;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads an asset fully, failing once it would pass 32 MiB, the same upper bound the manifest
   * allows for entries.
   */
  private byte[] read(String file) throws Exception {
    try (InputStream input = context.getAssets().open(DIRECTORY + file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16384];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // Ограничение защищает WebView от аномально большого локального ввода.
        if (output.size() + count > 33_554_432) {
          throw new IllegalStateException("Built-in resource too large");
        }
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  private static String sha(byte[] data) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte part : MessageDigest.getInstance("SHA-256").digest(data)) {
      out.append(String.format(Locale.ROOT, "%02x", part & 0xff));
    }
    return out.toString();
  }

  /**
   * After the first call, later calls only report the stored outcome and never re-read the
   * manifest.
   */
  private synchronized boolean load() {
    if (loaded) return version != null;
    loaded = true;
    try {
      JSONObject root = new JSONObject(new String(read("manifest.json"),
        StandardCharsets.UTF_8));
      JSONArray array = root.getJSONArray("entries");
      // The manifest must declare 933 emoji among 935 entries, leaving room for exactly the two
      // fonts.
      if (root.getInt("schema") != 1 || !"classic".equals(root.getString("id"))
        || root.getInt("count") != 933 || array.length() != 935
        || !root.getString("version").matches("classic-[a-f0-9]{64}")) return false;
      Map<String, JSONObject> next = new HashMap<>();
      StringBuilder identity = new StringBuilder();
      int images = 0;
      for (int i = 0; i < array.length(); i += 1) {
        JSONObject item = array.getJSONObject(i);
        String url = item.getString("url");
        // Each entry's URL must be an allowed path, its file name the URL without the leading
        // slash, unique, with a 64-hex hash, a size of 1 byte to 32 MiB and a MIME type matching
        // its kind.
        if ((!IMAGE.matcher(url).matches() && !font(url))
          || !item.getString("file").equals(url.substring(1))
          || next.containsKey(url)
          || !item.getString("sha256").matches("[a-f0-9]{64}")
          || item.getInt("bytes") < 1 || item.getInt("bytes") > 33_554_432
          || !item.getString("mime").equals(
            font(url) ? "font/ttf" : "image/png")) return false;
        next.put(url, item);
        if (IMAGE.matcher(url).matches()) images += 1;
        if (i > 0) identity.append('\n');
        identity.append(url).append('\t').append(item.getString("file")).append('\t')
          .append(item.getString("mime")).append('\t').append(item.getInt("bytes"))
          .append('\t').append(item.getString("sha256"));
      }
      // Version must equal "classic-" plus the SHA-256 of all entries, one tab-separated line
      // each, so entries cannot change without the version changing.
      if (images != 933 || !next.containsKey("/fonts/LidberEmojiMetrics.ttf")
        || !next.containsKey("/fonts/LidberComposerMetrics-v3.ttf")
        || !root.getString("version").equals(
          "classic-" + sha(identity.toString().getBytes(StandardCharsets.UTF_8))))
        return false;
      // Entries are published only after the whole manifest passed, so a failure never leaves a
      // partly filled map.
      entries.putAll(next);
      version = root.getString("version");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Возвращает null для чужого, неизвестного или непроверенного ресурса. */
  public synchronized WebResourceResponse intercept(WebResourceRequest request) {
    String path = requestPath(request.getUrl().toString(), origin,
      request.getMethod());
    // Main-frame navigations are never intercepted.
    if (path == null || request.isForMainFrame() || !load()) return null;
    JSONObject item = entries.get(path);
    if (item == null) return null;
    try {
      // On a miss, the file is read and re-verified before being cached or served.
      byte[] data = verified.get(path);
      if (data == null) {
        // Ресурс читается из assets и проверяется по размеру и SHA-256.
        data = read(item.getString("file"));
        if (data.length != item.getInt("bytes")
          || !sha(data).equals(item.getString("sha256"))) return null;
        // Files larger than the budget are still served but never cached, so they are re-read and
        // re-hashed on every request.
        if (data.length <= MAX_MEMORY) {
          // Least recently used entries are evicted until the new file fits within 8 MiB.
          while (memory + data.length > MAX_MEMORY) {
            String oldest = verified.keySet().iterator().next();
            memory -= verified.remove(oldest).length;
          }
          verified.put(path, data);
          memory += data.length;
        }
      }
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("Content-Length", String.valueOf(data.length));
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("Cache-Control", "no-store");
      headers.put("X-Lidber-Builtin-Emoji", version);
      // HEAD gets an empty body while Content-Length still gives the full file size.
      InputStream body = new ByteArrayInputStream("HEAD".equals(request.getMethod())
        ? new byte[0] : data);
      return new WebResourceResponse(item.getString("mime"), null, 200, "OK", headers,
        body);
    } catch (Exception e) {
      // При ошибке встроенный путь закрывается, подменённые байты не выдаются.
      return null;
    }
  }
}

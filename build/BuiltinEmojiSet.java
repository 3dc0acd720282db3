import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the built-in emoji set that BuiltinEmojiAssets serves: 933 placeholder images (one solid
 * circle each, every one in its own colour), the two fonts as copies of DejaVu Sans, and
 * manifest.json with the sizes, hashes and version that its load() checks.
 */
public class BuiltinEmojiSet {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]);
        List<String[]> entries = new ArrayList<>();
        for (int i = 0; i < 933; i += 1) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(30 + i % 10 * 22, 30 + i / 10 % 10 * 22, 30 + i / 100 * 22));
            graphics.fillOval(2, 2, 28, 28);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            entries.add(write(root, String.format("/stickers/emotes/lidber-classic-v1/emote-%03d.png", i + 1),
                "image/png", png.toByteArray()));
        }
        byte[] font = Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        entries.add(write(root, "/fonts/LidberEmojiMetrics.ttf", "font/ttf", font));
        entries.add(write(root, "/fonts/LidberComposerMetrics-v3.ttf", "font/ttf", font));
        StringBuilder identity = new StringBuilder();
        StringBuilder json = new StringBuilder();
        for (String[] entry : entries) {
            identity.append(identity.length() > 0 ? "\n" : "").append(String.join("\t", entry));
            json.append(json.length() > 0 ? ",\n" : "").append(String.format(
                "{\"url\":\"%s\",\"file\":\"%s\",\"mime\":\"%s\",\"bytes\":%s,\"sha256\":\"%s\"}",
                (Object[]) entry));
        }
        Files.writeString(root.resolve("manifest.json"), "{\"schema\":1,\"id\":\"classic\",\"count\":933,"
            + "\"version\":\"classic-" + sha(identity.toString().getBytes(StandardCharsets.UTF_8))
            + "\",\"entries\":[\n" + json + "]}\n");
    }

    private static String[] write(Path root, String url, String mime, byte[] data) throws Exception {
        Path file = root.resolve(url.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return new String[] {url, url.substring(1), mime, String.valueOf(data.length), sha(data)};
    }

    private static String sha(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256").digest(data)) {
            out.append(String.format("%02x", part & 0xff));
        }
        return out.toString();
    }
}

package ru.velsaria.connect;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.velsaria.connect.standin.Servers;

/** The README's start command: starts the app as Android does, with the stand-ins, and says what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path data = Files.createTempDirectory("standin");
        Servers servers = App.servers(data.resolve("files"), data.resolve("downloads"));
        try {
            App app = new App();
            // The bridge's plugins field is not public, so reflection reads its keys.
            Field plugins = app.activity.getBridge().getClass().getDeclaredField("plugins");
            plugins.setAccessible(true);
            System.out.println("launched through: " + app.alias.getClassName());
            System.out.println("loaded: " + shadowOf(app.web).getLastLoadedUrl());
            System.out.println("plugins: " + ((Map<?, ?>) plugins.get(app.activity.getBridge())).keySet());
            System.out.println("stand-in servers and files: " + data);
        } finally {
            servers.stop();
        }
    }
}

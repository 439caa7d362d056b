package ru.ixnelix.mobia;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import dataserver.DataServer;
import ru.ixnelix.mobia.Core.Connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a device runs it: /data/data/ru.ixnelix.mobia leads to the app's data folder, and
 * Connection's helpers start anew for each run.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected DataServer server;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Path link = Paths.get("/data/data", app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, app.getDataDir().toPath());
        for (Field field : Connection.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected DataServer startServer() throws Exception {
        server = DataServer.start(Integer.parseInt(app.getString(R.string.server_port)),
                Paths.get("stubs/server/dataserver/data.txt"), Paths.get("src/main/assets/mobia.db"));
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

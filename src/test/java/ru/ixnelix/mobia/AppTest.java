/*
 * Base for Robolectric tests. Before each test it fetches the application, points the /data/data
 * path at the sandbox data folder and clears the static fields of Connection; after each test it
 * stops the server if one was started. Subclasses call startServer for a live server, locationAt
 * or noLocationSource to shape the location providers, and waitUntil to let background work
 * finish.
 */
package ru.ixnelix.mobia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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
        // The parent is created when missing, and an old link from an earlier test is removed,
        // since createSymbolicLink fails on an existing path.
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, app.getDataDir().toPath());
        // Every static field is set to null through reflection, so nothing kept from an earlier
        // test carries over.
        for (Field field : Connection.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    @After
    public void stopServer() {
        // server stays null in tests that never called startServer.
        if (server != null) server.stop();
    }

    protected DataServer startServer() throws Exception {
        // The port comes from the app's server_port string resource; the data file and database
        // paths are relative to the working directory.
        server = DataServer.start(Integer.parseInt(app.getString(R.string.server_port)),
                Paths.get("stubs/server/dataserver/data.txt"), Paths.get("src/main/assets/mobia.db"));
        return server;
    }

    /** The device's location source, with the location permissions granted and this last fix. */
    protected void locationAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A device with neither the GPS nor the network location provider on. */
    protected void noLocationSource() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main thread, and the 20 ms sleep gives the app's
            // worker threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After a timeout the condition is checked once more, and the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}

/*
 * Runs RegisterDeviceActivity against the test server that startServer provides, with a fixed
 * device id that the server stores under its MD5 hash. A first open files a registration request
 * and shows the code the server returns, and a later open shows that code again. Once the server
 * marks the device as registered, opening the screen downloads the server's database and closes
 * it.
 */
package ru.ixnelix.mobia;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import dataserver.DataServer;
import ru.ixnelix.mobia.UIData.InitDataBase;
import ru.ixnelix.mobia.UIData.JobsFunctions;
import ru.ixnelix.mobia.util.CoreActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterDeviceTest extends AppTest {

    private static final String DEVICE_ID = "356938035643809";
    /**
     * The server keys its device map by this hash, not by the raw id.
     */
    private final String piHash = DataServer.md5(DEVICE_ID);

    @Before
    public void device() throws Exception {
        // The permission and the fake telephony id let the activity read a device id to register.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        new InitDataBase(app).initDataBase();
        startServer();
    }

    private RegisterDeviceActivity open() {
        return Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
    }

    @Test
    public void aNewDeviceJoinsTheWaitingListAndShowsTheServersAnswer() {
        RegisterDeviceActivity activity = open();

        DataServer.Device device = server.devices.get(piHash);
        assertEquals(DEVICE_ID, device.deviceId);
        // The shown text embeds the code the server assigned to this device.
        assertEquals("Заявка на регистрацию принята. Код пользователя: " + device.code, activity.tvAnswer.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWaitingDeviceShowsItsCode() {
        open();

        // The first open leaves the device waiting, so the second shows only its code.
        assertEquals(server.devices.get(piHash).code, open().tvAnswer.getText().toString());
    }

    @Test
    public void aDownloadTheServerRefusesIsAFailure() {
        // The device is not registered yet, so the server refuses the download and the call
        // returns false.
        assertFalse(new CoreActivity(open()).download_databaseAsync());
    }

    @Test
    public void aRegisteredDeviceGetsTheServersDatabase() throws Exception {
        open();
        // Marking the device registered under a user makes the next open fetch the database.
        server.registerDevice(piHash, "user5");

        RegisterDeviceActivity activity = open();

        assertTrue(activity.isFinishing());
        assertEquals("Данные обновлены.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new JobsFunctions(app).getJobs().size());
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        // The list adapter fills asynchronously, so the test polls until it holds the three
        // downloaded jobs.
        waitUntil(() -> list.getAdapter().getCount() == 3);
    }
}

/*
 * Exercises PhotoActivity, where a job's meter reading, ready flag and photo are entered and
 * written to T_JOBS, against a database rebuilt before each test with job 501 and a bare job 600.
 * The photo travels through the static Global.ph, which is cleared before each test and set either
 * directly or by the camera path, which receives a file the test writes itself. Saving takes its
 * coordinates from the GPS_POINT extra when one is given and otherwise from the location fix, and
 * refuses to save when neither exists. Setting the ready status also requires a reading, a photo
 * and a job row the status can be set on.
 */
package ru.ixnelix.mobia;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.UIData.InitDataBase;
import ru.ixnelix.mobia.util.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoActivityTest extends AppTest {

    @Before
    public void jobs() throws Exception {
        // FileProvider keeps the roots of the first run's storage folder; each run has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so reflection has to lift the access check before
        // it can be read and cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Each test starts from freshly initialised tables, so columns written by one test cannot
        // reach another.
        new InitDataBase(app).initDataBase();
        MainActivityTest.insertJob(app, 501, "2026-12-01 09:00:00.000", "ул. Садовая, д. 5", "12", null, null, null, null);
        // Job 600 has only an ID and an empty ROOM, and every other column is NULL; this is the
        // row on which setting the ready status fails.
        new Connection().get_db(app).getWritableDatabase().execSQL("INSERT INTO T_JOBS (ID, ROOM) VALUES (600, '')");
        // Global.ph is static, so a photo from an earlier test would otherwise satisfy the photo
        // requirement here.
        Global.ph = null;
    }

    /**
     * Compresses a blank size-by-size bitmap to JPEG at quality 90; 8 pixels is enough for
     * Global.ph, and 2000 gives the camera test a full-sized file.
     */
    private static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * METERING is passed as an explicit null; a null gpsPoint makes saving fall back to the
     * location fix.
     */
    private PhotoActivity open(String id, String gpsPoint, boolean isEdit) {
        Intent intent = new Intent(app, PhotoActivity.class).putExtra("ID", id).putExtra("ISEDIT", isEdit)
                .putExtra("METERING", (String) null).putExtra("GPS_POINT", gpsPoint);
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    private void save(PhotoActivity activity, String reading, boolean ready) {
        ((EditText) activity.findViewById(R.id.editText)).setText(reading);
        ((CheckBox) activity.findViewById(R.id.checkBoxReady)).setChecked(ready);
        // Both inputs are set before the click, because saving reads them at that moment.
        activity.findViewById(R.id.btnSave).performClick();
    }

    /**
     * The column name goes straight into the SQL, so callers pass only known T_JOBS columns; a
     * NULL value comes back as null.
     */
    private String column(long id, String column) {
        try (Cursor c = new Connection().get_db(app).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM T_JOBS WHERE ID = " + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * The menu has to be built through onCreateOptionsMenu first, otherwise item 102 does not
     * exist to be selected.
     */
    private static void tapCamera(PhotoActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(102));
    }

    @Test
    public void saveStoresTheReadingWithTheListsCoordinates() {
        PhotoActivity activity = open("501", "59.9, 30.3", true);
        save(activity, "4321", false);

        assertEquals("Данные сохранены.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("4321", column(501, "METERING"));
        assertEquals("59.9, 30.3", column(501, "GPS_POINT"));
        // Without the ready flag the status column stays NULL even though the reading was saved.
        assertNull(column(501, "FR_MC_R"));
    }

    @Test
    public void saveTakesTheTrackersFixWithoutListCoordinates() {
        locationAt(59.95, 30.31);
        // No GPS_POINT extra, so the 59.95, 30.31 fix is what gets stored.
        save(open("501", null, true), "4321", false);

        assertEquals("59.95, 30.31", column(501, "GPS_POINT"));
    }

    @Test
    public void saveWithoutListCoordinatesOrFixSavesNothing() {
        // A 0, 0 fix counts as no coordinates, so nothing is written and the screen stays open.
        locationAt(0, 0);
        PhotoActivity activity = open("501", null, true);
        save(activity, "4321", false);

        assertEquals("Координаты не получены. Данные не сохранены!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(column(501, "METERING"));
    }

    @Test
    public void readyMarksAJobWithReadingAndPhoto() {
        // The photo must be in Global.ph before the activity opens for the ready check to accept
        // it.
        Global.ph = jpeg(8);
        PhotoActivity activity = open("501", "59.9, 30.3", true);
        save(activity, "4321", true);

        assertEquals("Статус установлен.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNotNull(column(501, "FR_MC_R"));
    }

    @Test
    public void readyNeedsReadingAndPhotoAndTheRightState() {
        PhotoActivity activity = open("501", "59.9, 30.3", true);
        save(activity, "", true);
        // With neither a reading nor a photo, both reasons appear in one toast, separated by CRLF.
        assertEquals("Статус НЕ установлен.\r\nОтсутствуют данные счетчика\r\nОтсутствует фото счетчика",
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(column(501, "FR_MC_R"));

        Global.ph = jpeg(8);
        // Reading and photo are both present here, so the failure comes from job 600's row.
        PhotoActivity notReceived = open("600", "59.9, 30.3", true);
        save(notReceived, "4321", true);
        assertEquals("Ошибка установки статуса", ShadowToast.getTextOfLatestToast());
        assertFalse(notReceived.isFinishing());
        assertNull(column(600, "FR_MC_R"));
    }

    @Test
    public void aReadyJobOpensReadOnlyWithItsPhoto() {
        Global.ph = jpeg(8);
        // With ISEDIT false every input is disabled, the ready box is checked, the photo in
        // Global.ph is shown and the camera item is left out of the menu.
        PhotoActivity activity = open("501", "59.9, 30.3", false);

        assertFalse(activity.findViewById(R.id.editText).isEnabled());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxReady)).isChecked());
        assertFalse(activity.findViewById(R.id.checkBoxReady).isEnabled());
        assertFalse(activity.findViewById(R.id.btnSave).isEnabled());
        assertFalse(activity.findViewById(R.id.btnCancel).isEnabled());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(102));
    }

    @Test
    public void cancelClosesWithoutSaving() {
        PhotoActivity activity = open("501", "59.9, 30.3", true);
        ((EditText) activity.findViewById(R.id.editText)).setText("4321");
        // Cancel finishes the activity without writing the typed reading.
        activity.findViewById(R.id.btnCancel).performClick();

        assertTrue(activity.isFinishing());
        assertNull(column(501, "METERING"));
    }

    @Test
    public void cameraItemTakesAPhotoIntoGlobal() throws Exception {
        // Granting the permissions up front lets the camera item launch the capture instead of
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        locationAt(59.95, 30.31);
        // Registers a made-up activity that answers ACTION_IMAGE_CAPTURE in the default category,
        // so the activity's capture intent resolves.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        PhotoActivity activity = open("501", "59.9, 30.3", true);

        tapCamera(activity);

        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.ixnelix.mobia.provider", output.getAuthority());
        // The test writes the file the camera would have produced, at the imgMobia path named by
        // Global.fotoName, which the activity sets before starting the capture.
        File photo = new File(Environment.getExternalStorageDirectory(), "imgMobia/" + Global.fotoName);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(2000));
        }
        // The result comes back with null data, so the activity must read the photo from the file
        // it named.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        assertNotNull(Global.ph);
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable());
        save(activity, "4321", false);
        // After a capture the saved point is the 59.95, 30.31 fix rather than the "59.9, 30.3"
        // extra.
        assertEquals("59.95, 30.31", column(501, "GPS_POINT"));
    }

    @Test
    public void cameraWithoutPermissionAsksAndReportsARefusal() {
        PhotoActivity activity = open("501", "59.9, 30.3", true);

        tapCamera(activity);

        // Without granted permissions the camera item requests them, with CAMERA first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Answering request code 1 with three denials produces the refusal toast.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Разрешение не получено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraWithoutLocationSourceOffersTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // All permissions are granted, so the missing location source alone stops the capture: a
        // settings dialog appears and no camera activity is started.
        noLocationSource();
        PhotoActivity activity = open("501", "59.9, 30.3", true);

        tapCamera(activity);

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

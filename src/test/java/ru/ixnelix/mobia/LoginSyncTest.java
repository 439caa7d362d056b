/*
 * Runs login and sync through LoginActivity against the local DataServer, then checks the result
 * in the app database, on screen and in the server's recorded state. login types the credentials,
 * taps the enter button and waits for the next activity or a final dialog; jobs and user read
 * T_JOBS and T_USER back. Tests that never start the server cover the offline paths, and the sync
 * steps that must fail without it.
 */
package ru.ixnelix.mobia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.Core.ServerConnect;
import ru.ixnelix.mobia.Core.md5_hash;
import ru.ixnelix.mobia.UIData.InitDataBase;
import ru.ixnelix.mobia.UIData.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginSyncTest extends AppTest {

    @Before
    public void phone() {
        // The app reads the device identifier, so the phone-state permission is granted and a
        // fixed identifier is set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    /** Logs in on the login screen and waits for the sync to end in the list or in a dialog. */
    private LoginActivity login(String login, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnEnter).performClick();
        // ProgressDialog is an AlertDialog, so the progress shown during sync does not end the
        // wait; only a started activity or another dialog does.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return activity;
    }

    private List<String> jobs(String where) {
        SQLiteDatabase db = new Connection().get_db(app).getReadableDatabase();
        List<String> ids = new ArrayList<>();
        // where is pasted into the SQL as is; callers pass only fixed conditions.
        try (Cursor c = db.rawQuery("SELECT ID FROM T_JOBS WHERE " + where + " ORDER BY ID", null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    private String user() {
        try (Cursor c = new Connection().get_db(app).getReadableDatabase().rawQuery("SELECT LOGIN FROM T_USER", null)) {
            // Returns null when T_USER has no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void firstLoginFetchesTheUsersJobsAndOpensTheList() throws Exception {
        startServer();
        LoginActivity activity = login("user5", "111111");

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // All three jobs fetched for this login carry a TO_M_C state, and the table holds no other
        // jobs.
        assertEquals("[501, 502, 503]", jobs("TO_M_C is not null").toString());
        assertEquals("[501, 502, 503]", jobs("1").toString());
        assertEquals("user5", user());
        // server.received holds TRUE for key 1, job 501 from the fetched list is confirmed, and
        // job 701, which is not in that list, is not.
        assertEquals(Boolean.TRUE, server.received.get(1L));
        assertTrue(server.jobs.get(501L).confirmed);
        assertFalse(server.jobs.get(701L).confirmed);
    }

    @Test
    public void wrongPasswordShowsTheServersAnswerAndDoesNotSync() throws Exception {
        startServer();
        LoginActivity activity = login("user5", "000000");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a text, a blank line and then the error code LoginError.
        assertEquals("Логин и/или пароль не подходит\n\nLoginError", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login sends no messages to the server and stores no user.
        assertTrue(server.messages.isEmpty());
        assertNull(user());
    }

    @Test
    public void emptyFieldsAskForThePasswordAndDoNotLogIn() throws Exception {
        startServer();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btnEnter).performClick();

        EditText password = activity.findViewById(R.id.password);
        // With both fields empty, the error is set on the password field.
        assertEquals(activity.getString(R.string.err_pass_is_required), password.getError().toString());
    }

    @Test
    public void withoutServerAndUserTheScreenAsksForRegistration() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With no server and no stored user, the app shows this toast and leaves the enter button
        // without a listener.
        assertEquals("Требуется регистрация в системе. Автономная работа не возможна", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnEnter).hasOnClickListeners());
    }

    @Test
    public void withoutServerAKnownUserGetsConnectError() throws Exception {
        // The user is stored locally with an MD5 hash of the password, so only the missing server
        // leads to ConnectError.
        new InitDataBase(app).initDataBase();
        new ServerConnect(app).insertUser("user5", md5_hash.get_hash("111111"));
        LoginActivity activity = login("user5", "111111");

        assertEquals("Логин и/или пароль не подходит\n\nConnectError",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aReadyJobGoesToTheServerOnTheNextSync() throws Exception {
        startServer();
        assertNotNull(shadowOf(login("user5", "111111")).getNextStartedActivity());
        DataBaseHelper db = new DataBaseHelper(app);
        // A reading with a photo and coordinates is saved for job 501, and the job is set to its
        // ready state before the second login.
        assertTrue(db.setMetering(501, "12345", new byte[]{1, 2, 3}, "59.9", "30.3"));
        assertTrue(db.jobSetState_fr_mc_r(501));

        LoginActivity second = login("user5", "111111");

        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // The second sync sent the reading to the server, along with the coordinates as "lat, lng"
        // text.
        assertEquals("12345", server.jobs.get(501L).metering);
        assertEquals("59.9, 30.3", server.jobs.get(501L).gpsPoint);
        assertNotNull(server.jobs.get(501L).frMcR);
        assertEquals("[501]", jobs("FR_M_C is not null").toString());
        // The second sync brought no new job, so none is reported set received.
        assertFalse(db.jobsSetInState_to_m_c(0));
    }

    @Test
    public void aRepeatedLoginUsesThePasswordAndUpdatesOnlyItsOwnUser() throws Exception {
        startServer();
        new InitDataBase(app).initDataBase();
        new ServerConnect(app).insertUser("user7", md5_hash.get_hash("777777"));
        LoginActivity activity = login("user5", "111111");

        // A login run again after the first sync returns OK.
        assertEquals("OK", new Login(activity).runAsyncLogin());
        // user7 keeps its own hash, so the repeated login touched only the row of user5.
        try (Cursor c = new Connection().get_db(app).getReadableDatabase()
                .rawQuery("SELECT PASS_HASH FROM T_USER WHERE LOGIN = 'user7'", null)) {
            c.moveToFirst();
            assertEquals(md5_hash.get_hash("777777"), c.getString(0));
        }
    }

    @Test
    public void syncStepsReportFailureWithoutServerOrKeys() {
        new InitDataBase(app).initDataBase();
        DataBaseHelper db = new DataBaseHelper(app);
        // Only the local tables exist here; no server runs and no keys were saved.
        db.createTableTServOutMsg();

        // Without a server or keys, reseptConf returns an empty string and serverAuthorization
        // returns false.
        assertEquals("", db.reseptConf(1, "user5", "356938035643809", ""));
        assertFalse(new ServerConnect(app).serverAuthorization("user5", md5_hash.get_hash("111111"), "356938035643809"));
    }

    @Test
    public void aServerCopyWithoutStatesIsSetAsideInTheMerge() {
        new InitDataBase(app).initDataBase();
        MainActivityTest.insertJob(app, 501, "2026-12-01 09:00:00.000", "ул. Садовая, д. 5", "12", null, null,
                "2026-12-02 09:00:00.000", null);
        SQLiteDatabase local = new Connection().get_db(app).getWritableDatabase();
        // The local job gets FR_M_C copied from FR_MC_R, so that column holds a value.
        local.execSQL("UPDATE T_JOBS SET FR_M_C = FR_MC_R");
        SQLiteDatabase fromServer = new Connection().get_db_fr_s(app).getWritableDatabase();
        // The server-side database gets a T_JOBS table built from the local table's own CREATE
        // statement in sqlite_master.
        fromServer.execSQL(DatabaseUtils.stringForQuery(local, "SELECT sql FROM sqlite_master WHERE name = 'T_JOBS'", null));
        // The server copy of job 501 has only ID, DTC and an empty ROOM, with no state columns
        // filled.
        fromServer.execSQL("INSERT INTO T_JOBS (ID, DTC, ROOM) VALUES (501, '2026-12-01 09:00:00.000', '')");
        DataBaseHelper db = new DataBaseHelper(app);
        db.createTableTJobsError();

        // The merge returns the set-aside IDs in parentheses, and the local row keeps its FR_M_C.
        assertEquals("(501)", db.insDataToCentralDBfrDbFrS());
        assertEquals("[501]", jobs("FR_M_C is not null").toString());
    }

    @Test
    public void theLoginScreenShowsTheDatabaseVersion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The version line joins the app version and the database version with a line break and
        // leading spaces.
        assertEquals("Версия прил.: 2 / 2.0\n     Версия базы: 1",
                ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    }
}

/*
 * Checks the version button on LoginActivity against the server's "build / name" version string. A
 * version equal to the default one is reported as current and an older one as leaving the app
 * newest, both by toast. A newer one posts a notification with id 255, and no server at all gives
 * the offline toast. The answer arrives after the tap returns, so each check waits for a toast or
 * a notification.
 */
package ru.ixnelix.mobia;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ixnelix.mobia.util.CoreActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class VersionCheckTest extends AppTest {

    /** Taps the check and waits for its answer, a toast or a notification. */
    private void checkVersion() throws Exception {
        // A fresh activity per check, so its progress dialog and click handler belong to this
        // check alone.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btnCheckVersion).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Either outcome ends the wait: a toast for the cases with no update and a notification
        // for a newer version.
        waitUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(nm).size() > 0);
    }

    @Test
    public void theSameVersionIsCurrent() throws Exception {
        startServer();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btnCheckVersion).performClick();
        // The tap returns before the server's answer is handled, so the screen does not wait on it.
        assertNull(ShadowToast.getLatestToast());
        // The answer's toast appears only after the background request completes.
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Текущая версия приложения актуальна.\nОбновление не требуется.", ShadowToast.getTextOfLatestToast());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shown during the check is dismissed once the answer is handled.
        assertFalse(progress.isShowing());
        // With the server's default setup the version it reports is "2 / 2.0", the same as the
        // app's, which is why this case is current.
        assertEquals("2 / 2.0", new CoreActivity(activity).getVersionApk_Async());
    }

    @Test
    public void anOlderServerVersionLeavesTheAppNewest() throws Exception {
        // startServer returns the server, so its version can be changed before the check is made.
        startServer().version = "1 / 1.0";
        checkVersion();

        assertEquals("Текущая версия приложения самая новая.\nОбновление не требуется.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerServerVersionPostsANotification() throws Exception {
        startServer().version = "3 / 3.0";
        checkVersion();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Версия на сервере: 3 / 3.0",
                shadowOf(shadowOf(nm).getNotification(255)).getContentText().toString());
    }

    @Test
    public void withoutServerTheCheckReportsNoConnection() throws Exception {
        // No startServer call, so the request fails and the app reports the offline mode.
        checkVersion();

        assertEquals("Нет связи или сервер не доступен. Автономный режим.", ShadowToast.getTextOfLatestToast());
    }
}

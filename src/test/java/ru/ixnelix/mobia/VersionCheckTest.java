package ru.ixnelix.mobia;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class VersionCheckTest extends AppTest {

    private void checkVersion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btnCheckVersion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSameVersionIsCurrent() throws Exception {
        startServer();
        checkVersion();

        assertEquals("Текущая версия приложения актуальна.\nОбновление не требуется.", ShadowToast.getTextOfLatestToast());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void anOlderServerVersionLeavesTheAppNewest() throws Exception {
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
    public void withoutServerTheCheckReportsNoConnection() {
        checkVersion();

        assertEquals("Нет связи или сервер не доступен. Автономный режим.", ShadowToast.getTextOfLatestToast());
    }
}

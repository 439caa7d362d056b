/*
 * Robolectric tests of two helpers: CoreActivity reports a network state of -1 when no network is
 * active, and FunctionsHelper.md5 must give the same hex digest as md5_hash.get_hash for one
 * input.
 */
package ru.ixnelix.mobia.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.ixnelix.mobia.AppTest;
import ru.ixnelix.mobia.Core.md5_hash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CoreActivityTest extends AppTest {

    @Test
    public void withoutAnActiveNetworkTheStateIsNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the shadow ConnectivityManager's active network info to null leaves CoreActivity
        // with no active network to read.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(-1, new CoreActivity(activity).getNetWorckState());
    }

    @Test
    public void md5KeepsTheLeadingZeroOfEachByte() {
        // The digest of "111111" has the byte 0x01.
        assertEquals(md5_hash.get_hash("111111"), FunctionsHelper.md5("111111"));
    }
}

/*
 * Checks the job list screen over a local database seeded with three jobs: row content and icon
 * tints, search, the drawer, the back-key dialog, and the intents started by row and map icon
 * taps. openList fills T_JOBS through insertJob before each test, opens MainActivity and waits
 * until the adapter holds three jobs and rows are laid out. text, visibility and tint read the
 * views of one row.
 */
package ru.ixnelix.mobia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.UIData.InitDataBase;
import ru.ixnelix.mobia.util.Global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private MainActivity activity;
    private ListView listView;

    /**
     * Writes one T_JOBS row directly; LoginSyncTest uses it as well.
     */
    static void insertJob(android.content.Context context, long id, String dtc, String addr, String room,
                          String latit, String longit, String frMcR, byte[] photo) {
        ContentValues v = new ContentValues();
        v.put("ID", id);
        v.put("DTC", dtc);
        v.put("ADDR_NAME", addr);
        v.put("ROOM", room);
        v.put("ADDR_CODE_LATIT", latit);
        v.put("ADDR_CODE_LONGIT", longit);
        // All five TO_ state columns get the DTC value, so each job has these states set.
        for (String state : new String[]{"TO_F_R", "TO_F_W", "TO_F_C", "TO_M_W", "TO_M_C"}) v.put(state, dtc);
        v.put("FR_MC_R", frMcR);
        v.put("PHOTO", photo);
        // A job with FR_MC_R gets the reading 100, and a job with a latitude gets GPS_POINT
        // written as latitude, comma, space, longitude.
        v.put("METERING", frMcR == null ? null : "100");
        v.put("GPS_POINT", latit == null ? null : latit + ", " + longit);
        new Connection().get_db(context).getWritableDatabase().insert("T_JOBS", null, v);
    }

    @Before
    public void openList() throws Exception {
        new InitDataBase(app).initDataBase();
        // Job 501 is complete, with a reading, a photo and coordinates; 502 has no room,
        // coordinates or reading; 503 has coordinates and an apostrophe in its address.
        insertJob(app, 501, "2026-12-01 09:00:00.000", "ул. Садовая, д. 5", "12", "59.9271", "30.3184",
                "2026-12-05 08:00:00.000", new byte[]{1, 2, 3});
        insertJob(app, 502, "2026-12-02 10:30:00.000", "Невский пр., д. 28", "", null, null, null, null);
        insertJob(app, 503, "2026-12-03 14:15:00.000", "ул. O'Брайена, д. 9", "41", "59.9330", "30.3160", null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listView = activity.findViewById(R.id.listView);
        // The count alone is not enough: the rows must also be laid out before the tests read
        // child views.
        waitUntil(() -> listView.getAdapter().getCount() == 3 && listView.getChildCount() > 0);
    }

    private String text(int row, int id) {
        return ((TextView) listView.getChildAt(row).findViewById(id)).getText().toString();
    }

    private int visibility(int row, int id) {
        return listView.getChildAt(row).findViewById(id).getVisibility();
    }

    private PorterDuffColorFilter tint(int colorRes) {
        // Builds the SRC_ATOP filter with the resource colour, which is what the row icons are
        // expected to carry.
        return new PorterDuffColorFilter(activity.getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void listShowsJobsNewestFirstWithAddressesDatesAndStatuses() {
        // Rows run newest DTC first, so row 0 is job 503, row 1 is job 502 and row 2 is job 501;
        // ", кв." plus the room is appended only when ROOM is not empty.
        assertEquals("ул. O'Брайена, д. 9, кв.41", text(0, R.id.tvAddr));
        assertEquals("Невский пр., д. 28", text(1, R.id.tvAddr));
        assertEquals("ул. Садовая, д. 5, кв.12", text(2, R.id.tvAddr));
        // Full timestamps are cut to minutes, dropping the seconds and milliseconds.
        assertEquals("2026-12-01 09:00", text(2, R.id.tvDate));
        assertEquals("2026-12-01 09:00", text(2, R.id.tvStatus1));
        // tvStatus2 shows FR_MC_R, cut the same way, and is hidden for a job without it.
        assertEquals("2026-12-05 08:00", text(2, R.id.tvStatus2));
        assertEquals(View.VISIBLE, visibility(2, R.id.tvStatus2));
        assertEquals(View.GONE, visibility(1, R.id.tvStatus2));
        assertEquals(View.GONE, visibility(1, R.id.tvStatus3));
        // An icon is tinted dark when the job has a photo (photo icon) or coordinates (geo icon),
        // and grey when it has none.
        assertEquals(tint(R.color.colorPrimaryDark), ((ImageView) listView.getChildAt(2).findViewById(R.id.ivPhoto)).getColorFilter());
        assertEquals(tint(R.color.colorLineGray), ((ImageView) listView.getChildAt(1).findViewById(R.id.ivPhoto)).getColorFilter());
        assertEquals(tint(R.color.colorPrimaryDark), ((ImageView) listView.getChildAt(0).findViewById(R.id.ivGeo)).getColorFilter());
        assertEquals(tint(R.color.colorLineGray), ((ImageView) listView.getChildAt(1).findViewById(R.id.ivGeo)).getColorFilter());
    }

    @Test
    public void aDateInAnotherFormatIsShownAsItIs() throws Exception {
        // Its DTC sorts after the others, so it lands in row 0.
        insertJob(app, 504, "2026-12-04", "Литейный пр., д. 1", "", null, null, null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listView = activity.findViewById(R.id.listView);
        waitUntil(() -> listView.getAdapter().getCount() == 4 && listView.getChildCount() > 0);

        // A value without the full timestamp layout is shown unchanged.
        assertEquals("2026-12-04", text(0, R.id.tvDate));
    }

    @Test
    public void searchNarrowsTheListAndTakesQuotes() throws Exception {
        // The search field is the action view of the first toolbar menu item.
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();

        // Typing filters at once, with no submit, and matches both the address and the room
        // number.
        search.setQuery("Садовая", false);
        waitUntil(() -> listView.getAdapter().getCount() == 1);
        search.setQuery("41", false);
        // The row views are also awaited, so that the single visible row is the matching job.
        waitUntil(() -> listView.getAdapter().getCount() == 1 && listView.getChildCount() == 1
                && text(0, R.id.tvAddr).startsWith("ул. O'Брайена"));
        // An apostrophe in the query still finds the job, and an empty query brings back all
        // three.
        search.setQuery("O'Брайена", false);
        waitUntil(() -> listView.getAdapter().getCount() == 1);
        search.setQuery("", false);
        waitUntil(() -> listView.getAdapter().getCount() == 3);
    }

    @Test
    public void drawerOpensAndItsItemsOpenTheirScreens() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The navigation button is the toolbar's ImageButton child, and clicking it starts the
        // drawer animation.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The animation is driven by hand: up to 50 steps of 20 ms of looper time, about one
        // second, with computeScroll called at each step.
        for (int frame = 0; frame < 50 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // nav_objects reopens the list, and nav_refresh_data opens device registration.
        nav.getMenu().performIdentifierAction(R.id.nav_objects, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_refresh_data, 0);
        assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        Global.login = "user5";
        // The back key clears Global.login as soon as the dialog opens, before any button is
        // pressed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("", Global.login);

        // The negative button shows a cancel toast and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Отмена", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The old toast is cleared first, so the check sees the toast from cancelling the dialog.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Отмена", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Only the positive button finishes the activity, after showing an exit toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Вышли", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowTapOpensTheReadingScreen() {
        // Row 2 is job 501, which has a reading and a photo: the intent carries its reading,
        // coordinates and ISEDIT false, and its photo bytes go to Global.ph.
        listView.performItemClick(listView.getChildAt(2), 2, 0);
        Intent readyJob = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), readyJob.getComponent().getClassName());
        assertEquals("501", readyJob.getStringExtra("ID"));
        assertEquals("100", readyJob.getStringExtra("METERING"));
        assertEquals("59.9271, 30.3184", readyJob.getStringExtra("GPS_POINT"));
        assertFalse(readyJob.getBooleanExtra("ISEDIT", true));
        assertArrayEquals(new byte[]{1, 2, 3}, Global.ph);

        // Row 1 is job 502, which has no reading or photo: ISEDIT is true and Global.ph is set
        // back to null.
        listView.performItemClick(listView.getChildAt(1), 1, 0);
        Intent openJob = shadowOf(activity).getNextStartedActivity();
        assertEquals("502", openJob.getStringExtra("ID"));
        assertNull(openJob.getStringExtra("GPS_POINT"));
        assertTrue(openJob.getBooleanExtra("ISEDIT", false));
        assertNull(Global.ph);
    }

    @Test
    public void geoTapOpensTheMapWithOrWithoutCoordinates() {
        // Row 0 is job 503: the map gets its coordinates, the room with its ", кв." prefix, the
        // address, and the ID as NAME.
        listView.getChildAt(0).findViewById(R.id.ivGeo).performClick();
        Intent located = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), located.getComponent().getClassName());
        assertEquals("503", located.getStringExtra("ID"));
        assertEquals("59.9330, 30.3160", located.getStringExtra("GEO"));
        assertEquals(", кв.41", located.getStringExtra("ROOM"));
        assertEquals("ул. O'Брайена, д. 9", located.getStringExtra("ADDR_NAME"));
        assertEquals("503", located.getStringExtra("NAME"));

        // For job 502, which has no coordinates and no room, GEO is absent and ROOM is empty.
        listView.getChildAt(1).findViewById(R.id.ivGeo).performClick();
        Intent unlocated = shadowOf(activity).getNextStartedActivity();
        assertEquals("502", unlocated.getStringExtra("ID"));
        assertNull(unlocated.getStringExtra("GEO"));
        assertEquals("", unlocated.getStringExtra("ROOM"));
    }
}

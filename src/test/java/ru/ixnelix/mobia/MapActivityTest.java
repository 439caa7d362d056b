/*
 * Drives MapActivity through Robolectric with intents that carry a job's id, name, address and an
 * optional "lat, lng" string, then checks the markers, camera, address field, menu actions and
 * toasts that result. A Geocoder shadow replaces forward and reverse lookups with one shared
 * static list, which a test fills through geocoderFinds before the lookup it wants answered. The
 * marker hue tells which path placed a point: green for given coordinates, orange for a geocoded
 * job address, blue for the default point, red for a typed address and cyan for the device's own
 * fix.
 */
package ru.ixnelix.mobia;

import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.UIData.InitDataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Registering the shadow here puts it in force for every test in the class, so no test reaches a
 * real geocoding backend.
 */
@Config(shadows = MapActivityTest.ShadowGeocodingService.class)
public class MapActivityTest extends AppTest {

    /**
     * The geocoding service. Robolectric's own Geocoder shadow answers reverse lookups but lets the
     * synchronous forward lookup that MapActivity makes time out, so this shadow answers both.
     */
    @Implements(Geocoder.class)
    public static class ShadowGeocodingService {
        /**
         * Both lookups return this same list whatever their arguments, and maxResults is ignored,
         * so a forward and a reverse lookup in one test see identical addresses.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    /**
     * setup() runs the whole create-to-resume sequence, so anything the activity draws in onCreate
     * is already on the map when this returns.
     */
    private MapActivity open(Intent intent) {
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    private Intent job(String geo) {
        // A null GEO leaves the activity only the ADDR_NAME text to place the job, which is the
        // geocoding path.
        return new Intent(app, MapActivity.class).putExtra("ID", "503").putExtra("GEO", geo)
                .putExtra("ADDR_NAME", "ул. Гороховая, д. 9").putExtra("NAME", "503");
    }

    /** What the geocoding service finds, for an address or a point alike. */
    private static void geocoderFinds(Address... found) {
        // With no arguments this yields an empty list, which the activity reports as an address
        // that could not be found.
        ShadowGeocodingService.found = Arrays.asList(found);
    }

    /**
     * The postal code, locality and first address line are what the reverse-lookup test expects to
     * see joined as "postal, locality, line" in the address field.
     */
    private static Address address(double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setPostalCode("190000");
        address.setLocality("Санкт-Петербург");
        address.setAddressLine(0, "ул. Гороховая, д. 9");
        return address;
    }

    /**
     * Reads the job's stored latitude and longitude and joins them with ", "; a NULL column comes
     * back as null and prints as "null". The row must exist, because the cursor is read without
     * checking moveToFirst.
     */
    private String geo(long id) {
        try (Cursor c = new Connection().get_db(app).getReadableDatabase()
                .rawQuery("SELECT ADDR_CODE_LATIT, ADDR_CODE_LONGIT FROM T_JOBS WHERE ID = " + id, null)) {
            c.moveToFirst();
            return c.getString(0) + ", " + c.getString(1);
        }
    }

    /**
     * Relies on getMarkers keeping insertion order, so the final entry is the most recently added
     * marker.
     */
    private static Marker last(MapActivity activity) {
        return activity.map.getMarkers().get(activity.map.getMarkers().size() - 1);
    }

    /**
     * Coordinates are compared within 1e-9; the hue must match the BitmapDescriptorFactory
     * constant exactly.
     */
    private static void assertMarker(Marker marker, double lat, double lng, float hue) {
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
        assertEquals(hue, marker.getIcon().hue, 0);
    }

    @Test
    public void openingWithGeoPlacesTheJobsMarker() {
        MapActivity activity = open(job("59.9330, 30.3160"));

        GoogleMap map = activity.map;
        assertTrue(map.getUiSettings().isZoomControlsEnabled());
        assertTrue(map.getUiSettings().isCompassEnabled());
        Marker marker = map.getMarkers().get(0);
        assertMarker(marker, 59.9330, 30.3160, BitmapDescriptorFactory.HUE_GREEN);
        assertEquals("503", marker.getTitle());
        assertEquals("ул. Гороховая, д. 9", ((EditText) activity.findViewById(R.id.etStrAddress)).getText().toString());
        assertEquals("503", ((TextView) marker.getInfoWindow().findViewById(R.id.title_marker)).getText().toString());
        assertEquals(marker.getSnippet(), ((TextView) marker.getInfoWindow().findViewById(R.id.snippet_marker)).getText().toString());
        // The camera centres on the job's latitude at zoom 17.
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals(59.9330, map.getCameraPosition().target.latitude, 1e-9);

        // A click on the map only reports its coordinates in a toast; it adds no marker.
        map.click(new LatLng(59.5, 30.25));
        assertEquals("Координаты клика  «59.5, 30.25»", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingWithAnAddressOnlyGeocodesIt() {
        geocoderFinds(address(59.93, 30.32));
        MapActivity activity = open(job(null));

        // Job coordinates are absent, so the marker sits where the geocoder put ADDR_NAME.
        assertMarker(activity.map.getMarkers().get(0), 59.93, 30.32, BitmapDescriptorFactory.HUE_ORANGE);
    }

    @Test
    public void openingWithoutAJobShowsTheDefaultPoint() {
        MapActivity activity = open(new Intent(app, MapActivity.class));

        // An intent with no extras falls back to a fixed default point with its own title.
        assertMarker(activity.map.getMarkers().get(0), 59.9123718, 30.2944763, BitmapDescriptorFactory.HUE_BLUE);
        assertEquals("ТехноСервис", activity.map.getMarkers().get(0).getTitle());
    }

    @Test
    public void typedAddressIsMarkedOrReportedNotFound() {
        MapActivity activity = open(job("59.9330, 30.3160"));
        ((EditText) activity.findViewById(R.id.etStrAddress)).setText("Невский пр., д. 28");

        // Each search appends a marker, so after a hit there are two: the job's and the found one.
        geocoderFinds(address(59.935, 30.325));
        activity.findViewById(R.id.btnFindAddress).performClick();
        assertMarker(last(activity), 59.935, 30.325, BitmapDescriptorFactory.HUE_RED);

        geocoderFinds();
        activity.findViewById(R.id.btnFindAddress).performClick();
        // An empty result shows a toast and leaves the marker count at two.
        assertEquals("Адрес не определен!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.map.getMarkers().size());
    }

    @Test
    public void myLocationMarksTheFixWithItsAddress() {
        // The fix is set before the activity opens; the geocoder answer is set afterwards because
        // it is needed only when menu item 100 asks for the device location.
        locationAt(59.94, 30.33);
        MapActivity activity = open(job("59.9330, 30.3160"));
        geocoderFinds(address(59.94, 30.33));

        activity.onOptionsItemSelected(new RoboMenuItem(100));

        assertMarker(last(activity), 59.94, 30.33, BitmapDescriptorFactory.HUE_CYAN);
        assertEquals("190000, Санкт-Петербург, ул. Гороховая, д. 9",
                ((EditText) activity.findViewById(R.id.etStrAddress)).getText().toString());

        // A 0, 0 fix is treated as no fix: a toast is shown and no marker is added.
        locationAt(0, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(100));
        assertEquals("Координаты не получены", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.map.getMarkers().size());
    }

    @Test
    public void savingAndDeletingCoordinatesStoreThemForTheJob() {
        // The job row must exist in a fresh database so item 103 has something to update.
        new InitDataBase(app).initDataBase();
        MainActivityTest.insertJob(app, 503, "2026-12-01 09:00:00.000", "ул. Гороховая, д. 9", "", "59.9330", "30.3160", null, null);
        locationAt(59.94, 30.33);
        MapActivity activity = open(job("59.9330, 30.3160"));
        // Asking for the fix first gives item 103 coordinates to store.
        activity.onOptionsItemSelected(new RoboMenuItem(100));

        activity.onOptionsItemSelected(new RoboMenuItem(103));
        assertEquals("59.94, 30.33", geo(503));
        // A second use of item 103 clears the stored pair, so the item toggles between storing the
        // fix and deleting it.
        activity.onOptionsItemSelected(new RoboMenuItem(103));
        assertEquals("null, null", geo(503));
    }

    @Test
    public void myLocationWithoutASourceOffersTheSettings() {
        noLocationSource();
        MapActivity activity = open(job("59.9330, 30.3160"));

        // With no location source the activity offers a settings dialog and adds nothing to the
        // single job marker.
        activity.onOptionsItemSelected(new RoboMenuItem(100));

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, activity.map.getMarkers().size());
    }

    @Test
    public void menuSwitchesTheMapKindAndTheArrowCloses() {
        MapActivity activity = open(job("59.9330, 30.3160"));

        // Item 101 selects the satellite map and 102 selects the normal map; the home arrow
        // finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(101));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.getMapType());
        activity.onOptionsItemSelected(new RoboMenuItem(102));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.map.getMapType());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}

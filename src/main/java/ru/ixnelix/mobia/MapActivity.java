/*
 * Shows a Google map with a marker for a job passed in the intent, for an address typed by the
 * user, or for the device's GPS fix, and lets the user save or clear the job's coordinates in the
 * T_JOBS table. onCreate requests the map asynchronously; onMapReady stores it, and iniMap then
 * configures it and places the first marker from the intent extras. All markers go through
 * setMarker, which needs map to be set. The GEO string and latLngCurrentGPS are the shared state:
 * the options menu is rebuilt from them, and updateLatLngInBase turns them into the stored
 * columns.
 */
package ru.ixnelix.mobia;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.util.GPSTracker;
import ru.ixnelix.mobia.util.Global;

public class MapActivity extends AppCompatActivity implements LocationListener,
        OnMapReadyCallback {
    /**
     * In job mode these come from the intent extras. GEO holds "lat, lng" separated by a comma and
     * a space, and updateLatLngInBase rewrites it or sets it to null.
     */
    String ADDRESS, GEO, NAME;
    /**
     * Last GPS fix taken from the menu. Non-null means an unsaved fix, which adds save items to
     * the menu; it is cleared after saving or when location is unavailable.
     */
    LatLng latLngCurrentGPS;
    Marker marker;
    SupportMapFragment mapFragment;
    /**
     * Fixed position used for the marker shown when no job ID is passed.
     */
    LatLng latLngIxneLix = new LatLng(59.9123718, 30.2944763);
    GoogleMap map;
    private EditText etStrAddress;
    GPSTracker gps;
    final String TAG = "myLogs";
    /**
     * Camera zoom level that setMarker uses for each marker.
     */
    final int mashtab = 17;
    Context mContext;
    Geocoder geocoder;
    public static final int btnid = 100500;
    Button btnShowLocation;
    /**
     * Job row ID from the intent. Null means no job, so the default marker is shown and no save
     * items are offered; otherwise it is the key of the row that is updated.
     */
    String idJob;
    Boolean btnVis = false;




    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before iniMap, which reads this field and closes the activity if it is null.
        map = googleMap;
        iniMap();
    }

    public MapActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mContext = this;
        geocoder = new Geocoder(this, Locale.getDefault());
        setTitle("Карта Гугл");

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        etStrAddress = (EditText) findViewById(R.id.etStrAddress);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup and the first marker from the intent happen in onMapReady, not here, because
        // the map arrives asynchronously.
        mapFragment.getMapAsync(this);
    }


    private void iniMap() {
        if (map == null) {
            finish();
            return;
        } else {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {

                Toast.makeText(getApplicationContext(), "Координаты клика  «" + point.latitude + ", " + point.longitude + "»", Toast.LENGTH_SHORT).show();

            }
        });

        //Меняем дизайн маркера
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and makes the map ask
                // getInfoContents for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // Inflated anew each time a marker's info window opens, then filled with that
                // marker's title and snippet.
                LinearLayout info = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.map_marker_layout, null);

                TextView title = (TextView) info.findViewById(R.id.title_marker);
                TextView snippet = (TextView) info.findViewById(R.id.snippet_marker);

                title.setText(marker.getTitle());
                snippet.setText(marker.getSnippet());

                return info;

            }
        });

        idJob = getIntent().getStringExtra("ID");

        if (idJob != null) {

            ADDRESS = getIntent().getStringExtra("ADDR_NAME");
            etStrAddress.setText(ADDRESS);
            GEO = getIntent().getStringExtra("GEO");
            NAME = getIntent().getStringExtra("NAME");

            // Stored coordinates take priority: the address is geocoded only when the job has no
            // GEO.
            if (GEO != null) {
                initcoords();
            } else {
                initaddress();
            }

        } else {
            setMarker(latLngIxneLix, "ТехноСервис", "ул. Примерная, 1\n" + latLngIxneLix.toString(), BitmapDescriptorFactory.HUE_BLUE);


        }
    }



    /**
     * Reads the tracker created by the menu handler, so gps must be set first. The address found
     * for the fix is also put into the address field, where the user can edit it and geocode it
     * again.
     */
    private void setGPSMarker() {
        btnVis = true;
        double latGPS = gps.getLatitude();
        double lngGPS = gps.getLongitude();
        // A sum of zero is taken as no fix, as when the tracker reports 0.0 for both values.
        if ((latGPS + lngGPS) == 0) {
            Toast.makeText(getApplicationContext(), "Координаты не получены", Toast.LENGTH_SHORT).show();
        } else {
            latLngCurrentGPS = new LatLng(latGPS, lngGPS);
            String title = "Мое местоположение по GPS";
            String snippet = GetStringAddressFromLatLng(latLngCurrentGPS);
            // Null only when no address was found; an address with every part missing gives an
            // empty string, which is kept.
            if (snippet == null) {
                snippet = "Адрес не определен.";
            }
            etStrAddress.setText(snippet);
            setMarker(latLngCurrentGPS, title, snippet +
                    "\n" + latLngCurrentGPS, BitmapDescriptorFactory.HUE_CYAN);

        }
    }

    // установить маркер по адресу
    private void initaddress() {
        // The result is passed on to setMarker as is, even when geocoding returned null.
        LatLng addressLatLng = GetLatLngFromAddress(ADDRESS);
        setMarker(addressLatLng, NAME, ADDRESS +
                "\n" + "\n" + "Координаты определены по адресу", BitmapDescriptorFactory.HUE_ORANGE);

    }

    //установить маркер по GEO
    private void initcoords() {
        // Example: "59.91, 30.29" splits into "59.91" and "30.29", which parse to 59.91 and 30.29.
        // The separator must match the one updateLatLngInBase writes.
        String[] GEOArr = GEO.split(", ");
        double lat = Double.parseDouble(GEOArr[0]);
        double lng = Double.parseDouble(GEOArr[1]);
        LatLng latlngGEO = new LatLng(lat, lng);
        setMarker(latlngGEO, NAME, ADDRESS +
                "\n" + "\n" + "Координаты установлены по GEO", BitmapDescriptorFactory.HUE_GREEN);
    }


    /**
     * Has the signature of a click handler. It geocodes whatever is in the address field and
     * places a red marker there.
     */
    public void onSetMarkerFromEditText(View v) {
        String ET_Address = etStrAddress.getText().toString();
        LatLng latLngET = GetLatLngFromAddress(ET_Address);
        setMarker(latLngET, "Определение по адресу", "Адрес: " + ET_Address + "\n" + "Координаты: " + latLngET, BitmapDescriptorFactory.HUE_RED);
    }

    /**
     * Called by setMarker after each placement, so the keyboard opened for the address field
     * closes.
     */
    void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private LatLng GetLatLngFromAddress(String strAddress) {
        try {
            // Up to five candidates are requested, but only the first is used. An empty list makes
            // get(0) throw, and the catch turns that into null, the same result as a null list.
            List<Address> addressList = geocoder.getFromLocationName(strAddress, 5);
            if (addressList == null) {
                Log.e(TAG, "GetLatLngFromAddress 1: " + "По адресу «" + strAddress + "»" + ", координаты не определены!");
                return null;
            } else {
                Address addressFirst = addressList.get(0);
                double lat = addressFirst.getLatitude();
                double lng = addressFirst.getLongitude();
                Log.i("Lat", "" + lat);
                Log.i("Lng", "" + lng);

                return new LatLng(lat, lng);
            }

        } catch (Exception ex) {
            Log.e(TAG, "GetLatLngFromAddress 2: " + "По адресу «" + strAddress + "»" + ", координаты не определены!" + " — Error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Asks for one result. Returns null when there is no result or an exception occurs; only the
     * exception case shows a toast.
     */
    private Address GetAddressFromLatLng(LatLng currentLatLng) {

        try {
            List<Address> addressList = geocoder.getFromLocation(currentLatLng.latitude,
                    currentLatLng.longitude, 1);

            if (addressList != null && addressList.size() > 0) {
                return addressList.get(0);
            }
        } catch (Exception ex) {

            Log.e(TAG, "GetAddressFromLatLng: " + "По координатам «" + currentLatLng + "»" + ", адрес не определен!");
            Toast.makeText(getApplicationContext(), "Адрес не определен!", Toast.LENGTH_SHORT).show();

        }
        return null;
    }

    private String GetStringAddressFromLatLng(LatLng currentLatLng) {
        String strAddress = "";
        Address address = GetAddressFromLatLng(currentLatLng);
        if (address != null) {
            String city = address.getLocality();
            String index = address.getPostalCode(); // это индекс.
            String street = address.getAddressLine(0);
            // Skips missing parts along with their separators. Example: postal code "123456", no
            // locality, line "Main St 5" gives "123456, Main St 5".
            strAddress = (index == null ? "" : (index + ", ")) + (city == null ? "" : (city + ", ")) +
                    (street == null ? "" : street);
        } else {
            return null;
        }
        return strAddress;
    }

    /**
     * Adds a new marker without removing earlier ones, so markers accumulate on the map. Any
     * exception in these steps, such as when map is not yet set, shows a toast and prints the
     * stack trace instead of propagating.
     */
    public void setMarker(LatLng latLng, String title, String snippet, float markerColor) {
        try {
            MarkerOptions mo = new MarkerOptions();
            mo.position(latLng);
            mo.title(title).snippet(snippet);
            Marker marker = map.addMarker(mo);
            marker.setIcon(BitmapDescriptorFactory
                    .defaultMarker(markerColor));
            map.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(latLng, mashtab));
            marker.showInfoWindow();
            hideKeyBoard();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Адрес не определен!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only shows the new coordinates; it moves no marker and leaves latLngCurrentGPS
        // unchanged.
        String message = "New Latitude: " + location.getLatitude()
                + "New Longitude: " + location.getLongitude();
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The provider callbacks below are empty; onLocationChanged is the only one that reacts.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 2 expects two permissions. Either way the result only produces a toast.
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(), "Разрешение получено", Toast.LENGTH_LONG)
                            .show();

                } else {
                    Toast.makeText(getApplicationContext(), "Разрешение не получено", Toast.LENGTH_LONG)
                            .show();

                }

            }
        }
    }


    // Меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Кнопка для получения адреса пользователя
        menu.add(Menu.NONE, 100, Menu.NONE, "Установить координаты")
                .setIcon(R.drawable.ic_my_location_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);



        // Save items appear only for a job in edit mode. A fix with existing GEO offers overwrite,
        // a fix without GEO offers save, and existing GEO with no fix offers delete. All of them
        // share ID 103, so any one runs updateLatLngInBase. With neither GEO nor a fix, none are
        // added.
        if (idJob != null && Global.EditMMsg) {
            if (GEO != null && latLngCurrentGPS != null) {
                menu.add(Menu.NONE, 103, Menu.NONE, "Перезаписать координаты");
                menu.add(Menu.NONE, 103, Menu.NONE, "Сохранить")
                        .setIcon(R.drawable.ic_save_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (GEO == null && latLngCurrentGPS!= null) {
                menu.add(Menu.NONE, 103, Menu.NONE, "Сохранить координаты");
                menu.add(Menu.NONE, 103, Menu.NONE, "Сохранить")
                        .setIcon(R.drawable.ic_save_white_24dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (GEO != null && latLngCurrentGPS == null) {
                menu.add(Menu.NONE, 103, Menu.NONE, "Удалить координаты");
                menu.add(Menu.NONE, 103, Menu.NONE, "Сохранить")
                        .setIcon(R.drawable.ic_delete_forever_white_24dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

        }


        // Выбор режима карты
        menu.add(Menu.NONE, 101, Menu.NONE, "Карта (Спутник)");
        menu.add(Menu.NONE, 102, Menu.NONE, "Карта (Схема)");


        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // IDs: 100 takes a GPS fix, 101 and 102 switch the map type, and 103 saves the
        // coordinates.
        int id = item.getItemId();

        if (id == 100) {
            // A new tracker is created on each press. canGetLocation decides between placing the
            // GPS marker and showing the settings prompt.
            gps = new GPSTracker(MapActivity.this, MapActivity.this);
            if (gps.canGetLocation()) {
                //Get coordinates from GPS and set marker
                setGPSMarker();

            } else {
                latLngCurrentGPS = null;
                gps.showSettingsAlert();
            }
            // Rebuilds the menu so the 103 items match the new latLngCurrentGPS.
            invalidateOptionsMenu();
        }

        if (id == 101) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }

        if (id == 102) {
            // Выбор обычного режима
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        if (id == android.R.id.home) {
            onBackPressed();
            // Returns early so the home press is not also handled by the superclass.
            return true;
        }
        if (id == 103) {
            updateLatLngInBase();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateLatLngInBase() {
        // The first two branches give the same result. Example: a fix at (59.5, 30.25) makes GEO
        // "59.5, 30.25" and clears the fix. With no fix but an existing GEO, GEO becomes null,
        // which deletes the coordinates.
        if (GEO != null && latLngCurrentGPS != null){
            GEO = String.format("%s, %s", latLngCurrentGPS.latitude, latLngCurrentGPS.longitude);
            latLngCurrentGPS = null;
        } else if (GEO == null && latLngCurrentGPS != null){
            GEO = String.format("%s, %s", latLngCurrentGPS.latitude, latLngCurrentGPS.longitude);
            latLngCurrentGPS = null;
        } else if (GEO != null && latLngCurrentGPS == null){
            GEO = null;

        }
        // The job's coordinates are kept in T_JOBS, from where the list reads them again.
        String[] latLng = GEO == null ? new String[2] : GEO.split(", ");
        // When GEO is null, the two-slot array holds nulls, so both columns are written as NULL;
        // otherwise they get the two text parts of GEO.
        ContentValues values = new ContentValues();
        values.put("ADDR_CODE_LATIT", latLng[0]);
        values.put("ADDR_CODE_LONGIT", latLng[1]);
        new Connection().get_db(this).getWritableDatabase().update("T_JOBS", values, "ID = ?", new String[]{idJob});
        // After the row with ID idJob is updated, the menu is rebuilt so its items reflect the new
        // GEO and the cleared fix.
        invalidateOptionsMenu();
    }


}

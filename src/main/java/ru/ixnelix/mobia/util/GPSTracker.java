/*
 * Takes a single position in the constructor and exposes it through getters, along with a dialog
 * that leads to the system location settings. canGetLocation is set from the enabled providers
 * before the permission check, so it can be true while latitude and longitude are still 0. No
 * updates are requested, so the values never change after construction.
 */
package ru.ixnelix.mobia.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

/**
 * The device's last known fix, from the GPS provider or else the network one. Without the location
 * permissions it asks the activity for them (request code 2) and reports no fix.
 */
public class GPSTracker {

    /**
     * The activity's permission result callback receives this code.
     */
    private static final int REQUEST_LOCATION = 2;

    private final Context mContext;
    private boolean canGetLocation = false;
    /**
     * Both stay 0 when a permission is missing or neither provider has a cached fix.
     */
    private double latitude = 0;
    private double longitude = 0;

    public GPSTracker(Context context, Activity activity) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;

        // Either missing permission triggers a request for both.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in the activity, so this instance returns at once and keeps
            // 0, 0.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }

        Location location = null;
        // GPS is tried first; the network provider is asked only when GPS gave no cached fix, for
        // example because GPS is off or has never fixed.
        if (isGPSEnabled) location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null && isNetworkEnabled) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Геолокация");
        alertDialog.setMessage("Определение местоположения выключено. Открыть настройки?");
        alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system screen where location sources are switched on.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog.
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}

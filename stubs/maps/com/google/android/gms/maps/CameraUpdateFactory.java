/* Stand-in for Google Maps (play-services-maps is not served and no map renderer is rebuilt):
 * only the members MapActivity calls. It draws nothing and keeps what it is told so a run can
 * read it back. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}

/* Stand-in for Google Maps (play-services-maps is not served and no map renderer is rebuilt):
 * only the members MapActivity calls. It draws nothing and keeps what it is told so a run can
 * read it back. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean compassEnabled;

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

    public boolean isCompassEnabled() { return compassEnabled; }
}

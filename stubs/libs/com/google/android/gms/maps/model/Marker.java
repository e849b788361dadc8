// Stand-in for Google Play services Maps: Marker, a pin on the map. Its info window is drawn by
// the map (through the map's InfoWindowAdapter) when showInfoWindow is called.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The stand-in map's side of a marker (not part of the real API): what the calls below do. */
    public interface Host {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void changed(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;

    /** Made by the stand-in GoogleMap.addMarker. */
    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.changed(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }
}

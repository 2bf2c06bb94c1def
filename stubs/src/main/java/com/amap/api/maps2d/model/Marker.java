/* Stand-in for AMap's Marker (not served by any registry): a marker kept by the map stand-in, which
 * MapView draws (with its title once the info window is shown) and lets the user drag. */
package com.amap.api.maps2d.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private boolean draggable;
    private boolean infoWindowShown;
    private final Runnable onChange;

    /** Made by AMap.addMarker; onChange redraws the map. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.position;
        this.title = options.title;
        this.draggable = options.draggable;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    // Read and moved by MapView (another package), hence public but not part of the called API.
    public String title() {
        return title;
    }

    public boolean draggable() {
        return draggable;
    }

    public boolean infoWindowShown() {
        return infoWindowShown;
    }

    public void moveTo(LatLng position) {
        this.position = position;
        onChange.run();
    }
}

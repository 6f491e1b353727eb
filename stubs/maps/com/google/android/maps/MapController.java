/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public int setZoom(int zoom) {
        map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
        map.invalidate();
        return map.zoom;
    }

    /* the largest zoom whose view holds both spans */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && (latSpanE6 * Projection.pixelsPerMicrodegree(zoom) > map.getHeight()
                || lonSpanE6 * Projection.pixelsPerMicrodegree(zoom) > map.getWidth())) {
            zoom--;
        }
        setZoom(zoom);
    }

    /**
     * This stub sets the centre at once, unlike the add-on's MapController, which pans smoothly to
     * the point.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        map.center = point;
        map.invalidate();
    }
}

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a plain linear projection around
 * the map's centre, 256 * 2^zoom pixels for 360 degrees on both axes.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView map;

    Projection(MapView map) {
        this.map = map;
    }

    static double pixelsPerMicrodegree(int zoom) {
        return 256.0 * Math.pow(2, zoom) / 360E6;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        double scale = pixelsPerMicrodegree(map.getZoomLevel());
        GeoPoint centre = map.getMapCenter();
        out.x = (int) Math.round(map.getWidth() / 2.0 + (in.getLongitudeE6() - centre.getLongitudeE6()) * scale);
        // Latitude maps linearly in this stub, unlike the add-on's Mercator projection, where
        // pixels per degree of latitude grow away from the equator.
        out.y = (int) Math.round(map.getHeight() / 2.0 - (in.getLatitudeE6() - centre.getLatitudeE6()) * scale);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double scale = pixelsPerMicrodegree(map.getZoomLevel());
        GeoPoint centre = map.getMapCenter();
        return new GeoPoint((int) Math.round(centre.getLatitudeE6() - (y - map.getHeight() / 2.0) / scale),
                (int) Math.round(centre.getLongitudeE6() + (x - map.getWidth() / 2.0) / scale));
    }
}

/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a view that keeps a centre, a zoom
 * level and its overlays, draws the overlays (shadow pass, then normal pass) and hands them
 * touches and taps. No tiles are drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = MIN_ZOOM;
    private boolean satellite;
    private boolean traffic;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * This stub does nothing, unlike the add-on's MapView, which shows or hides its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setTraffic(boolean on) {
        traffic = on;
        invalidate();
    }

    public boolean isTraffic() {
        return traffic;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Drags never pan the map in this stub, unlike the add-on's MapView, which moves its centre
     * with the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            if (overlay.onTouchEvent(e, this)) return true;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(e.getX() - downX, e.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
            for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
                if (overlay.onTap(p, this)) break;
            }
        }
        return true;
    }

    /**
     * This stub places no child views, unlike the add-on's MapView, which positions children by
     * their MapView.LayoutParams.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}

// Stand-in for Google Maps API v1 (com.google.android.maps): a map view with a Web Mercator projection,
// overlays, taps and drags. It draws no tiles: the map is a plain background under the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int TILE = 256;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private final List<Overlay> mOverlays = new ArrayList<>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE6E4E0);
    }

    /**
     * The key is ignored: the Maps API v1 view needs a valid key to load tiles, and this one loads
     * none.
     */
    public MapView(Context context, String apiKey) {
        this(context, null, 0);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    /**
     * Empty: unlike the Maps API v1 view, no zoom controls ever appear, so zooming here comes only
     * through the controller.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** The plain map draws no tiles, so it needs no density. */
    public void setDensity(int densityDpi) {
    }

    void moveTo(GeoPoint center, int zoom) {
        int lon = center.getLongitudeE6();
        lon = (int) (((lon + 180000000L) % 360000000L + 360000000L) % 360000000L - 180000000L);
        mCenter = new GeoPoint(center.getLatitudeE6(), lon);
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        postInvalidate();
    }

    private double worldSize() {
        return TILE * Math.pow(2, mZoom);
    }

    private double worldX(double lonDeg) {
        return (lonDeg + 180) / 360 * worldSize();
    }

    private double worldY(double latDeg) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latDeg))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
    }

    public Projection getProjection() {
        final double cx = worldX(mCenter.getLongitudeE6() / 1E6);
        final double cy = worldY(mCenter.getLatitudeE6() / 1E6);
        final int w = getWidth(), h = getHeight();
        final double world = worldSize();
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) out = new Point();
                double dx = worldX(in.getLongitudeE6() / 1E6) - cx;
                // the nearer copy of the world across the date line
                if (dx > world / 2) dx -= world;
                if (dx < -world / 2) dx += world;
                out.set((int) Math.round(dx + w / 2.0), (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - cy + h / 2.0));
                return out;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                double wx = cx + x - w / 2.0;
                double wy = cy + y - h / 2.0;
                double lon = wx / world * 360 - 180;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
                lon = ((lon + 180) % 360 + 360) % 360 - 180;
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay o : new ArrayList<>(mOverlays)) o.draw(canvas, this, true);
        for (Overlay o : new ArrayList<>(mOverlays)) o.draw(canvas, this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(ev, this)) return true;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = mLastY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > slop || Math.abs(ev.getY() - mDownY) > slop) mDragging = true;
                if (mDragging) {
                    mController.scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    GeoPoint p = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(p, this)) break;
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}

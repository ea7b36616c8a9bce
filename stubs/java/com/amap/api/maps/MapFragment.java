// Stand-in for the AMap SDK (com.amap.api): the fragment that shows the map: markers on a plain
// background, drags move the camera, a tap on a marker reports it.
package com.amap.api.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private MapSurface mSurface;
    private AMap mMap;

    public AMap getMap() {
        if (mSurface == null && getActivity() != null) mSurface = new MapSurface(getActivity());
        if (mMap == null && mSurface != null) mMap = new AMap(mSurface);
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMap();
        return mSurface;
    }

    private class MapSurface extends View {
        private boolean mLoaded;
        private float mLastX, mLastY, mDownX, mDownY;

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(0xFFE6E4E0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (!mLoaded && r > l && b > t) {
                mLoaded = true;
                post(() -> mMap.loaded());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection p = mMap.getProjection();
            for (Marker m : new ArrayList<>(mMap.markers())) {
                Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap();
                // A marker with no icon is skipped here, while the AMap SDK draws its default
                // marker image for it.
                if (b == null) continue;
                Point pt = p.toScreenLocation(m.getPosition());
                canvas.drawBitmap(b, pt.x - b.getWidth() / 2f, pt.y - b.getHeight(), null);
            }
        }

        /**
         * Only one-pointer drags and taps are handled, so pinching does not zoom here, which the
         * AMap SDK map does by default.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = mLastX = ev.getX();
                    mDownY = mLastY = ev.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mMap.moveCamera(CameraUpdateFactory.scrollBy(mLastX - ev.getX(), mLastY - ev.getY()));
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(ev.getX() - mDownX) < 10 && Math.abs(ev.getY() - mDownY) < 10) {
                        Marker hit = hit((int) ev.getX(), (int) ev.getY());
                        if (hit != null) mMap.clickMarker(hit);
                    }
                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }

        private Marker hit(int x, int y) {
            Projection p = mMap.getProjection();
            List<Marker> markers = mMap.markers();
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker m = markers.get(i);
                Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap();
                int w = b == null ? 40 : b.getWidth(), h = b == null ? 40 : b.getHeight();
                Point pt = p.toScreenLocation(m.getPosition());
                if (x >= pt.x - w / 2 && x <= pt.x + w / 2 && y >= pt.y - h && y <= pt.y) return m;
            }
            return null;
        }
    }
}

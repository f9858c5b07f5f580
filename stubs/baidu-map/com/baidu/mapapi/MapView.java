// Stand-in for the map SDK's MapView: a plain ViewGroup (no map tiles) that keeps a centre and zoom,
// places child views at their GeoPoints, draws its overlays, pans on drag and zooms on double tap.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain ViewGroup with a fixed background colour and no map tiles, unlike the SDK's MapView,
 * which draws the map itself. It keeps a centre and zoom that Projection reads, places children at
 * their GeoPoints in onLayout, draws the overlays in onDraw, pans on drag and zooms in one level
 * on a double tap.
 */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 3, MAX_ZOOM = 18;
    final GeoPoint center = new GeoPoint(30274000, 120155000);
    private int zoom = 12;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKMapViewListener mapViewListener;
    private boolean doubleClickZooming;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private long lastTapTime;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setBackgroundColor(0xFFEAE6DC);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * The argument is ignored, so no zoom buttons ever appear, unlike the SDK, which shows them
     * when on is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Ignored here, so overlays are always drawn, unlike the SDK, where this decides whether they
     * are drawn during a zoom.
     */
    public void setDrawOverlayWhenZooming(boolean on) {
    }

    public void setDoubleClickZooming(boolean on) {
        doubleClickZooming = on;
    }

    public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
        mapViewListener = listener;
    }

    boolean setZoom(int level) {
        int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        boolean changed = z != zoom;
        zoom = z;
        requestLayout();
        invalidate();
        return changed;
    }

    /** Moves the centre at once; the Runnable and the move listener run afterwards on the main thread. */
    void moveTo(GeoPoint point, final Runnable done) {
        center.setLatitudeE6(point.getLatitudeE6());
        center.setLongitudeE6(point.getLongitudeE6());
        requestLayout();
        invalidate();
        handler.post(() -> {
            if (done != null) {
                done.run();
            }
            moveFinished();
        });
    }

    private void moveFinished() {
        if (mapViewListener != null) {
            mapViewListener.onMapMoveFinish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                dragging |= Math.abs(x - downX) > slop || Math.abs(y - downY) > slop;
                if (dragging) {
                    int dx = (int) (x - lastX), dy = (int) (y - lastY);
                    GeoPoint p = projection.fromPixels(getWidth() / 2 - dx, getHeight() / 2 - dy);
                    center.setLatitudeE6(p.getLatitudeE6());
                    center.setLongitudeE6(p.getLongitudeE6());
                    lastX += dx;
                    lastY += dy;
                    requestLayout();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    moveFinished();
                } else if (doubleClickZooming && e.getEventTime() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                    lastTapTime = 0;
                    controller.zoomIn();
                } else {
                    lastTapTime = e.getEventTime();
                    GeoPoint p = projection.fromPixels((int) x, (int) y);
                    for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(p, this); i--) {
                    }
                }
                break;
        }
        super.onTouchEvent(e);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay o : overlays) {
            o.draw(canvas, this, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        Rect out = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.point != null) {
                projection.toPixels(lp.point, p);
            } else {
                p.set(lp.x, lp.y);
            }
            Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(), new Rect(p.x, p.y, p.x, p.y), out);
            child.layout(out.left, out.top, out.right, out.bottom);
        }
    }

    /** Places a child with its alignment (Gravity bits) either at a GeoPoint, following the map, or at a fixed pixel. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        public int x, y, alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }

        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}

package com.navercorp.volleyextensions.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Stand-in for the volley-extensions zoomable image view (the served volley-extensions lacks the
 * zoom classes): a NetworkImageView that loads its URL through Volley, fits the image in the view,
 * zooms with a pinch (1x to 4x) and pans with a drag.
 */
public class ZoomableNetworkImageView extends NetworkImageView implements ZoomableComponent {
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;
    private float zoomLevel = 1f;
    private float focusX;
    private float focusY;
    private float panX;
    private float panY;

    public ZoomableNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoomLevel * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panTo(panX - distanceX, panY - distanceY);
                return true;
            }
        });
    }

    @Override
    public void zoomTo(float factor, float focusX, float focusY) {
        zoomLevel = Math.max(1f, Math.min(MAX_ZOOM, factor));
        this.focusX = focusX;
        this.focusY = focusY;
        applyZoom();
    }

    @Override
    public void panTo(float dx, float dy) {
        panX = dx;
        panY = dy;
        applyZoom();
    }

    @Override
    public float getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public ZoomInfo save() {
        return new ZoomInfo(zoomLevel, panX, panY);
    }

    @Override
    public void restore(ZoomInfo info) {
        zoomLevel = info.zoomLevel;
        panTo(info.panX, info.panY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    private void applyZoom() {
        Drawable drawable = getDrawable();
        // Called from the super constructor before the fields are set.
        if (matrix == null || drawable == null || getWidth() == 0) return;
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postScale(zoomLevel, zoomLevel, focusX, focusY);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }
}

/*
 * Keeps all view state in mMatrix and mZoom. mMatrix maps drawable pixels into the view, and mZoom
 * is the scale relative to the fitted image. setZoom rebuilds the fitted matrix and then calls
 * zoomBy, which applies a relative factor. Pinch and double tap go through zoomBy, while a scroll
 * translates the matrix directly. Every change ends in applyMatrix, which clamps the position and
 * hands the matrix to the view. canScrollHorizontally maps the same rectangle to tell the parent
 * whether the image can still move.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed with a pinch or a double tap and then panned.
 * While it is not zoomed, or is panned to an edge, horizontal swipes are left to the parent (a
 * ViewPager turns the page).
 */
public class TouchImageView extends ImageView {
    /**
     * The zoom is clamped between 1 and this value, so the image can never shrink below the fitted
     * size.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mImageRect = new RectF();
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With MATRIX, ImageView draws using the matrix passed to setImageMatrix instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so successive calls multiply
                // mZoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning happens only while zoomed; a fitted image stays centred.
                if (mZoom > 1f) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to make the image follow the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles between the two states: zoomed resets to fit, and fitted
                // zooms 2x around the tap.
                if (mZoom > 1f) {
                    setZoom(1f);
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /**
     * Sets the zoom, centred on the middle of the view. 1 shows the whole image fitted to the
     * view.
     */
    public void setZoom(float zoom) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mMatrix.reset();
        // If there is no drawable, no size yet, or no intrinsic size, the matrix stays at
        // identity.
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER fits the whole image, keeping its aspect ratio: a 2000x1000 image in a
            // 1000x1000 area scales by 0.5 to 1000x500 and moves down 250.
            mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        // The matrix is now at the fitted scale, so mZoom is reset to 1 and the requested zoom is
        // reapplied as a factor.
        mZoom = 1f;
        zoomBy(zoom, width / 2f, height / 2f);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // For example, with mZoom 3 and a pinch factor of 2, 6 clamps to 4, so the matrix scales
        // by 4/3 rather than 2.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        // Scaling about the focus keeps the point under the fingers or the tap fixed.
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
        mZoom = zoom;
        applyMatrix();
    }

    /**
     * Keeps the image on screen: centred along a side where it is smaller than the view, and
     * with no gap at the edges where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Mapping the drawable bounds through the matrix gives the image's current rectangle
            // in the view.
            mMatrix.mapRect(mImageRect);
            mMatrix.postTranslate(offset(mImageRect.left, mImageRect.right, width),
                    offset(mImageRect.top, mImageRect.bottom, height));
        }
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        // For example, with size 1000: start 100 and end 400 gives (1000-300)/2-100 = 250, which
        // centres the image; start 50 on a larger image gives -50; start -500 and end 800 gives
        // 200, which closes the gap at the end.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can call this before init has created the detectors; the null
        // check skips that early call.
        if (mScaleDetector != null) {
            setZoom(1f);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a size change the fit is rebuilt and the current zoom is kept, but the pan returns
        // to the centre.
        setZoom(mZoom);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // When the image is not zoomed, it reports that it cannot scroll, so the parent takes
        // horizontal swipes.
        if (mZoom <= 1f || getDrawable() == null) {
            return false;
        }
        mImageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        mMatrix.mapRect(mImageRect);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The 1px margin stops float rounding at an edge from being reported as room to scroll.
        return direction < 0 ? mImageRect.left < -1 : mImageRect.right > width + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}

/*
 * Draws a rounded fill and outline behind the text on each draw pass. Every constructor calls
 * init, which makes two anti-aliased paints: one for the fill and one for a 2dp outline. The two
 * setters recolour a paint and ask for a redraw. Both colours start at 0, which is transparent, so
 * the badge shows only once a colour is set.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text drawn inside a round badge: a pill (a circle for a square view) filled with the solid
 * colour and outlined with the stroke colour.
 */
public class CircularTextView extends TextView {
    private Paint mSolidPaint;
    private Paint mStrokePaint;
    private final RectF mBounds = new RectF();

    public CircularTextView(Context context) {
        super(context);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSolidPaint.setColor(0);
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mStrokePaint.setColor(0);
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setSolidColor(int color) {
        mSolidPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so insetting by half its width keeps the outline
        // inside the view: at density 2 the stroke is 4px, and a 40x40 view gets bounds 2..38.
        float inset = mStrokePaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A radius of half the height makes the short ends fully round.
        float radius = mBounds.height() / 2;
        // The fill is drawn first, then the outline, then the text from super.onDraw, so each
        // layer sits on top of the one before.
        canvas.drawRoundRect(mBounds, radius, radius, mSolidPaint);
        canvas.drawRoundRect(mBounds, radius, radius, mStrokePaint);
        super.onDraw(canvas);
    }
}

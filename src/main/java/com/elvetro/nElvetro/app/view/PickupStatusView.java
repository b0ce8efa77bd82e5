/*
 * Draws a three-step pickup progress bar: three outlined circles joined by grey connectors, with a
 * label under each step. The steps up to the current Pickup.State are filled and their connectors
 * are redrawn in blue. All geometry comes from the view size in onDraw, and setStatus stores the
 * state and triggers a redraw. Paints and label strings are set up once in init, while colours,
 * stroke widths and text sizes are applied again on every draw.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Pickup;

public class PickupStatusView extends View {
    private Paint mStrokePaint;
    private Paint mFillPaint;
    private Pickup.State mState;
    private TextPaint mTextPaintLeft;
    private TextPaint mTextPaintCenter;
    private TextPaint mTextPaintRight;
    private String mInProgressString;
    private String mReadyString;
    private String mPickedUpString;

    public PickupStatusView(Context context) {
        super(context);
        // Each constructor starts in InProgress, so the view has a state to draw before setStatus
        // is called.
        mState = Pickup.State.InProgress;
        init();
    }

    public PickupStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mState = Pickup.State.InProgress;
        init();
    }

    public PickupStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mState = Pickup.State.InProgress;
        init();
    }

    private void init() {
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color_border));
        mStrokePaint.setStrokeWidth(1);
        mStrokePaint.setAntiAlias(true);

        mTextPaintLeft = new TextPaint();
        mTextPaintLeft.setAntiAlias(true);
        mTextPaintCenter = new TextPaint();
        mTextPaintCenter.setAntiAlias(true);
        mTextPaintRight = new TextPaint();
        mTextPaintRight.setAntiAlias(true);

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFillPaint.setStrokeWidth(3);
        mFillPaint.setColor(getResources().getColor(R.color.cs_primary));
        mFillPaint.setAntiAlias(true);

        mInProgressString = getResources().getString(R.string.action_order_placed);
        mReadyString = getResources().getString(R.string.label_ready_for_pickup);
        mPickedUpString = getResources().getString(R.string.label_picked_up);
    }

    public void setStatus(Pickup.State state) {
        mState = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width is split into eighths and height into twelfths. Example: 800 by 120 gives
        // marginWidth 100 and marginHeight 10, so circles of radius 10 sit at x 100, 400 and 700
        // with y 30, and the labels have baseline 70 and size 20.
        float marginWidth = getWidth() / 8.0f;
        float marginHeight = getHeight() / 12.0f;
        // dx equals the circle radius, so connectors run from edge to edge and do not cross into
        // the circles.
        float dx = 1 * marginHeight;
        float cy = 3 * marginHeight;
        float cx1 = marginWidth;
        float cx2 = marginWidth * 4;
        float cx3 = marginWidth * 7;
        // The connectors below recolour and widen mStrokePaint, so the outlines reset it first.
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color_border));
        mStrokePaint.setStrokeWidth(1);
        canvas.drawCircle(cx1, cy, marginHeight, mStrokePaint);
        canvas.drawCircle(cx2, cy, marginHeight, mStrokePaint);
        canvas.drawCircle(cx3, cy, marginHeight, mStrokePaint);
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color));
        // Connector width is one pixel less than the radius, which is 9 in the example.
        mStrokePaint.setStrokeWidth(marginHeight - 1);
        canvas.drawLine(cx1 + dx, cy, cx2 - dx, cy, mStrokePaint);
        canvas.drawLine(cx2 + dx, cy, cx3 - dx, cy, mStrokePaint);
        Paint paint = new Paint();
        // Set before the switch so the connectors redrawn for reached steps come out blue over the
        // grey ones.
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color_blue));
        // Each state fills its own circle and all earlier ones. It gives reached labels the label
        // colour and later ones the border colour. A state not listed leaves every circle unfilled
        // and keeps the previous text colours.
        switch (mState) {
            case InProgress:
                canvas.drawCircle(cx1, cy, marginHeight, mFillPaint);
                mTextPaintLeft.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintCenter.setColor(getResources().getColor(R.color.stroke_color_border));
                mTextPaintRight.setColor(getResources().getColor(R.color.stroke_color_border));
                break;
            case Ready:
                canvas.drawCircle(cx1, cy, marginHeight, mFillPaint);
                canvas.drawCircle(cx2, cy, marginHeight, mFillPaint);
                canvas.drawLine(cx1 + dx, cy, cx2 - dx, cy, mStrokePaint);
                mTextPaintLeft.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintCenter.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintRight.setColor(getResources().getColor(R.color.stroke_color_border));
                break;
            case Completed:
                canvas.drawCircle(cx1, cy, marginHeight, mFillPaint);
                canvas.drawCircle(cx2, cy, marginHeight, mFillPaint);
                canvas.drawCircle(cx3, cy, marginHeight, mFillPaint);
                canvas.drawLine(cx1 + dx, cy, cx2 - dx, cy, mStrokePaint);
                canvas.drawLine(cx2 + dx, cy, cx3 - dx, cy, mStrokePaint);
                mTextPaintLeft.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintCenter.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintRight.setColor(getResources().getColor(R.color.cs_label_color));
                break;
            default:
                break;
        }
        // The first label is left-aligned a tenth of a margin from the left edge, and the last is
        // right-aligned the same distance from the right. The middle one is centred on the middle
        // circle, so the outer labels stay inside the view even when they are wider than a margin.
        float textDx = marginWidth * 0.1f;
        float dy = 7 * marginHeight;

        mTextPaintLeft.setTextSize(marginHeight * 2);
        mTextPaintLeft.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mInProgressString, textDx, dy, mTextPaintLeft);
        mTextPaintCenter.setTextSize(marginHeight * 2);
        mTextPaintCenter.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mReadyString, cx2, dy, mTextPaintCenter);
        mTextPaintRight.setTextSize(marginHeight * 2);
        mTextPaintRight.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mPickedUpString, getWidth() - textDx, dy, mTextPaintRight);

    }
}

/*
 * Draws a four-step delivery progress bar: four outlined circles spaced evenly across the width,
 * joined by grey bars, with a label under each step. setStatus stores the current step and
 * requests a redraw. onDraw then fills the circles up to that step, turns the bars between them
 * blue, and gives the current step's label its own colour while the other labels take the border
 * colour. Geometry is recomputed on each draw from the view's width and height, and the shared
 * paint fields are changed during drawing.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.elvetro.nElvetro.R;

/**
 * This custom view is used to draw the Delivery status on the screen.
 */

public class PickupStatusViewDelivery extends View {
    /**
     * mStrokePaint is given a new colour and width during each onDraw, so the settings from init
     * only hold until the first draw.
     */
    private Paint mStrokePaint, mFillPaint;
    /**
     * There is one text paint per label, so the switch in onDraw can colour each label on its own.
     */
    private TextPaint mTextPaintLeft, mTextPaintRight, mTextPaintCenter, mTextPaintCenterOne;
    /**
     * The current step, expected to be 1 to 4; 0, the default, or any other value fills no circles
     * and leaves the label paints with their last colours.
     */
    private int mState;

    public PickupStatusViewDelivery(Context context) {
        super(context);
        init();
    }

    public PickupStatusViewDelivery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickupStatusViewDelivery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color_border));
        mStrokePaint.setStrokeWidth(1.0f); // stroke width is in pixels
        mStrokePaint.setAntiAlias(true);

        mTextPaintLeft = new TextPaint();
        mTextPaintLeft.setAntiAlias(true);

        mTextPaintCenter = new TextPaint();
        mTextPaintCenter.setAntiAlias(true);

        mTextPaintCenterOne = new TextPaint();
        mTextPaintCenterOne.setAntiAlias(true);

        mTextPaintRight = new TextPaint();
        mTextPaintRight.setAntiAlias(true);

        // FILL_AND_STROKE at width 3 pushes the filled disc about 1.5 px past the radius, so it
        // covers the 1 px outline drawn beneath it.
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFillPaint.setStrokeWidth(3.0f);
        mFillPaint.setColor(getResources().getColor(R.color.cs_primary));
        mFillPaint.setAntiAlias(true);
    }

    /**
     * invalidate schedules onDraw, which reads mState.
     */
    public void setStatus(int state) {
        this.mState = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is the horizontal unit: circle centres sit at odd multiples of width/8, so for a
        // width of 800 they fall at 100, 300, 500 and 700.
        float cRadius = getWidth() / 8.0f;

        // This is the vertical unit: for a height of 120 the circle radius is 10, the circles
        // centre at y 30, and the labels start at baseline 70.
        float tempRadius = getHeight() / 12.0f;
        // Bars start and stop one radius from each centre so they meet the circle edges; at radius
        // 10 the first bar runs from x 110 to x 290.
        float padding = tempRadius * 1.0f;
        float circleCenterY = tempRadius * 3.0f;


        Float topCircle = cRadius;
        Float leftCircle = cRadius * 3.0f;
        Float centerCircle = cRadius * 5.0f;
        Float rightCircle = cRadius * 7.0f;

        //border circles; the connecting lines below recolour and widen mStrokePaint, so reset it first
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color_border));
        mStrokePaint.setStrokeWidth(1.0f);
        canvas.drawCircle(topCircle, circleCenterY, tempRadius, mStrokePaint);
        canvas.drawCircle(leftCircle, circleCenterY, tempRadius, mStrokePaint);
        canvas.drawCircle(centerCircle, circleCenterY, tempRadius, mStrokePaint);
        canvas.drawCircle(rightCircle, circleCenterY, tempRadius, mStrokePaint);


        //draw connecting lines
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color));
        // The bar is one pixel thinner than the radius, so 9 px for radius 10.
        mStrokePaint.setStrokeWidth(tempRadius - 1.0f);

        canvas.drawLine(topCircle + padding, circleCenterY, leftCircle - padding, circleCenterY, mStrokePaint);
        canvas.drawLine(leftCircle + padding, circleCenterY, centerCircle - padding, circleCenterY, mStrokePaint);
        canvas.drawLine(centerCircle + padding, circleCenterY, rightCircle - padding, circleCenterY, mStrokePaint);


        // smallPaint is the same object as mStrokePaint, so it keeps the bar width set above and
        // takes the blue set next; the grey bars already drawn are unaffected.
        Paint smallPaint = mStrokePaint;
        mStrokePaint.setColor(getResources().getColor(R.color.stroke_color_blue));


        // Each case fills the circles up to the current step and redraws the bars between them in
        // blue; only the current step's label gets cs_label_color.
        switch (mState) {
            case 1:

                canvas.drawCircle(topCircle, circleCenterY, tempRadius, mFillPaint);

                mTextPaintLeft.setColor(getResources().getColor(R.color.cs_label_color));

                mTextPaintCenter.setColor(getResources().getColor(R.color.stroke_color_border));
                mTextPaintCenterOne.setColor(getResources().getColor(R.color.stroke_color_border));

                mTextPaintRight.setColor(getResources().getColor(R.color.stroke_color_border));
                break;
            case 2:
                canvas.drawCircle(topCircle, circleCenterY, tempRadius, mFillPaint);
                canvas.drawCircle(leftCircle, circleCenterY, tempRadius, mFillPaint);

                canvas.drawLine(topCircle + padding, circleCenterY, leftCircle - padding, circleCenterY, smallPaint);

                mTextPaintLeft.setColor(getResources().getColor(R.color.stroke_color_border));

                mTextPaintCenter.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintCenterOne.setColor(getResources().getColor(R.color.stroke_color_border));

                mTextPaintRight.setColor(getResources().getColor(R.color.stroke_color_border));
                break;
            case 3:

                canvas.drawCircle(topCircle, circleCenterY, tempRadius, mFillPaint);
                canvas.drawCircle(leftCircle, circleCenterY, tempRadius, mFillPaint);
                canvas.drawCircle(centerCircle, circleCenterY, tempRadius, mFillPaint);


                canvas.drawLine(topCircle + padding, circleCenterY, leftCircle - padding, circleCenterY, smallPaint);
                canvas.drawLine(leftCircle + padding, circleCenterY, centerCircle - padding, circleCenterY, smallPaint);


                mTextPaintLeft.setColor(getResources().getColor(R.color.stroke_color_border));
                mTextPaintCenter.setColor(getResources().getColor(R.color.stroke_color_border));

                mTextPaintCenterOne.setColor(getResources().getColor(R.color.cs_label_color));
                mTextPaintRight.setColor(getResources().getColor(R.color.stroke_color_border));
                break;
            case 4:

                canvas.drawCircle(topCircle, circleCenterY, tempRadius, mFillPaint);
                canvas.drawCircle(leftCircle, circleCenterY, tempRadius, mFillPaint);
                canvas.drawCircle(centerCircle, circleCenterY, tempRadius, mFillPaint);
                canvas.drawCircle(rightCircle, circleCenterY, tempRadius, mFillPaint);

                canvas.drawLine(topCircle + padding, circleCenterY, leftCircle - padding, circleCenterY, smallPaint);
                canvas.drawLine(leftCircle + padding, circleCenterY, centerCircle - padding, circleCenterY, smallPaint);
                canvas.drawLine(centerCircle + padding, circleCenterY, rightCircle - padding, circleCenterY, smallPaint);


                mTextPaintLeft.setColor(getResources().getColor(R.color.stroke_color_border));
                mTextPaintCenter.setColor(getResources().getColor(R.color.stroke_color_border));
                mTextPaintCenterOne.setColor(getResources().getColor(R.color.stroke_color_border));

                mTextPaintRight.setColor(getResources().getColor(R.color.cs_label_color));
                break;


        }
        // The left label starts at 0.6 of the horizontal unit and the right label ends 0.2 of it
        // before the right edge, so for a width of 800 that is x 60 and x 780.
        float nPadding = cRadius * 0.6f;
        float mPadding = cRadius * 0.2f;
        // drawText takes a baseline y, and the second line sits one text size (twice the radius)
        // below the first.
        Float topText = tempRadius * 7.0f;
        Float topTextSmall = tempRadius * 2.0f;
        // The text size is set on each draw because it scales with the height.
        mTextPaintLeft.setTextSize(2 * tempRadius);
        mTextPaintLeft.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Order", nPadding, topText, mTextPaintLeft);
        canvas.drawText("Placed", nPadding, topText + topTextSmall, mTextPaintLeft);

        mTextPaintCenter.setTextSize(2 * tempRadius);

        mTextPaintCenter.setTextAlign(Paint.Align.CENTER);
        // The middle labels are centred under their circles, while the first and last are left-
        // and right-aligned so they stay inside the view.
        canvas.drawText("Ready for", leftCircle, topText, mTextPaintCenter);
        canvas.drawText("Delivery", leftCircle, topText + topTextSmall, mTextPaintCenter);


        mTextPaintCenterOne.setTextSize(2 * tempRadius);
        mTextPaintCenterOne.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("On its way", centerCircle, topText, mTextPaintCenterOne);
        canvas.drawText("to you", centerCircle, topText + topTextSmall, mTextPaintCenterOne);

        mTextPaintRight.setTextSize(2 * tempRadius);
        mTextPaintRight.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Delivered", getWidth() - mPadding, topText, mTextPaintRight);

    }

}

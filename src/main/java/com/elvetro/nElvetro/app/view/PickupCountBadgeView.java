/*
 * Each constructor calls init, which gives the view an oval background in the badge colour,
 * centred white text, and a square minimum size. A single digit therefore gets a circle. Longer
 * counts widen the view, which stretches the oval.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.elvetro.nElvetro.R;

/**
 * The number of active orders, in white on a round badge.
 */
public class PickupCountBadgeView extends TextView {

    public PickupCountBadgeView(Context context) {
        super(context);
        init();
    }

    public PickupCountBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickupCountBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(ContextCompat.getColor(getContext(), R.color.cs_badge_color));
        setBackground(background);
        setTextColor(ContextCompat.getColor(getContext(), R.color.cs_white));
        setGravity(Gravity.CENTER);
        // The 22dp minimum is converted to pixels and rounded: at density 3 it is 66px for both
        // width and height.
        int size = Math.round(22 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
    }
}

package com.elvetro.nElvetro.app.view.bottomnavigationbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A count on a round badge at the top of a BottomBar tab. It shows only while the count is above
 * zero.
 */
public class BottomBarBadge extends TextView {
    private final int mColor;
    private final int mCount;

    BottomBarBadge(Context context, int color, int count) {
        super(context);
        mColor = color;
        mCount = count;
    }

    /**
     * Gives the badge its look and shows the count it was made with.
     */
    public void init() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(mColor);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int size = Math.round(18 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
        setCartItemCount(mCount);
    }

    public void setCartItemCount(int count) {
        setText(String.valueOf(count));
        if (count > 0) {
            show();
        } else {
            hide();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}

/*
 * A search suggestion's text and highlight ranges, turned on first request into a Spannable that
 * colours each range and is reused afterwards.
 */
package com.elvetro.nElvetro.model;

import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;

public class Suggestion {

    public String q;

    public int[][] highlights;

    /**
     * The colour is read once, when the class loads, from the application context.
     */
    private static ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat
            .getColor(Elvetro.getApp().getBaseContext(), R.color.cs_search_suggestion_item_highlighted));

    private SpannableString mSpannable;

    public Spannable getSpannable() {
        if (mSpannable == null) {
            mSpannable = new SpannableString(q);
            if (highlights != null) {
                for (int[] hl : highlights) {
                    // Each range is [start, end), so {0, 3} colours the first three characters; a
                    // new span is made per range because reusing one span object would move it
                    // instead of adding another.
                    mSpannable.setSpan(new ForegroundColorSpan(colorSpan.getForegroundColor()), hl[0], hl[1], Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return mSpannable;
    }
}

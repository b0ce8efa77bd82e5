/*
 * Each time the dialog starts, after the superclass has set up its views, this sets the sheet's
 * BottomSheetBehavior to expanded.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

/**
 * A bottom sheet dialog that opens fully expanded, so its whole list shows at once.
 */
public class CustomBottomSheet extends BottomSheetDialog {

    public CustomBottomSheet(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // design_bottom_sheet is the support design library's container for the dialog content; if
        // it is not found, the sheet keeps its default state.
        View sheet = findViewById(android.support.design.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}

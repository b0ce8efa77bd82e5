package com.elvetro.nElvetro.app.view.bottomnavigationbar;

/**
 * Definition for a callback to be invoked when bottom bar item is tapped.
 * <li/>onTabSelected : Occurs when new tab is selected.
 * <li/>onTabReSelected : Occurs when user taps a tab that is already selected.
 */
public interface OnTabClickListener {
    /**
     * Called when a tab has been selected.
     *
     * @param position position index of tab that has been selected
     */
    void onTabSelected(int position);
    /**
     * Called when a tab that is already selected is tapped.
     *
     * @param position position index of tab that has been reselected
     */
    void onTabReSelected(int position);
}

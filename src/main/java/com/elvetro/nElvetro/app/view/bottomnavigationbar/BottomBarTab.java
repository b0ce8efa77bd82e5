package com.elvetro.nElvetro.app.view.bottomnavigationbar;

import android.support.annotation.DrawableRes;

/**
 * One tab of the BottomBar: an icon and a title.
 */
public class BottomBarTab extends BottomBarItemBase {

    public BottomBarTab(@DrawableRes int iconResource, String title) {
        this.iconResource = iconResource;
        this.title = title;
    }
}

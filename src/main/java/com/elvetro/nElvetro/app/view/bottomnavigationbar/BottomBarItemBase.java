package com.elvetro.nElvetro.app.view.bottomnavigationbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Base class for each menu item of BottomBar.
 */
class BottomBarItemBase {
    protected Drawable icon;
    protected int iconResource;

    protected String title;
    protected int titleResource;

    /**
     * Gets title with the given context.
     * @param context context to be used for retrieving string resource
     * @return title
     */
    protected String getTitle(Context context) {
        // A non-zero resource id wins over the plain string, and 0 means no resource was set.
        return titleResource != 0 ? context.getString(titleResource) : this.title;
    }

    /**
     * Gets icon with the given context.
     * @param context context to be used for retrieving drawable resource
     * @return icon
     */
    protected Drawable getIcon(Context context) {
        // With a resource set, the drawable is loaded again on each call rather than using the
        // stored icon.
        return iconResource != 0 ? ContextCompat.getDrawable(context, iconResource) : this.icon;
    }
}

package com.elvetro.nElvetro.app.view.bottomnavigationbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.model.Pickup;
import com.squareup.picasso.Picasso;

/**
 * A row of tabs at the bottom of an activity, with a pickup status strip above it. A tap on a tab
 * selects it and tells the OnTabClickListener; a tap on the strip opens the pickup it shows.
 */
public class BottomBar extends LinearLayout {
    private BottomBarTab[] mItems = new BottomBarTab[0];
    private final LinearLayout mTabContainer;
    private final LinearLayout mStatusBar;
    private final ImageView mStatusImage;
    private final TextView mStatusTitle;
    private final TextView mStatusText;
    private int mCurrentTabPosition;
    private int mActiveTabColor;
    private final int mInactiveTabColor;
    private OnTabClickListener mListener;
    private StoreListActivity mStatusActivity;

    private BottomBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mActiveTabColor = ContextCompat.getColor(context, R.color.cs_primary);
        mInactiveTabColor = ContextCompat.getColor(context, R.color.cs_label_color_secondary);

        mStatusBar = new LinearLayout(context);
        mStatusBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        mStatusBar.setPadding(padding, padding, padding, padding);
        mStatusBar.setBackgroundColor(ContextCompat.getColor(context, R.color.cs_light_gray_dim));
        mStatusBar.setVisibility(GONE);
        mStatusBar.setOnClickListener(v -> mStatusActivity.fixPickupIssue());
        mStatusImage = new ImageView(context);
        mStatusBar.addView(mStatusImage, new LayoutParams(dp(40), dp(40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        mStatusTitle = new TextView(context);
        mStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mStatusText = new TextView(context);
        mStatusText.setTextColor(ContextCompat.getColor(context, R.color.cs_label_color));
        texts.addView(mStatusTitle);
        texts.addView(mStatusText);
        mStatusBar.addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(mStatusBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTabContainer = new LinearLayout(context);
        mTabContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.cs_white));
        addView(mTabContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
    }

    /**
     * Puts a new BottomBar under the activity's content view, which keeps the rest of the height.
     * Call it after setContentView.
     */
    public static BottomBar attach(Activity activity, Bundle savedInstanceState) {
        ViewGroup contentFrame = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentFrame.getChildAt(0);
        contentFrame.removeView(content);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(VERTICAL);
        root.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        BottomBar bottomBar = new BottomBar(activity);
        root.addView(bottomBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentFrame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return bottomBar;
    }

    /**
     * The tabs share the width equally and always show their titles; this is the only mode.
     */
    public void useFixedMode() {
    }

    public void setItems(BottomBarTab... items) {
        mItems = items;
    }

    public void setActiveTabColor(int color) {
        mActiveTabColor = color;
    }

    /**
     * Makes the tab views of the items, with the current tab highlighted.
     */
    public void init() {
        mTabContainer.removeAllViews();
        for (int i = 0; i < mItems.length; i++) {
            FrameLayout tab = new FrameLayout(getContext());
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(mItems[i].getIcon(getContext()));
            content.addView(icon, new LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(getContext());
            title.setText(mItems[i].getTitle(getContext()));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            content.addView(title, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tab.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            int position = i;
            tab.setOnClickListener(v -> selectTabAtPosition(position, true));
            mTabContainer.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(mCurrentTabPosition, false);
    }

    /**
     * Puts a badge with the count on the top right of the tab's icon. The colour is a resource.
     */
    public BottomBarBadge makeBadgeForTabAt(int position, @ColorRes int colorResource, int count) {
        BottomBarBadge badge = new BottomBarBadge(getContext(), ContextCompat.getColor(getContext(), colorResource), count);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.leftMargin = dp(20);
        params.topMargin = dp(2);
        ((FrameLayout) mTabContainer.getChildAt(position)).addView(badge, params);
        return badge;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }

    /**
     * Selects the tab and tells the listener: onTabReSelected when it was the current tab
     * already, onTabSelected otherwise.
     */
    public void selectTabAtPosition(int position, boolean animate) {
        boolean reselected = position == mCurrentTabPosition;
        selectTab(position, animate);
        if (mListener != null) {
            if (reselected) {
                mListener.onTabReSelected(position);
            } else {
                mListener.onTabSelected(position);
            }
        }
    }

    /**
     * Highlights the tab as the current one, without telling the listener.
     */
    public void selectTab(int position, boolean animate) {
        mCurrentTabPosition = position;
        for (int i = 0; i < mTabContainer.getChildCount(); i++) {
            int color = i == position ? mActiveTabColor : mInactiveTabColor;
            LinearLayout content = (LinearLayout) ((FrameLayout) mTabContainer.getChildAt(i)).getChildAt(0);
            ((ImageView) content.getChildAt(0)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ((TextView) content.getChildAt(1)).setTextColor(color);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void hideStatusBar() {
        mStatusBar.setVisibility(GONE);
    }

    /**
     * Shows a pickup in the strip above the tabs. Kind 0 is an order in progress and 1 a ready
     * order, both with the retailer image, store, time and address. Kind 2 is an order that needs
     * review, with the warning 0 for unavailable quantities, 1 for the payment, 2 for prices and 3
     * for several of these.
     */
    public void showPickUpStatusBar(StoreListActivity activity, Uri retailerImage, int kind, int warning,
                                    String storeName, String estTime, String address, Pickup pickup) {
        mStatusActivity = activity;
        Context context = getContext();
        if (kind == 2) {
            int[] warnings = {R.string.text_change_in_items_availability, R.string.label_payment_issue,
                    R.string.text_change_in_pricing, R.string.text_change_in_pricing_and_availability};
            Picasso.with(context).cancelRequest(mStatusImage);
            mStatusImage.setImageResource(R.drawable.warning_red_small);
            mStatusTitle.setTextColor(ContextCompat.getColor(context, R.color.cs_error));
            mStatusTitle.setText(R.string.pickup_status_needs_review);
            mStatusText.setText(warnings[warning]);
        } else {
            Picasso.with(context).load(retailerImage).placeholder(R.drawable.ic_store_black).into(mStatusImage);
            mStatusTitle.setTextColor(ContextCompat.getColor(context, R.color.cs_primary));
            mStatusTitle.setText(context.getString(kind == 0 ? R.string.label_oreder_in_progress : R.string.label_oreder_ready)
                    + " · " + context.getString(R.string.label_est_time, estTime));
            mStatusText.setText(storeName + "\n" + address);
        }
        mStatusBar.setVisibility(VISIBLE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

/*
 * Shows one product inside a single content frame. The activity reads the store id, product id and
 * mall extras from its launch intent, and passes every intent extra to ProductDetailFragment as
 * its arguments. It then tints the toolbar through a two-step asynchronous lookup, from store to
 * retailer, using the caches inherited from BaseActivity, with white and black as the fallback
 * pair.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;

/**
 * Activity for displaying product details
 *
 */
public class ProductDetailActivity extends BaseActivity {

    private String mProductId;

    private String mStoreId;

    private int mallColor;

    private boolean mIsFromMall;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_frame);

        mStoreId = getIntent().getStringExtra("com.elvetro.EXTRA_STORE_ID");
        mProductId = getIntent().getStringExtra("com.elvetro.EXTRA_PRODUCT_ID");

        mIsFromMall = getIntent().getBooleanExtra("com.elvetro.EXTRA_IS_MALL_STORE", false);
        // A missing color extra yields 0, and setColor still applies that value to the toolbar
        // whenever the mall flag is set.
        mallColor = getIntent().getIntExtra("com.elvetro.EXTRA_COLOR", 0);

        hideSoftKeyboard();

        // Runs only on first creation; after a restart the fragment manager restores the existing
        // fragment, and a second commit would swap in a fresh one and drop its restored state.
        if (savedInstanceState == null) {

            final Bundle arguments = new Bundle(getIntent().getExtras());

            final Fragment fragment = Fragment.instantiate(this, ProductDetailFragment.class.getName(), arguments);

            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }

        enableToolbar(true);

        fetchRetailer();
    }

    private void fetchRetailer() {

        if(mStoreId==null) setColor(ContextCompat.getColor(this, R.color.cs_white), ContextCompat.getColor(this, R.color.cs_black));

        // Both lookups are asynchronous, and failures are only logged, so the toolbar keeps
        // whatever colors it already had.
        mStoreCache.get(mStoreId).subscribe(store -> {

            String retailerId = store.getRetailer();

            if (retailerId != null) {

                mRetailerCache.get(retailerId)
                        .subscribe(retailer -> {

                            setColor(retailer.getColor(), retailer.textColor.getColor());

                        }, throwable -> {

                            Log.e("ProductDetailActivity", "RADLOG ERROR subscribing to Retailer: " + throwable.toString());

                        });

            } else {

                // A store with no retailer falls back to the same white background and black text
                // that are used when no store id was given.
                setColor(ContextCompat.getColor(this, R.color.cs_white), ContextCompat.getColor(this, R.color.cs_black));
            }
        }, throwable -> {

            Log.e("ProductDetailActivity", "RADLOG ERROR : " + throwable.toString());

        });

    }

    /**
     * Mall launches keep the mall color for the background, but the text color always comes from
     * the argument.
     */
    private void setColor(@ColorInt int backgroundColor, @ColorInt int textColor) {

        if (mIsFromMall) {

            setToolBarColor(mallColor);

        } else {

            setToolBarColor(backgroundColor);
        }
        setToolBarTextColor(textColor);
    }
}

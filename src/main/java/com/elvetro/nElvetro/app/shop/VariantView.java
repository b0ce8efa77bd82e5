/*
 * Shows one variant's label and either its image or its value text inside a frame whose child
 * views come from its layout. The setters store data and call populateViews, which skips any child
 * not yet found. Data set before attachment is therefore shown once onAttachedToWindow looks the
 * children up.
 */
package com.elvetro.nElvetro.app.shop;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Variant;
import com.squareup.picasso.Picasso;

public class VariantView extends FrameLayout
{
    private String mVariantName;
    private Variant.ValuesEncoded mVariant;
    private TextView mLabelView;
    private TextView mValueView;
    private ImageView mImageView;

    public VariantView(Context context)
    {
        super(context);
    }

    public VariantView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VariantView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VariantView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Children are looked up only on attach, so before that each setter changes nothing
        // visible.
        mLabelView = (TextView)findViewById(R.id.variant_label);
        mValueView = (TextView)findViewById(R.id.variant_value);
        mImageView = (ImageView)findViewById(R.id.variant_image);
        populateViews();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    public void setVariantLabel(String name)
    {
        mVariantName = name;
        populateViews();
    }

    public void setVariant(Variant.ValuesEncoded variant)
    {
        mVariant = variant;
        populateViews();
    }

    private void populateViews()
    {
        if (mVariantName != null && mLabelView != null)
        {
            mLabelView.setText(mVariantName);
        }
        if (mVariant != null)
        {
            // An image URL takes priority. When it is present the image is loaded and the value
            // text is left unchanged; otherwise the value text is set.
            if (mVariant.fullImageUrl != null && mImageView != null)
            {
                Picasso.with(getContext()).load(mVariant.fullImageUrl).into(mImageView);
            }
            else if (mValueView != null)
            {
                mValueView.setText(mVariant.value);
            }
        }
    }
}

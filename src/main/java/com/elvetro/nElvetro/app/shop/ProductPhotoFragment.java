/*
 * Displays a swipeable gallery of product photos, one zoomable image per page. onCreateView reads
 * three arguments: the selected image URI, the product name and the full URI list. It builds a
 * pager whose adapter inflates a TouchImageView for each position and loads the image into it
 * through Picasso, then opens the pager on the selected image. The dot indicator is bound only for
 * lists of more than one image, and a non-empty product name becomes the host activity's title.
 */
package com.elvetro.nElvetro.app.shop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.view.TouchImageView;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used for viewing a product's photos
 */
public class ProductPhotoFragment extends CsFragment
{

    private OnFragmentInteractionListener mListener;

    private String imgUriString;

    private String productName;

    private ArrayList<String> imgUriArrayList;

    private ViewPager mImagePagerView;

    private CirclePageIndicator mPageIndicator;

    public ProductPhotoFragment() {

        super();

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.activity_product_photo, container, false);

        mImagePagerView = (ViewPager) view.findViewById(R.id.view_pager);

        mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.page_indicator);

        // Indicator styling is applied before the arguments are checked, so it is in place even
        // when the indicator stays hidden.
        mPageIndicator.setFillColor(ContextCompat.getColor(getActivity(), R.color.cs_label_color_secondary));

        mPageIndicator.setRadius(getResources().getDimension(R.dimen.small_vpi));

        if(getArguments() != null) {

            imgUriString = getArguments().getString(getString(R.string.extra_imguri));

            productName = getArguments().getString(getString(R.string.extra_product_name));

            imgUriArrayList = getArguments().getStringArrayList(getString(R.string.extra_imguri_arraylist));

            // Whenever arguments exist, the list argument must be present, because the adapter
            // reads its size and entries directly.
            mImagePagerView.setAdapter(new ImageZoomPager(imgUriArrayList));

            // indexOf gives the position of the selected URI, or -1 when it is not in the list;
            // for a one-entry list that holds it, the result is page 0.
            mImagePagerView.setCurrentItem(imgUriArrayList.indexOf(imgUriString));

            // With a single image, the indicator is never made visible or attached to the pager.
            if(imgUriArrayList.size() > 1){

                mPageIndicator.setVisibility(View.VISIBLE);

                mPageIndicator.setViewPager(mImagePagerView);

            }
        }

        //If product name is available then do action.
        if (productName != null && productName.length() > 0) {

            //set its value to action bar title.
            getActivity().setTitle(productName);
        }

        return view;
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;

    }

    @Override
    public String getScreenName() {
        return "Product Details";
    }

    public interface OnFragmentInteractionListener {}

    private class ImageZoomPager extends PagerAdapter
    {
        private final List<String> mProductImgUri;

        public ImageZoomPager(List<String> mProductImgUri) {
            this.mProductImgUri = mProductImgUri;
        }

        @Override
        public int getCount() {
            return mProductImgUri.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView view = (TouchImageView) View.inflate(getActivity(), R.layout.touch_image_view, null);
            Picasso.with(getActivity())
                    .load(mProductImgUri.get(position))
                    .placeholder(R.drawable.ic_image_black)
                    .into(view);
            container.addView(view);
            // Resets the zoom to 1, so every newly created page opens at its unzoomed scale.
            view.setZoom(1f);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }

}

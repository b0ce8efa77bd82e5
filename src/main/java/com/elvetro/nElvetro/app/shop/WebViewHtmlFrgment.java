/*
 * Shows a product's HTML in a WebView, with the product name as the activity title. On first
 * creation both strings come from the fragment arguments. After recreation they come from the
 * saved state that onSaveInstanceState writes under the two key fields.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;

public class WebViewHtmlFrgment extends CsFragment{
    private String mNutritionhtml;
    private WebView mWebView;
    private String mProductName;
    private String NUTRITION_HTML = "NutritionHtml";
    private String PRODUCT_NAME = "ProductName";
    @Override
    protected String getScreenName() {
        return mProductName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_view, null);
        mWebView = (WebView) v.findViewById(R.id.web_view);
        String mime = "text/html";
        String encoding = "utf-8";
        if(savedInstanceState == null) {
            // The argument keys are constants on the application object, separate from the
            // saved-state keys used below.
            mNutritionhtml = getArguments().getString(Elvetro.getApp().EXTRA_PRODUCT_HTML);
            mProductName = getArguments().getString(Elvetro.getApp().EXTRA_PRODUCT_NAME);
            mWebView.getSettings().setJavaScriptEnabled(true);
        }else{
            mNutritionhtml = savedInstanceState.getString(NUTRITION_HTML);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mProductName = savedInstanceState.getString(PRODUCT_NAME);
        }
        getActivity().setTitle(mProductName);
        // A null base URL and a null history URL are passed, and the HTML is loaded as UTF-8 text.
        mWebView.loadDataWithBaseURL(null,mNutritionhtml,mime,encoding,null);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so the branch above can restore them without the arguments.
        outState.putString(NUTRITION_HTML, mNutritionhtml);
        outState.putString(PRODUCT_NAME,mProductName);
    }
}

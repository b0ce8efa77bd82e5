/*
 * Walks from the store list into a product and its nutrition link, then checks what the
 * WebViewHtmlFrgment loaded into its web view, through Robolectric's web view shadow, which
 * records the last loadDataWithBaseURL call.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A product's nutrition facts, the HTML that comes with it, shown in a web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewHtmlFrgmentTest {

    @BeforeClass
    public static void startServer() {
        // Only starts the stub backend; this test reads no requests, so the server is not kept.
        TestBackend.server();
    }

    @Test
    public void nutritionLinkShowsTheProductsHtml() {
        StoreListActivity shop = Shop.open();
        RecyclerView rows = Shop.openStore(shop, "FreshMart Maple Falls Downtown").mStoreCollection;
        TestBackend.await(() -> Shop.withText(rows, "Bananas, bunch") != null);
        View card = Shop.withText(rows, "Bananas, bunch");
        // The product name is a text view inside the card; climbing parents reaches the view with
        // id itemCard, the one that takes the click.
        while (card.getId() != R.id.itemCard) {
            card = (View) card.getParent();
        }
        card.performClick();
        ProductDetailActivity product = Shop.started(shop, ProductDetailActivity.class);
        TestBackend.await(() -> Shop.withText(product.findViewById(R.id.content_frame), "Nutrition facts") != null);
        Shop.withText(product.findViewById(R.id.content_frame), "Nutrition facts").performClick();
        WebViewHtmlFrgment html = Shop.await(product, WebViewHtmlFrgment.class);
        WebView web = html.getView().findViewById(R.id.web_view);
        // Both checks read the same recorded call: first its HTML data, then its MIME type.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>Potassium</td><td>422 mg</td>"));
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
    }
}

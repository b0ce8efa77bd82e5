/*
 * Checks the full-size photo screen in two ways. It is opened by tapping the image on a product
 * screen, and directly from an intent that carries one image and the product name. From the
 * product screen, the pager holds the product's two photos with the page indicator shown. A double
 * tap on the first photo must raise the scale of its image matrix. Opened from the intent, it
 * holds one photo and takes the product name as its title.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.view.TouchImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A product's photos, full size: opened from the product's image and zoomed in with a double tap. */
@RunWith(RobolectricTestRunner.class)
public class ProductPhotoFragmentTest {

    /**
     * The backend is started for the product screen, but no request is checked, so the server is
     * not kept.
     */
    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @Test
    public void tappingThePhotoShowsThePhotosFullAndADoubleTapZoomsIn() {
        ProductDetailActivity product = Shop.product(Shop.open(), "FreshMart Maple Falls Downtown", "Honeycrisp Apples, 3 lb bag");
        ViewPager images = product.findViewById(R.id.view_pager);
        // The product's image pager must have a page before its first image can be tapped.
        TestBackend.await(() -> images.getChildCount() > 0);
        images.getChildAt(0).performClick();

        ProductPhotoFragment photos = Shop.await(product, ProductPhotoFragment.class);
        ViewPager pager = photos.getView().findViewById(R.id.view_pager);
        TestBackend.await(() -> pager.getChildCount() > 0);
        // This product has two photos, and the screen opens at the first one.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, photos.getView().findViewById(R.id.page_indicator).getVisibility());

        TouchImageView photo = (TouchImageView) pager.getChildAt(0);
        // The scale before any tap, when the photo is fitted to the view.
        float fitted = scale(photo);
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, 100 ms apart, each pressed for 50 ms, form a double tap.
        for (long at : new long[]{t, t + 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertTrue(scale(photo) > fitted);
    }

    @Test
    public void thePhotoScreenShowsThePhotoItIsOpenedWith() {
        // Opens the photo screen without a product screen, passing one image address and the title
        // text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductPhotoActivity.class)
                .putExtra("com.elvetro.EXTRA_IMG_URI", "http://cdn.pickup-media.example/products/freshmart/fm-apple-1.jpg")
                .putExtra("com.elvetro.EXTRA_PRODUCT_NAME", "Honeycrisp Apples, 3 lb bag");
        ProductPhotoActivity screen = Robolectric.buildActivity(ProductPhotoActivity.class, intent).setup().get();

        // The fragment is placed in the activity's content view, and the test waits until it is
        // there.
        TestBackend.await(() -> screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ProductPhotoFragment);
        ViewPager pager = screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.view_pager);
        TestBackend.await(() -> pager.getChildCount() > 0);
        // A single image address gives a single page.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Honeycrisp Apples, 3 lb bag", screen.getTitle().toString());
    }

    /**
     * Reads the scale factor from entry 0 of the view's 3 × 3 image matrix, the horizontal scale.
     */
    private static float scale(TouchImageView photo) {
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        return values[0];
    }
}

/*
 * Edits the quantity of one product in a store's cart, in a window with no title. The store id and
 * product come from the intent, and the cart comes from the injected CartManager. The plus and
 * minus buttons change mCount and the shown count. Remove, or minus at a count of 1, deletes the
 * product and finishes the activity. onDestroy writes any positive count back to the cart.
 */
package com.elvetro.nElvetro.app.cart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.CartProduct;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

public class UpdateQuantityActivity extends Activity {

    private ImageView buttonImageReduce;
    private ImageView buttonImageAdd;
    private TextView productName;
    private TextView countView;
    private TextView removeItem;
    private TextView mPrice;

    private Cart mCart;
    @Inject
    protected CartManager mCartManager;

    private CartProduct mProduct;
    private String mStoreId;
    private int mCount;
    private ImageView productImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the cart lookup below, which needs mCartManager.
        Elvetro.getApp().getScope().inject(this);

        mStoreId = getIntent().getStringExtra("com.elvetro.EXTRA_STORE_ID");
        mProduct =(CartProduct) getIntent().getSerializableExtra("com.elvetro.EXTRA_CART_PRODUCT");

        mCart = mCartManager.getCart(mStoreId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_update_quantity);
        // Copies the window's attributes and sets full width with content height, so the window
        // spans the screen and is only as tall as its layout.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = this.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        initViews();
    }

    private void initViews() {
        productImage = (ImageView) findViewById(R.id.imageView);
        buttonImageReduce = (ImageView) findViewById(R.id.button_reduce_quantity);
        buttonImageAdd = (ImageView) findViewById(R.id.button_add_quantity);
        productName = (TextView) findViewById(R.id.product_name);
        countView = (TextView) findViewById(R.id.count_view);
        removeItem = (TextView) findViewById(R.id.button_cart_product_remove);
        mPrice = (TextView)findViewById(R.id.priceView);
        productName.setText(mProduct.getName());
        Picasso.with(this).load(mProduct.getImageThumb()).into(productImage);
        mCount =  mProduct.getQuantity();
        countView.setText(String.valueOf(mProduct.getQuantity()));
        // A per-unit price is shown only for products with no promos, that is a null or empty
        // list; otherwise the price view is left as it is.
        if(mProduct !=null && (mProduct.getPromos() == null || (mProduct.getPromos() != null && mProduct.getPromos().size() == 0))){
            mPrice.setText(String.format("%s %s", mProduct.getFormattedEA(), getResources().getString(R.string.ea)));
        }

        buttonImageReduce.setOnClickListener(v ->{
            // Minus at 1 removes the product instead of showing 0: mCount becomes 0, so onDestroy
            // writes nothing back.
            if(mCount == 1){
                mCount = Integer.parseInt(countView.getText().toString());
                mCount--;
                if (mCart != null && mProduct != null && mCart.hasProduct(mProduct)) {
                    mCart.removeProduct(mProduct.getId());
              }
                finish();
            }else{
                // The count is re-read from countView on each tap, keeping mCount and the shown
                // number in step; for example, 3 shown becomes 2.
                mCount = Integer.parseInt(countView.getText().toString());
                mCount--;
                countView.setText(String.valueOf(mCount));
                }
            });

        removeItem.setOnClickListener(v ->{
                // 0 marks the product as removed, so onDestroy writes nothing back.
                mCount = 0;
                if (mCart != null && mProduct != null && mCart.hasProduct(mProduct)) {
                    mCart.removeProduct(mProduct.getId());
                }
                finish();
            });

            buttonImageAdd.setOnClickListener(v ->{
                // Caps the quantity at 9: at 9 a plus only shows a toast, while at 8 it shows 9.
                if(mCount == 9){
                Toast.makeText(this, "Maximum reached", Toast.LENGTH_SHORT).show();
                }else{
                    mCount = Integer.parseInt(countView.getText().toString());
                    mCount++;
                    countView.setText(String.valueOf(mCount));
                }
            });
    }

    /**
     * Every exit path but a removal commits mCount here; a removal (mCount 0) has already sent its
     * delete. For example, quantity 3 and two minus taps write 1.
     */
    @Override
    protected void onDestroy() {
        if(mCart != null && mCount > 0){
            mCart.updateQuantity(mProduct.getId(),mCount);
        }
        super.onDestroy();
    }

}

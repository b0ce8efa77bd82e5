package com.elvetro.nElvetro.app.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elvetro.nElvetro.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This activity is used for viewing a product's photo
 */
public class ProductPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_photo);

        final Intent intent = getIntent();

        final String imgUriString = intent.getStringExtra(getString(R.string.extra_imguri));

        // A missing or empty name leaves the default title.
        final String productName = intent.getStringExtra(getString(R.string.extra_product_name));

        //If product name is available then do action.
        if (productName != null && productName.length() > 0) {

            //set its value to action bar title.
            setTitle(productName);
        }

        // The photo is shown by ProductPhotoFragment, as a one-photo list over this screen.
        if (savedInstanceState == null) {
            final Bundle arguments = new Bundle(intent.getExtras());
            arguments.putStringArrayList(getString(R.string.extra_imguri_arraylist), new ArrayList<>(Collections.singletonList(imgUriString)));
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, Fragment.instantiate(this, ProductPhotoFragment.class.getName(), arguments)).commit();
        }

    }

    /**
     * Every menu item, including the up button, acts as back and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        onBackPressed();

        return true;
    }
}

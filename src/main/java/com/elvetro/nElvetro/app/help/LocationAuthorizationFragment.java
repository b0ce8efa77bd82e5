package com.elvetro.nElvetro.app.help;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

/**
 * Explains why the app needs the location and asks for the permission. Either answer ends the
 * first launch: from LocationAuthorizationActivity the store list opens, inside the store list
 * this screen goes back.
 */
public class LocationAuthorizationFragment extends CsFragment implements Callback {

    @Override
    protected String getScreenName() {
        return "Location Authorization";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_authorization, container, false);
        v.findViewById(R.id.button_allow_location).setOnClickListener(view -> requestPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        return v;
    }

    @Override
    public void success() {
        Elvetro.getApp().connectLocationServices();
        done();
    }

    // A refusal is asked about again by the store list, which then offers the app settings.
    @Override
    public void failure() {
        done();
    }

    private void done() {
        Elvetro.getApp().setFirstLaunch(false);
        mAnalytics.facebookEvent("fb_mobile_tutorial_completion", "fb_content_id", "completed", "fb_content_type", "1");
        if (getActivity() instanceof LocationAuthorizationActivity) {
            startActivity(new Intent(getActivity(), StoreListActivity.class));
            getActivity().finish();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}

/*
 * Out-of-area screen that collects an email and home zip, sends them with the current location to
 * the location-check API, and closes on success or shows a retry toast on failure. Analytics is
 * injected in onCreate and then used by onStart and the click handler.
 */
package com.elvetro.nElvetro.app.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.LocationCheck;
import com.elvetro.nElvetro.network.ElvetroApi;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationLockedActivity extends Activity implements View.OnClickListener {

    /**
     * Cleared in onDestroy so API callbacks that arrive after destruction neither finish the
     * activity nor show a toast.
     */
    private boolean mActive;

    private EditText mEmailView;
    private EditText mZipView;
    private Button mNotifyButton;

    @Inject
    Analytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActive = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_locked);
        mEmailView = (EditText) findViewById(R.id.edit_text_email);
        mZipView = (EditText) findViewById(R.id.edit_zip);
        mNotifyButton = (Button) findViewById(R.id.button_notify_me);
        mNotifyButton.setOnClickListener(this);
        // Injection happens in onCreate, before onStart and any click handler read mAnalytics.
        Elvetro.getApp().getScope().inject(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAnalytics.segmentEvent("View Out of Area");
        mAnalytics.screenView("Location Locked");
    }

    @Override
    protected void onDestroy() {
        mActive = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Hides the keyboard through the focused view's window token before the request is sent.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        LocationCheck locationCheck = new LocationCheck();
        locationCheck.latlng = Elvetro.formatLocation(Elvetro.getApp().getLocation());
        // Email and zip are trimmed; empty values are still sent to the API as they are.
        locationCheck.email = mEmailView.getText().toString().trim();
        mAnalytics.segmentEvent("Email Entered Out of Area", "email", locationCheck.email);
        locationCheck.homeZip = mZipView.getText().toString().trim();
        ElvetroApi.getClient().checkLocation(locationCheck, new Callback<LocationCheck.Response>() {
            @Override
            public void success(LocationCheck.Response result, Response response) {
                if (mActive) {
                    finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (mActive) {
                    Toast.makeText(LocationLockedActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

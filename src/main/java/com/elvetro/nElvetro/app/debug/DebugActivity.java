package com.elvetro.nElvetro.app.debug;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elvetro.nElvetro.R;

/**
 * Shows and edits the debug switches of R.xml.preferences (test checkout, experimental retailers),
 * which Elvetro reads from the default shared preferences.
 */
public class DebugActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

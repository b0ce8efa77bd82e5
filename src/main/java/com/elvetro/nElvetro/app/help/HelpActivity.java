/*
 * Hosts the help screens in the shared content-frame layout on a highlight background, starting
 * with HelpIntroFragment.
 */
package com.elvetro.nElvetro.app.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;

public class HelpActivity extends BaseActivity {
  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_content_frame);

    View view = findViewById(R.id.drawer_layout);
    view.setBackgroundResource(R.color.cs_highlight_background);

    // The fragment is added only on first creation, because after recreation the fragment manager
    // restores the earlier one and adding again would stack a duplicate.
    if (savedInstanceState == null) {
      Fragment fragment = Fragment.instantiate(this, HelpIntroFragment.class.getName());
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
  }
}

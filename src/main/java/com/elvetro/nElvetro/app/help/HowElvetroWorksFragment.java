/*
 * Shows a three-page full-screen tutorial with a circle page indicator, where each page's button
 * either moves on to location authorization or goes back. Full-screen window flags are set on the
 * host activity in onCreate and restored in onDestroy, which also marks first launch done and logs
 * a completion event unless the activity is finishing or being recreated. The button path reads
 * the app's first-launch flag: on first launch on API 23 or later it pushes
 * LocationAuthorizationFragment onto the back stack, otherwise it triggers a back press.
 */
package com.elvetro.nElvetro.app.help;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.viewpagerindicator.CirclePageIndicator;

public class HowElvetroWorksFragment extends CsFragment {

    /**
     * Holds the button of the most recently built page; every page's button gets the same
     * listener, so only the last one stays referenced here.
     */
    private Button mGotItButton;

    @Override
    protected String getScreenName() {
        return "How Elvetro Works";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags go on the host activity's window before super.onCreate and stay until
        // onDestroy reverses them.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_works, null);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.page_indicator);

        indicator.setFillColor(ContextCompat.getColor(getContext(), R.color.cs_circle_indicator));
        indicator.setRadius(getResources().getDimension(R.dimen.dp5));

        viewPager.setAdapter(new HelpPager());
        indicator.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.label_help_works);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate flags so the host window leaves full-screen mode when this fragment
        // goes away.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs when there is no activity or the activity is neither finishing nor changing
        // configuration: clears the first-launch flag and logs tutorial completion. A finishing
        // or recreating activity skips both.
        if (getActivity() == null || (!getActivity().isFinishing()
                && !getActivity().isChangingConfigurations())) {
            Elvetro.getApp().setFirstLaunch(false);
            mAnalytics.facebookEvent("fb_mobile_tutorial_completion",
                    "fb_content_id", "completed", "fb_content_type", "1");
        }
    }

    class HelpPager extends PagerAdapter {

        private HelpPager() {
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // ViewPager also builds neighbouring pages ahead of time, so this event fires when a
            // page is created, not only when it is shown.
            mAnalytics.segmentEvent("View Tutorial Page", "page", position);

            View view = null;

            switch (position) {
                case 0:
                    view = View.inflate(getActivity(), R.layout.help_works_1, null);
                    mGotItButton = (Button) view.findViewById(R.id.button_got_it);
                    mGotItButton.setOnClickListener(mButtonListener);
                    break;
                case 1:
                    view = View.inflate(getActivity(), R.layout.help_works_2, null);
                    mGotItButton = (Button) view.findViewById(R.id.button_got_it);
                    mGotItButton.setOnClickListener(mButtonListener);
                    break;
                case 2:
                    view = View.inflate(getActivity(), R.layout.help_works_3, null);
                    mGotItButton = (Button) view.findViewById(R.id.button_got_it);
                    mGotItButton.setOnClickListener(mButtonListener);
                    break;
            }

            // The page must be added to the container here; destroyItem removes the same view, and
            // isViewFromObject matches by identity because the view itself is the key object.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View.OnClickListener mButtonListener = v -> {
            Fragment currentFragment;
            switch (v.getId()) {
                case R.id.button_got_it:
                    // On first launch with runtime permissions (API 23 and up) the tutorial leads
                    // to the location permission screen; in every other case it leaves through
                    // back.
                    if (Elvetro.getApp().isFirstLaunch() &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        currentFragment = Fragment.instantiate(getActivity(),
                                LocationAuthorizationFragment.class.getName());
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, currentFragment)
                                .addToBackStack(null)
                                .commit();
                    } else getActivity().onBackPressed();
                    break;
            }

        };
    }
}

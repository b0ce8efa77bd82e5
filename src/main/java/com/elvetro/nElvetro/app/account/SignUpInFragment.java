package com.elvetro.nElvetro.app.account;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

import java.util.List;

import rx.Subscription;

/**
 * The sign-in sheet: a sign-up tab (SignUpFragment) and a sign-in tab (SignInFragment).
 * EXTRA_TYPE picks the tab shown first: 0 sign up, 1 sign in. The sheet is closed by SignInFragment
 * once the user is signed in; a failed sign-in or sign-up is shown here as a message. A Facebook
 * login with no account yet goes on in the sign-up tab.
 */
public class SignUpInFragment extends CsFragment {

    private ViewPager mViewPager;

    @Override
    protected String getScreenName() {
        return "Sign Up In";
    }

    @Override
    protected void onSubscribe(List<Subscription> subs, EventBus events) {
        subs.add(events.filter("user").subscribe(event -> {
            if ((event.type == Type.SignIn || event.type == Type.SignUp) && event.status == Status.Failure
                    && event.data != null && isResumed()) {
                showMessage(event, getChildFragmentManager());
            } else if (event.type == Type.FacebookSignup && event.status == Status.InProgress) {
                mViewPager.setCurrentItem(0);
            }
        }, throwable -> Log.e("SignUpInFragment", "RADLOG ERROR subscribing to user: " + throwable.toString())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up_in, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new SignUpFragment() : new SignInFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.action_sign_up : R.string.action_sign_in);
            }
        });
        ((TabLayout) v.findViewById(R.id.tabs)).setupWithViewPager(mViewPager);
        if (savedInstanceState == null && getArguments() != null) {
            mViewPager.setCurrentItem(getArguments().getInt("com.elvetro.EXTRA_TYPE", 0));
        }
        return v;
    }
}

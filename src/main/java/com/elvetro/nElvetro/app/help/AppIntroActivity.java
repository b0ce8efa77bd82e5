/*
 * Runs a three-page full-screen tutorial in a ViewPager, moving and fading each slide's images as
 * it scrolls and logging an analytics event each time a page view is built. onCreate builds the
 * pager and indicator, runs the app's injection and reads whether the screen was opened from help.
 * onStart sends returning users who did not come from help straight to the store list. The got-it
 * button on any page either just closes the screen or moves the user on, and onDestroy undoes the
 * full-screen flags set in onCreate.
 */
package com.elvetro.nElvetro.app.help;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.viewpagerindicator.CirclePageIndicator;

import javax.inject.Inject;

public class AppIntroActivity extends AppCompatActivity {
  /**
   * Filled by the injection call in onCreate; instantiateItem reads it, so injection must happen
   * before the pager builds its first page.
   */
  @Inject protected Analytics mAnalytics;

  private CirclePageIndicator mPageIndicator;
  /**
   * Reassigned each time a page is built, so it refers only to the newest page's button; clicks
   * are handled by id in the shared listener, not through this field.
   */
  private Button mGotItButton;
  private ViewPager mViewPager;
  /**
   * Stays false when the intent has no extras or the extra is missing; when true, onStart does not
   * redirect and the button only finishes.
   */
  private boolean isFromHelp;

  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cleared again in onDestroy, which also forces non-full-screen on the window.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.fragment_help_works);

    mViewPager = (ViewPager) findViewById(R.id.view_pager);
    mViewPager.setAdapter(new HelpPager());
    // The transformer tells slides apart by each page's root view id, so each help_works layout
    // needs its matching slide id on the root.
    mViewPager.setPageTransformer(true, new TransitionPageTransformer());

    mPageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
    mPageIndicator.setFillColor(ContextCompat.getColor(this, R.color.cs_label_color_secondary));
    mPageIndicator.setRadius(getResources().getDimension(R.dimen.small_vpi));
    mPageIndicator.setViewPager(mViewPager);

    Elvetro.getApp().getScope().inject(this);

    if (getIntent().getExtras() != null) {
      isFromHelp = getIntent().getExtras().getBoolean("com.elvetro.EXTRA_FINISH_ON_DONE", false);
    }
  }

  @Override protected void onStart() {
    super.onStart();

    // This check is in onStart rather than onCreate, so it runs each time the activity becomes
    // visible.
    if (!Elvetro.getApp().isFirstLaunch() && !isFromHelp) {
      Intent intentLaunch = new Intent();
      intentLaunch.setClass(this, StoreListActivity.class);
      startActivity(intentLaunch);
      finish();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  /**
   * The position is the page's offset from the centred page: 0 is centred, -1 is one page to the
   * left, 1 is one page to the right. Positions outside [-1, 1] leave the views untouched.
   */
  private class TransitionPageTransformer implements ViewPager.PageTransformer {
    @Override public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();

      int id = view.getId();

      switch (id) {
        case R.id.slide1:
          ImageView handForIntro = (ImageView) view.findViewById(R.id.hand_for_intro);
          ImageView detergentRotated = (ImageView) view.findViewById(R.id.detergent_rotated);
          ImageView headphonesRotated = (ImageView) view.findViewById(R.id.headphones_rotated);
          ImageView waterBottile = (ImageView) view.findViewById(R.id.bottle_rotated);

          if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
          } else if (position <= 1) { // [-1,1]

            // The hand moves vertically against the swipe, e.g. position 0.5 on an 800 px page
            // gives translationY -400.
            handForIntro.setTranslationY(position * -1 * pageHeight);

            // The items fade four times faster than the swipe and reach alpha 0 at an offset of
            // 0.25.
            detergentRotated.setAlpha(1 - Math.abs(position) * 4);
            headphonesRotated.setAlpha(1 - Math.abs(position) * 4);
            waterBottile.setAlpha(1 - Math.abs(position) * 4);
          }
          break;
        case R.id.slide2:
          ImageView message = (ImageView) view.findViewById(R.id.message);
          ImageView handForMessage = (ImageView) view.findViewById(R.id.hand_for_message);

          // Slide two treats leaving to the left (negative position) and sitting to the right (0
          // to 1) differently.
          if (!(position < -1)) {
            if (position < 0) {
              handForMessage.setTranslationY(position * -1 * pageHeight);
              handForMessage.setAlpha(1 - Math.abs(position));

              // The message fades at double speed and is fully gone at position -0.5.
              message.setAlpha(1 - Math.abs(position * 2));
            } else if (position <= 1) {
              message.setScaleX(1);
              message.setScaleY(1);
              message.setAlpha(1 - Math.abs(position));
              // To the right, the hand drops 30% of the page height per page of offset, e.g.
              // position 1 on an 800 px page gives 240.
              handForMessage.setTranslationY((float) (0.3 * position * pageHeight));

              // These overwrite the scale of 1 set just above, so the message shrinks linearly to
              // nothing at position 1.
              message.setScaleX(1 - Math.abs(position));
              message.setScaleY(1 - Math.abs(position));
            }
          }
          break;
        case R.id.slide3:
          // findViewById returns the view itself when its own id matches, so this is the page
          // root.
          FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.slide3);
          ImageView car = (ImageView) view.findViewById(R.id.car_with_waves);
          View movingBg = view.findViewById(R.id.moving_bg);
          ImageView build = (ImageView) view.findViewById(R.id.building);
          ImageView associate = (ImageView) view.findViewById(R.id.associate);
          ImageView slideInRoadBottom = (ImageView) view.findViewById(R.id.slide_road_bottom);
          LinearLayout disAndBtn = (LinearLayout) view.findViewById(R.id.dis_n_btn);

          if (position < -1.0f) { // [-Infinity,-1)
            // This page is way off-screen to the left.
          } else if (position <= 1.0f) { // [-1,1]

            // The multipliers give parallax. Because the frame below cancels the pager's shift,
            // the road and button move like a normal page while the car moves faster. For example,
            // at position 0.4 and a width of 1000, the frame gets -400, the car +1000, the
            // building +480 and the road +400.
            car.setTranslationX(position * pageWidth * 2.5f);
            build.setTranslationX(position * pageWidth * 1.2f);
            associate.setTranslationX(position * pageWidth * 1.2f);
            slideInRoadBottom.setTranslationX(position * pageWidth * 1.f);
            disAndBtn.setTranslationX(position * pageWidth * 1.f);

            // This cancels the page's own scroll offset, so the children's translations alone
            // decide where they appear.
            frameLayout.setTranslationX(-1 * position * pageWidth);
            movingBg.setAlpha(1 - Math.abs(position * 1.f));
          }

          break;
      }
    }
  }

  /**
   * There are three fixed pages. Each inflated view is also its own key object, which is why
   * isViewFromObject compares identity and destroyItem removes the object directly.
   */
  class HelpPager extends PagerAdapter {
    private HelpPager() {}

    @Override public int getCount() {
      return 3;
    }

    @Override public boolean isViewFromObject(final View view, final Object o) {
      return view == o;
    }

    @Override public Object instantiateItem(final ViewGroup container, final int position) {
      // This fires on every instantiation, so a page the pager rebuilds after it leaves range is
      // logged again.
      mAnalytics.segmentEvent("View Tutorial Page", "page", Integer.valueOf(position));
      // The view stays null only for positions outside 0 to 2, which getCount rules out.
      View view = null;
      switch (position) {
        case 0:
          view = View.inflate(AppIntroActivity.this, R.layout.help_works_1, null);
          mGotItButton = (Button) view.findViewById(R.id.button_got_it);

          ImageView detergentRotated = (ImageView) view.findViewById(R.id.detergent_rotated);
          ImageView headphonesRotated = (ImageView) view.findViewById(R.id.headphones_rotated);
          ImageView waterBottile = (ImageView) view.findViewById(R.id.bottle_rotated);

          // Each image loads its own copy of the spring animation, and each starts as soon as page
          // one is built.
          Animation springAnimationDR =
              AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spring_animation);
          detergentRotated.startAnimation(springAnimationDR);

          Animation springAnimationHR =
              AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spring_animation);
          headphonesRotated.startAnimation(springAnimationHR);

          Animation springAnimationWB =
              AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spring_animation);
          waterBottile.startAnimation(springAnimationWB);

          mGotItButton.setOnClickListener(mButtonListener);
          break;
        case 1:
          view = View.inflate(AppIntroActivity.this, R.layout.help_works_2, null);
          mGotItButton = (Button) view.findViewById(R.id.button_got_it);

          mGotItButton.setOnClickListener(mButtonListener);
          break;
        case 2:
          view = View.inflate(AppIntroActivity.this, R.layout.help_works_3, null);
          mGotItButton = (Button) view.findViewById(R.id.button_got_it);

          mGotItButton.setOnClickListener(mButtonListener);
          break;
      }
      container.addView(view);
      return view;
    }

    /**
     * This is shared by the buttons on all three pages and acts only on the button_got_it id.
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener() {
      @Override public void onClick(final View view) {
        switch (view.getId()) {
          case R.id.button_got_it:
            if (isFromHelp) {
              finish();
            } else {
              Intent intent = new Intent();
              // Runtime permissions exist only from API 23 (M). From there the flow moves on to
              // LocationAuthorizationActivity, starting a new task with the stack above it
              // cleared, and the first-launch flag and completion event are not touched here.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(AppIntroActivity.this, LocationAuthorizationActivity.class);
              } else {
                Elvetro.getApp().setFirstLaunch(false);
                mAnalytics.facebookEvent("fb_mobile_tutorial_completion", "fb_content_id",
                    "completed", "fb_content_type", "1");
                intent.setClass(AppIntroActivity.this, StoreListActivity.class);
              }
              startActivity(intent);
              // Finishing removes the tutorial, so Back does not return to it.
              finish();
            }
            break;
        }
      }
    };

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
      container.removeView((View) object);
    }
  }
}

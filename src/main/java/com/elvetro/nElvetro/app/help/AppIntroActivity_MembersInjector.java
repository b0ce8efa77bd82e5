/*
 * Dagger member injector for AppIntroActivity: create builds it from a supertype injector and an
 * Analytics provider. injectMembers rejects null, runs the supertype injection first, then sets
 * mAnalytics.
 */
package com.elvetro.nElvetro.app.help;

import android.support.v7.app.AppCompatActivity;

import com.elvetro.nElvetro.analytics.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppIntroActivity_MembersInjector
    implements MembersInjector<AppIntroActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;

  public AppIntroActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;
  }

  @Override
  public void injectMembers(AppIntroActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is asked once per injection call, so whether activities share an Analytics
    // instance depends on that provider's scope.
    instance.mAnalytics = mAnalyticsProvider.get();
  }

  public static MembersInjector<AppIntroActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider) {
    return new AppIntroActivity_MembersInjector(supertypeInjector, mAnalyticsProvider);
  }
}

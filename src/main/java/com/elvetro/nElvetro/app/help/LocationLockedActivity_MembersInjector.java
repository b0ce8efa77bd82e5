/*
 * Fills the injectable fields of a LocationLockedActivity. The Activity-level injector runs first,
 * then the mAnalytics field is set from its provider. The constructor and create take the same two
 * collaborators.
 */
package com.elvetro.nElvetro.app.help;

import android.app.Activity;

import com.elvetro.nElvetro.analytics.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocationLockedActivity_MembersInjector
    implements MembersInjector<LocationLockedActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;

  public LocationLockedActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector, Provider<Analytics> mAnalyticsProvider) {
    // Both collaborators must be non-null, but these asserts only check that when assertions are
    // enabled at runtime.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;
  }

  @Override
  public void injectMembers(LocationLockedActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls get() again for each injection; whether every activity receives the same Analytics
    // depends on the provider's binding.
    instance.mAnalytics = mAnalyticsProvider.get();
  }

  public static MembersInjector<LocationLockedActivity> create(
      MembersInjector<Activity> supertypeInjector, Provider<Analytics> mAnalyticsProvider) {
    return new LocationLockedActivity_MembersInjector(supertypeInjector, mAnalyticsProvider);
  }
}

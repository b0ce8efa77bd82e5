/*
 * Fills GcmService's injected fields. create() bundles the IntentService supertype injector with
 * providers for Analytics and CartManager. injectMembers() runs the supertype injection first,
 * then sets both fields from fresh provider calls. The constructor's null checks are asserts, so
 * they apply only when Java assertions are enabled.
 */
package com.elvetro.nElvetro.gcm;

import android.app.IntentService;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.model.CartManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GcmService_MembersInjector implements MembersInjector<GcmService> {
  private final MembersInjector<IntentService> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;
  private final Provider<CartManager> mCartManagerProvider;

  public GcmService_MembersInjector(
      MembersInjector<IntentService> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CartManager> mCartManagerProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;  
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
  }

  @Override
  public void injectMembers(GcmService instance) {  
    // A null instance fails at once with a clear message instead of at the first field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    supertypeInjector.injectMembers(instance);
    // Each injection asks the provider again, so whether instances are shared depends on the
    // provider's scoping.
    instance.mAnalytics = mAnalyticsProvider.get();
    instance.mCartManager = mCartManagerProvider.get();
  }

  public static MembersInjector<GcmService> create(
      MembersInjector<IntentService> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CartManager> mCartManagerProvider) {  
    return new GcmService_MembersInjector(supertypeInjector, mAnalyticsProvider, mCartManagerProvider);
  }
}

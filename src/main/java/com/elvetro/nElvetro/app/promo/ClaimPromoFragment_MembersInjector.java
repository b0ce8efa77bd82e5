/*
 * Sets the two injected fields of ClaimPromoFragment from providers after first letting the
 * DialogFragment injector handle the inherited members. The create method only wraps the
 * constructor. Each injectMembers call asks the providers again, so whether the same Analytics or
 * DeliveryManager instance is reused depends on how those providers were bound.
 */
package com.elvetro.nElvetro.app.promo;

import android.app.DialogFragment;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.model.DeliveryManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ClaimPromoFragment_MembersInjector implements MembersInjector<ClaimPromoFragment> {
  private final MembersInjector<DialogFragment> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;
  private final Provider<DeliveryManager> mDeliveryManagerProvider;

  public ClaimPromoFragment_MembersInjector(
      MembersInjector<DialogFragment> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;  
    assert mDeliveryManagerProvider != null;
    this.mDeliveryManagerProvider = mDeliveryManagerProvider;
  }

  @Override
  public void injectMembers(ClaimPromoFragment instance) {  
    // A null target is rejected with an explicit exception instead of failing later on a field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype runs first, so inherited members are set before this class's own fields.
    supertypeInjector.injectMembers(instance);
    instance.mAnalytics = mAnalyticsProvider.get();
    instance.mDeliveryManager = mDeliveryManagerProvider.get();
  }

  public static MembersInjector<ClaimPromoFragment> create(
      MembersInjector<DialogFragment> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
      return new ClaimPromoFragment_MembersInjector(
        supertypeInjector, mAnalyticsProvider, mDeliveryManagerProvider);  
  }
}

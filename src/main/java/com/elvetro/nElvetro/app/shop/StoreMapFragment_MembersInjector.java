/*
 * Dagger members injector for StoreMapFragment. It holds one injector for the SupportMapFragment
 * superclass and one provider each for the analytics, store cache and retailer cache fields.
 * injectMembers throws on a null instance, runs the superclass injector first, and then assigns
 * the three fields in order; create is the static factory that builds it.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;
import com.google.android.gms.maps.SupportMapFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StoreMapFragment_MembersInjector implements MembersInjector<StoreMapFragment> {
  private final MembersInjector<SupportMapFragment> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public StoreMapFragment_MembersInjector(
      MembersInjector<SupportMapFragment> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    // The asserts check the constructor arguments only when assertions are enabled; otherwise a
    // null provider fails later, inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(StoreMapFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    // Each field takes the value from a new get() call, so sharing across fragments depends on how
    // each provider is bound.
    instance.mAnalytics = mAnalyticsProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  public static MembersInjector<StoreMapFragment> create(
      MembersInjector<SupportMapFragment> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    return new StoreMapFragment_MembersInjector(
        supertypeInjector,
        mAnalyticsProvider,
        mStoreCacheProvider,
        mRetailerCacheProvider);
  }
}

/*
 * Fills the injectable fields of a CsFragment from one provider per field, as a Dagger
 * MembersInjector. The constructor or create stores those providers plus an injector for the
 * Fragment supertype. injectMembers applies the supertype injector first, then assigns each field
 * from a fresh provider get() call. Whether fragments share instances therefore depends only on
 * the providers passed in.
 */
package com.elvetro.nElvetro.app;

import android.support.v4.app.Fragment;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.DeliveryManager;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CsFragment_MembersInjector implements MembersInjector<CsFragment> {
  /**
   * Runs first in injectMembers, so Fragment-level injection precedes the CsFragment fields.
   */
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;
  private final Provider<CardList> mCardListProvider;
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;
  private final Provider<DeliveryManager> mDeliveryManagerProvider;

  public CsFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CardList> mCardListProvider,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later, on its get() call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;
    assert mCardListProvider != null;
    this.mCardListProvider = mCardListProvider;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
    assert mDeliveryManagerProvider != null;
    this.mDeliveryManagerProvider = mDeliveryManagerProvider;
  }
  
  @Override
  public void injectMembers(CsFragment instance) {
    // A null fragment is rejected before any injector or provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Fields are written directly, which is why CsFragment keeps them protected or public;
    // mToolBar and mSubscriptions are left untouched.
    instance.mAnalytics = mAnalyticsProvider.get();
    instance.mCardList = mCardListProvider.get();
    instance.mCartManager = mCartManagerProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
    // Unlike BaseActivity_MembersInjector, this injector also supplies DeliveryManager.
    instance.mDeliveryManager = mDeliveryManagerProvider.get();
  }

  /**
   * Static factory equivalent to the constructor, returning the injector typed as
   * MembersInjector<CsFragment>.
   */
  public static MembersInjector<CsFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CardList> mCardListProvider,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
    return new CsFragment_MembersInjector(supertypeInjector, mAnalyticsProvider, mCardListProvider, mCartManagerProvider, mStoreCacheProvider, mRetailerCacheProvider, mDeliveryManagerProvider);
  }
}

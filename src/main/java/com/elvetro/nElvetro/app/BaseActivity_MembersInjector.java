/*
 * Fills the injectable fields of a BaseActivity from a fixed set of providers, as a Dagger
 * MembersInjector. The constructor or create stores one provider per field, plus an injector for
 * the AppCompatActivity supertype. injectMembers runs that supertype injector first and then
 * assigns each field from its provider. Nothing is cached here: every injectMembers call asks each
 * provider again, so whether activities share instances depends only on the providers passed in.
 */
package com.elvetro.nElvetro.app;

import android.support.v7.app.AppCompatActivity;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  /**
   * Called before the field assignments, so anything the AppCompatActivity supertype needs
   * injected is set first.
   */
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<CardList> mCardListProvider;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public BaseActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CartManager> mCartManagerProvider,
      Provider<CardList> mCardListProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {  
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later, when injectMembers calls get() on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
    assert mCardListProvider != null;
    this.mCardListProvider = mCardListProvider;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }
  
  @Override
  public void injectMembers(BaseActivity instance) {
    // A null activity is rejected before any injector or provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The activity's fields are written directly, so they must stay non-private and visible from
    // this package.
    instance.mAnalytics = mAnalyticsProvider.get();
    instance.mCartManager = mCartManagerProvider.get();
    instance.mCardList = mCardListProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  /**
   * Static factory equivalent to the constructor, returning the injector typed as
   * MembersInjector<BaseActivity>.
   */
  public static MembersInjector<BaseActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CartManager> mCartManagerProvider,
      Provider<CardList> mCardListProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {  
    return new BaseActivity_MembersInjector(supertypeInjector, mAnalyticsProvider, mCartManagerProvider, mCardListProvider, mStoreCacheProvider, mRetailerCacheProvider);
  }
}

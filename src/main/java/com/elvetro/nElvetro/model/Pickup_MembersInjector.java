/*
 * Fills a Pickup's injected fields. The stored Model injector runs first, then each of five
 * providers supplies one field. The constructor and the static create factory take the same six
 * dependencies in the same order, and create simply calls the constructor.
 */
package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.analytics.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Pickup_MembersInjector implements MembersInjector<Pickup> {
  private final MembersInjector<Model> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;
  private final Provider<CardList> mCardListProvider;
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<DeliveryManager> mDeliveryManagerProvider;

  public Pickup_MembersInjector(
      MembersInjector<Model> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CardList> mCardListProvider,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
    // These null checks run only when Java assertions are enabled; otherwise each dependency is
    // stored as given.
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
    assert mDeliveryManagerProvider != null;
    this.mDeliveryManagerProvider = mDeliveryManagerProvider;
  }

  @Override
  public void injectMembers(Pickup instance) {
    // A null instance is rejected before any injector or provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Model-level members are set before Pickup's own, so the supertype's fields are already in
    // place when these five are assigned.
    supertypeInjector.injectMembers(instance);
    // Each injection calls get() again, so whether Pickups share an instance depends on each
    // provider's scope.
    instance.mAnalytics = mAnalyticsProvider.get();
    instance.mCardList = mCardListProvider.get();
    instance.mCartManager = mCartManagerProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mDeliveryManager = mDeliveryManagerProvider.get();
  }

  public static MembersInjector<Pickup> create(
      MembersInjector<Model> supertypeInjector,
      Provider<Analytics> mAnalyticsProvider,
      Provider<CardList> mCardListProvider,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
    return new Pickup_MembersInjector(supertypeInjector, mAnalyticsProvider, mCardListProvider, mCartManagerProvider, mStoreCacheProvider, mDeliveryManagerProvider);
  }
}

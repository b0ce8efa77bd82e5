/*
 * Dagger members injector for GridAdapter: it keeps one provider per injected field and, on
 * injectMembers, first runs the ArrayAdapter supertype injector, then assigns each provider's
 * result to the four protected fields. create is a static factory that simply calls the
 * constructor.
 */
package com.elvetro.nElvetro.app.shop;

import android.widget.ArrayAdapter;

import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GridAdapter_MembersInjector implements MembersInjector<GridAdapter> {
  /**
   * Runs before the GridAdapter fields are assigned, so supertype injection always happens first.
   */
  private final MembersInjector<ArrayAdapter<InStore>> supertypeInjector;
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;
  private final Provider<CardList> mCardListProvider;

  public GridAdapter_MembersInjector(
      MembersInjector<ArrayAdapter<InStore>> supertypeInjector,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider,
      Provider<CardList> mCardListProvider) {
    // These asserts reject null providers only when assertions are enabled at run time; otherwise
    // a null passes here and fails at the first injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
    assert mCardListProvider != null;
    this.mCardListProvider = mCardListProvider;
  }

  @Override
  public void injectMembers(GridAdapter instance) {
    // A null target fails at once with a clear message instead of at the first field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, so whether adapters share one instance depends on how
    // each provider is scoped.
    instance.mCartManager = mCartManagerProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
    instance.mCardList = mCardListProvider.get();
  }

  public static MembersInjector<GridAdapter> create(
      MembersInjector<ArrayAdapter<InStore>> supertypeInjector,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider,
      Provider<CardList> mCardListProvider) {
    return new GridAdapter_MembersInjector(
        supertypeInjector,
        mCartManagerProvider,
        mStoreCacheProvider,
        mRetailerCacheProvider,
        mCardListProvider);
  }
}

/*
 * Fills a ProductAdapter's injected fields. injectMembers first runs the injector for the
 * ArrayAdapter supertype, then assigns the StoreCache and RetailerCache taken from their
 * Providers.
 */
package com.elvetro.nElvetro.app.shop;

import android.widget.ArrayAdapter;

import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Provider;

public final class ProductAdapter_MembersInjector implements MembersInjector<ProductAdapter> {
  private final MembersInjector<ArrayAdapter<HashMap<String, ArrayList<InStore>>>> supertypeInjector;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public ProductAdapter_MembersInjector(
      MembersInjector<ArrayAdapter<HashMap<String, ArrayList<InStore>>>> supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    // These null checks only take effect when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(ProductAdapter instance) {
    // A null target fails fast with a NullPointerException before any field is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider again; whether the same cache instance comes back depends on
    // that provider.
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  /**
   * Static factory equivalent to calling the constructor with the same three arguments.
   */
  public static MembersInjector<ProductAdapter> create(
      MembersInjector<ArrayAdapter<HashMap<String, ArrayList<InStore>>>> supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    return new ProductAdapter_MembersInjector(
        supertypeInjector, mStoreCacheProvider, mRetailerCacheProvider);
  }
}

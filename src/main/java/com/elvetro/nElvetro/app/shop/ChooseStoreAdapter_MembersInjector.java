/*
 * Fills the two injected cache fields of a ChooseStoreAdapter from providers, after first running
 * the injector for its RecyclerView.Adapter supertype. The static create method builds it from the
 * three collaborators, and injectMembers takes a fresh value from each provider on every call.
 */
package com.elvetro.nElvetro.app.shop;

import android.support.v7.widget.RecyclerView;

import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChooseStoreAdapter_MembersInjector implements MembersInjector<ChooseStoreAdapter> {
  private final MembersInjector<RecyclerView.Adapter<ChooseStoreAdapter.MyViewHolder>>
      supertypeInjector;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public ChooseStoreAdapter_MembersInjector(
      MembersInjector<RecyclerView.Adapter<ChooseStoreAdapter.MyViewHolder>>
          supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    // The asserts check for null only when the JVM runs with assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(ChooseStoreAdapter instance) {
    // A null instance fails fast with a NullPointerException before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype runs first, so its members are set before the adapter's own fields.
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider anew, so whether instances are shared depends on the provider's
    // scope.
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  /**
   * Static factory with the same arguments and null checks as the constructor.
   */
  public static MembersInjector<ChooseStoreAdapter> create(
      MembersInjector<RecyclerView.Adapter<ChooseStoreAdapter.MyViewHolder>>
          supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    return new ChooseStoreAdapter_MembersInjector(
        supertypeInjector, mStoreCacheProvider, mRetailerCacheProvider);
  }
}

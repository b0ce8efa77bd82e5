/*
 * Dagger MembersInjector that fills the three injected fields of MultiCartAdapter. create builds
 * it from a supertype injector and one Provider per field. injectMembers runs the supertype
 * injector first, then sets each field from its provider's get(). The constructor asserts each
 * argument is non-null, a check that runs only when Java assertions are enabled.
 */
package com.elvetro.nElvetro.app.cart;

import android.support.v7.widget.RecyclerView;

import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MultiCartAdapter_MembersInjector implements MembersInjector<MultiCartAdapter> {
  /**
   * Injects any members declared on the RecyclerView.Adapter supertype.
   */
  private final MembersInjector<RecyclerView.Adapter<MultiCartAdapter.Holder>> supertypeInjector;
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public MultiCartAdapter_MembersInjector(
      MembersInjector<RecyclerView.Adapter<MultiCartAdapter.Holder>> supertypeInjector,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(MultiCartAdapter instance) {
    // A null instance is rejected with an explicit NullPointerException before anything is
    // injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before the subclass fields.
    supertypeInjector.injectMembers(instance);
    // Each field takes whatever its Provider returns on this call; whether that is a shared or a
    // new instance depends on the binding's scope.
    instance.mCartManager = mCartManagerProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  public static MembersInjector<MultiCartAdapter> create(
      MembersInjector<RecyclerView.Adapter<MultiCartAdapter.Holder>> supertypeInjector,
      Provider<CartManager> mCartManagerProvider,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {
      // Static factory that only forwards its four arguments to the constructor.
      return new MultiCartAdapter_MembersInjector(supertypeInjector, mCartManagerProvider, mStoreCacheProvider, mRetailerCacheProvider);
  }
}

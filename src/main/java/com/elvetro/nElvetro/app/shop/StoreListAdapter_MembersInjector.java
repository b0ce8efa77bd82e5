/*
 * Dagger members injector for StoreListAdapter. injectMembers rejects a null instance, injects the
 * superclass members first, and then sets mRetailerCache from its provider; create is the static
 * factory.
 */
package com.elvetro.nElvetro.app.shop;

import android.widget.ArrayAdapter;

import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.Store;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StoreListAdapter_MembersInjector implements MembersInjector<StoreListAdapter> {
  private final MembersInjector<ArrayAdapter<Store>> supertypeInjector;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public StoreListAdapter_MembersInjector(
      MembersInjector<ArrayAdapter<Store>> supertypeInjector,
      Provider<RetailerCache> mRetailerCacheProvider) {
    // These asserts only run when the JVM has assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(StoreListAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls get() on every injection; whether each adapter receives a shared cache depends on the
    // provider's binding.
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  public static MembersInjector<StoreListAdapter> create(
      MembersInjector<ArrayAdapter<Store>> supertypeInjector,
      Provider<RetailerCache> mRetailerCacheProvider) {
    return new StoreListAdapter_MembersInjector(supertypeInjector, mRetailerCacheProvider);
  }
}

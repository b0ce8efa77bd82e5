/*
 * Fills the injectable fields of a CartManager. The Model-level injector runs first, then
 * mStoreCache gets a value from its provider on every call; CartManager_Factory calls
 * injectMembers right after construction.
 */
package com.elvetro.nElvetro.model;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CartManager_MembersInjector implements MembersInjector<CartManager> {
  private final MembersInjector<Model> supertypeInjector;
  private final Provider<StoreCache> mStoreCacheProvider;

  public CartManager_MembersInjector(
      MembersInjector<Model> supertypeInjector, Provider<StoreCache> mStoreCacheProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
  }

  @Override
  public void injectMembers(CartManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass fields are filled before the subclass field, and a null instance is rejected
    // above before either step runs.
    supertypeInjector.injectMembers(instance);
    instance.mStoreCache = mStoreCacheProvider.get();
  }

  public static MembersInjector<CartManager> create(
      MembersInjector<Model> supertypeInjector, Provider<StoreCache> mStoreCacheProvider) {
    return new CartManager_MembersInjector(supertypeInjector, mStoreCacheProvider);
  }
}

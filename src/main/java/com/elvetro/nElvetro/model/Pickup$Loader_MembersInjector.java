/*
 * Dagger members injector for Pickup.Loader. injectMembers first passes the instance to the
 * injector for the ModelListLoader supertype, so inherited fields are filled, and then sets
 * mStoreCache from its provider on each call. create is the static factory that builds it from
 * both dependencies.
 */
package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.content.ModelListLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Pickup$Loader_MembersInjector
    implements MembersInjector<Pickup.Loader> {
  private final MembersInjector<ModelListLoader<Pickup>> supertypeInjector;
  private final Provider<StoreCache> storeCacheProvider;

  public Pickup$Loader_MembersInjector(
      MembersInjector<ModelListLoader<Pickup>> supertypeInjector,
      Provider<StoreCache> storeCacheProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert storeCacheProvider != null;
    this.storeCacheProvider = storeCacheProvider;
  }

  @Override
  public void injectMembers(Pickup.Loader instance) {
    // A null instance fails fast with NullPointerException before either injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.mStoreCache = storeCacheProvider.get();
  }

  public static MembersInjector<Pickup.Loader> create(
      MembersInjector<ModelListLoader<Pickup>> supertypeInjector,
      Provider<StoreCache> storeCacheProvider) {    return 
      new Pickup$Loader_MembersInjector(supertypeInjector, storeCacheProvider);
  }
}

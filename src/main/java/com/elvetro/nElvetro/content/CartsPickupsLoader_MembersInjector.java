/*
 * Dagger members injector for CartsPickupsLoader. It holds one Provider per injected field, and
 * each injectMembers call asks every provider for a value and writes it straight into the target's
 * fields. Those fields are not public, so this class has to stay in the same package.
 */
package com.elvetro.nElvetro.content;

import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CartsPickupsLoader_MembersInjector implements MembersInjector<CartsPickupsLoader> {
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<StoreCache> mStoreCacheProvider;

  public CartsPickupsLoader_MembersInjector(
      Provider<CartManager> mCartManagerProvider, Provider<StoreCache> mStoreCacheProvider) {  
    // These asserts run only when Java assertions are enabled; otherwise a null provider shows up
    // later as a NullPointerException in injectMembers.
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
  }

  @Override
  public void injectMembers(CartsPickupsLoader instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on every injection, so whether instances are shared depends on each provider's
    // binding scope.
    instance.mCartManager = mCartManagerProvider.get();
    instance.mStoreCache = mStoreCacheProvider.get();
  }
  
  public static MembersInjector<CartsPickupsLoader> create(
      Provider<CartManager> mCartManagerProvider, Provider<StoreCache> mStoreCacheProvider) {  
      return new CartsPickupsLoader_MembersInjector(mCartManagerProvider, mStoreCacheProvider);
  }
}

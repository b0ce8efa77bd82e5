/*
 * Injects a PickupListFragment's fields. The CsFragment injector runs first, so the base-class
 * fields are filled before this class sets its own. After that, mStoreCache is filled with a fresh
 * get() from its provider. The static create method is the factory that builds one injector from
 * the two dependencies.
 */
package com.elvetro.nElvetro.app.pickup;

import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PickupListFragment_MembersInjector implements MembersInjector<PickupListFragment> {
  private final MembersInjector<CsFragment> supertypeInjector;
  private final Provider<StoreCache> mStoreCacheProvider;

  public PickupListFragment_MembersInjector(
      MembersInjector<CsFragment> supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null dependency
    // shows up later, inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
  }

  @Override
  public void injectMembers(PickupListFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class injection comes first so that CsFragment's own fields are ready before the
    // subclass field is set.
    supertypeInjector.injectMembers(instance);
    instance.mStoreCache = mStoreCacheProvider.get();
  }

  public static MembersInjector<PickupListFragment> create(
      MembersInjector<CsFragment> supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider) {
    return new PickupListFragment_MembersInjector(supertypeInjector, mStoreCacheProvider);
  }
}

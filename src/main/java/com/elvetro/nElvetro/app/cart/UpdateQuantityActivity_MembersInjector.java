/*
 * Fills the injected field of an UpdateQuantityActivity: each call first runs the supertype's
 * injector, then assigns the cart manager from its provider.
 */
package com.elvetro.nElvetro.app.cart;

import android.app.Activity;

import com.elvetro.nElvetro.model.CartManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * A {@link MembersInjector} implementation for {@link UpdateQuantityActivity}.
 */
public final class UpdateQuantityActivity_MembersInjector implements MembersInjector<UpdateQuantityActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<CartManager> mCartManagerProvider;

  public UpdateQuantityActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector,
      Provider<CartManager> mCartManagerProvider) {
    // Both dependencies must be non-null; these asserts check that only when assertions are
    // enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
  }

  @Override
  public void injectMembers(UpdateQuantityActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    // The provider is asked on every injection, so whether instances share one CartManager depends
    // on how that provider is bound.
    instance.mCartManager = mCartManagerProvider.get();
  }

  public static MembersInjector<UpdateQuantityActivity> create(
      MembersInjector<Activity> supertypeInjector,
      Provider<CartManager> mCartManagerProvider) {
    return new UpdateQuantityActivity_MembersInjector(supertypeInjector, mCartManagerProvider);
  }
}

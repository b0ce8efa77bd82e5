/*
 * Dagger members injector for CartActionView. injectMembers first runs the injector for the
 * ImageButton supertype, then sets mCartManager from its provider, which requires that field to be
 * non-private.
 */
package com.elvetro.nElvetro.app.view;

import android.widget.ImageButton;

import com.elvetro.nElvetro.model.CartManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CartActionView_MembersInjector implements MembersInjector<CartActionView> {
  private final MembersInjector<ImageButton> supertypeInjector;
  private final Provider<CartManager> mCartManagerProvider;

  public CartActionView_MembersInjector(
      MembersInjector<ImageButton> supertypeInjector, Provider<CartManager> mCartManagerProvider) {
    // These asserts run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
  }

  @Override
  public void injectMembers(CartActionView instance) {
    // A null instance is rejected here with a clear message before the supertype injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.mCartManager = mCartManagerProvider.get();
  }

  public static MembersInjector<CartActionView> create(
      MembersInjector<ImageButton> supertypeInjector, Provider<CartManager> mCartManagerProvider) {
    return new CartActionView_MembersInjector(supertypeInjector, mCartManagerProvider);
  }
}

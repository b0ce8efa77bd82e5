/*
 * Dagger members injector for SimpleProductGridAdapter: it runs the injector for the
 * RecyclerView.Adapter supertype and then sets mCartManager from a Provider, and create builds one
 * from those two dependencies.
 */
package com.elvetro.nElvetro.app.search;

import android.support.v7.widget.RecyclerView;

import com.elvetro.nElvetro.model.CartManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleProductGridAdapter_MembersInjector
    implements MembersInjector<SimpleProductGridAdapter> {
  private final MembersInjector<
          RecyclerView.Adapter<SimpleProductGridAdapter.ViewHolderProduct>>
      supertypeInjector;
  private final Provider<CartManager> mCartManagerProvider;

  public SimpleProductGridAdapter_MembersInjector(
      MembersInjector<RecyclerView.Adapter<SimpleProductGridAdapter.ViewHolderProduct>>
          supertypeInjector,
      Provider<CartManager> mCartManagerProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null is stored as
    // given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
  }

  @Override
  public void injectMembers(SimpleProductGridAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Runs after the supertype injection and replaces the mCartManager that the constructor copied
    // from the fragment, so the injected CartManager is the one the adapter uses.
    instance.mCartManager = mCartManagerProvider.get();
  }

  public static MembersInjector<SimpleProductGridAdapter> create(
      MembersInjector<RecyclerView.Adapter<SimpleProductGridAdapter.ViewHolderProduct>>
              supertypeInjector,
      Provider<CartManager> mCartManagerProvider) {
    return new SimpleProductGridAdapter_MembersInjector(supertypeInjector, mCartManagerProvider);
  }
}

/*
 * Dagger MembersInjector that fills ProductCollectionAdapter's two injected fields from providers.
 * The create factory builds it from a supertype injector and one provider each for CartManager and
 * CardList. injectMembers runs the supertype injector first, then gets a fresh value from each
 * provider and assigns it to the matching field.
 */
package com.elvetro.nElvetro.app.shop;

import android.widget.ArrayAdapter;

import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.InStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProductCollectionAdapter_MembersInjector
    implements MembersInjector<ProductCollectionAdapter> {
  private final MembersInjector<ArrayAdapter<InStore>> supertypeInjector;
  private final Provider<CartManager> mCartManagerProvider;
  private final Provider<CardList> mCardListProvider;

  public ProductCollectionAdapter_MembersInjector(
      MembersInjector<ArrayAdapter<InStore>> supertypeInjector,
      Provider<CartManager> mCartManagerProvider,
      Provider<CardList> mCardListProvider) {  
    // The asserts catch null providers only when Java assertions are enabled; otherwise a null
    // surfaces later, in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mCartManagerProvider != null;
    this.mCartManagerProvider = mCartManagerProvider;
    assert mCardListProvider != null;
    this.mCardListProvider = mCardListProvider;
  }

  @Override
  public void injectMembers(ProductCollectionAdapter instance) {
    if (instance == null) {
      // A null instance fails fast here, before any provider is called.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own fields, following Dagger's order from
    // base class to subclass.
    supertypeInjector.injectMembers(instance);
    instance.mCartManager = mCartManagerProvider.get();
    instance.mCardList = mCardListProvider.get();
  }

  /**
   * Static factory that only forwards its three arguments to the constructor.
   */
  public static MembersInjector<ProductCollectionAdapter> create(
      MembersInjector<ArrayAdapter<InStore>> supertypeInjector,
      Provider<CartManager> mCartManagerProvider,
      Provider<CardList> mCardListProvider) {  
    return new ProductCollectionAdapter_MembersInjector(
        supertypeInjector, mCartManagerProvider, mCardListProvider);
  }
}

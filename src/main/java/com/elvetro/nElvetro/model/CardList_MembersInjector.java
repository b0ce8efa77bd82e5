/*
 * Dagger members injector for CardList. injectMembers first runs the Model supertype injector and
 * then sets mRetailerCache from its provider. A null instance throws NullPointerException before
 * anything is injected.
 */
package com.elvetro.nElvetro.model;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CardList_MembersInjector implements MembersInjector<CardList> {
  private final MembersInjector<Model> supertypeInjector;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public CardList_MembersInjector(
      MembersInjector<Model> supertypeInjector,
      Provider<RetailerCache> mRetailerCacheProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(CardList instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs first, so Model's members are filled before mRetailerCache.
    supertypeInjector.injectMembers(instance);
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }

  public static MembersInjector<CardList> create(
      MembersInjector<Model> supertypeInjector,
      Provider<RetailerCache> mRetailerCacheProvider) {
    return new CardList_MembersInjector(supertypeInjector, mRetailerCacheProvider);
  }
}

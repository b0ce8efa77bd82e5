/*
 * Dagger factory for CardList. Each get call builds a new instance from the analytics and cart
 * manager providers, then runs the members injector so that mRetailerCache and the Model members
 * are set.
 */
package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class CardList_Factory implements Factory<CardList> {
  private final MembersInjector<CardList> membersInjector;
  private final Provider<Analytics> analyticsProvider;
  private final Provider<CartManager> cartManagerProvider;

  public CardList_Factory(
      MembersInjector<CardList> membersInjector,
      Provider<Analytics> analyticsProvider,
      Provider<CartManager> cartManagerProvider) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert cartManagerProvider != null;
    this.cartManagerProvider = cartManagerProvider;
  }

  @Override
  public CardList get() {
    CardList instance = new CardList(analyticsProvider.get(), cartManagerProvider.get());
    // Injection must follow construction. Until it runs, mRetailerCache is null and loyalty
    // program lookups cannot work.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<CardList> create(
      MembersInjector<CardList> membersInjector,
      Provider<Analytics> analyticsProvider,
      Provider<CartManager> cartManagerProvider) {
    return new CardList_Factory(membersInjector, analyticsProvider, cartManagerProvider);
  }
}

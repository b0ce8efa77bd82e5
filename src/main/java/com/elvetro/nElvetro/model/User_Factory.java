/*
 * Turns four providers and a members injector into a User factory. get() draws one object from
 * each provider, in the order the User constructor takes them, and only then runs the members
 * injector on the built instance. Whether the managers are shared between users or made anew for
 * each get() depends on the providers passed in. create() is a static way to call the constructor.
 */
package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new User from the shared managers and injects its members before returning
 * it.
 */
public final class User_Factory implements Factory<User> {
  private final MembersInjector<User> membersInjector;
  private final Provider<CartManager> cartManagerProvider;
  private final Provider<Analytics> analyticsProvider;
  private final Provider<CardList> cardListProvider;
  private final Provider<DeliveryManager> deliveryManagerProvider;

  public User_Factory(
      MembersInjector<User> membersInjector,
      Provider<CartManager> cartManagerProvider,
      Provider<Analytics> analyticsProvider,
      Provider<CardList> cardListProvider,
      Provider<DeliveryManager> deliveryManagerProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails on the first get().
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert cartManagerProvider != null;
    this.cartManagerProvider = cartManagerProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert cardListProvider != null;
    this.cardListProvider = cardListProvider;
    assert deliveryManagerProvider != null;
    this.deliveryManagerProvider = deliveryManagerProvider;
  }

  @Override
  public User get() {
    // Argument order must match the User constructor: cart, analytics, card list, delivery.
    User instance = new User(cartManagerProvider.get(), analyticsProvider.get(), cardListProvider.get(),
        deliveryManagerProvider.get());
    // Member injection comes after the constructor has stored the four managers.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<User> create(
      MembersInjector<User> membersInjector,
      Provider<CartManager> cartManagerProvider,
      Provider<Analytics> analyticsProvider,
      Provider<CardList> cardListProvider,
      Provider<DeliveryManager> deliveryManagerProvider) {
    return new User_Factory(membersInjector, cartManagerProvider, analyticsProvider, cardListProvider,
        deliveryManagerProvider);
  }
}

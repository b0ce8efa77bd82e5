/*
 * Fills the injected fields of a DeliveryManager: first everything Model declares, through the
 * supertype injector, then cardList from its provider.
 */
package com.elvetro.nElvetro.model;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeliveryManager_MembersInjector implements MembersInjector<DeliveryManager> {
  private final MembersInjector<Model> supertypeInjector;
  private final Provider<CardList> cardListProvider;

  public DeliveryManager_MembersInjector(
      MembersInjector<Model> supertypeInjector,
      Provider<CardList> cardListProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert cardListProvider != null;
    this.cardListProvider = cardListProvider;
  }

  @Override
  public void injectMembers(DeliveryManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }

    // Parent fields go first. cardList is taken from the provider on every call, so whether
    // instances are shared depends on how that provider is scoped.
    supertypeInjector.injectMembers(instance);
    instance.cardList = cardListProvider.get();
  }

  public static MembersInjector<DeliveryManager> create(
      MembersInjector<Model> supertypeInjector,
      Provider<CardList> cardListProvider) {
    return new DeliveryManager_MembersInjector(supertypeInjector, cardListProvider);
  }
}

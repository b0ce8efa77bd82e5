/*
 * Supplies CartManager instances for Dagger: get builds one with the no-argument constructor, then
 * passes it to the members injector so its fields are filled before any caller receives it.
 */
package com.elvetro.nElvetro.model;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class CartManager_Factory implements Factory<CartManager> {
  private final MembersInjector<CartManager> membersInjector;

  public CartManager_Factory(MembersInjector<CartManager> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public CartManager get() {
    CartManager instance = new CartManager();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<CartManager> create(MembersInjector<CartManager> membersInjector) {
    return new CartManager_Factory(membersInjector);
  }
}

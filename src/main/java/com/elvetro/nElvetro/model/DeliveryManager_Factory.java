/*
 * Builds a DeliveryManager with its no-argument constructor, then has the given members injector
 * fill its fields before handing it out.
 */
package com.elvetro.nElvetro.model;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class DeliveryManager_Factory implements Factory<DeliveryManager> {

  private final MembersInjector<DeliveryManager> membersInjector;

  public DeliveryManager_Factory(MembersInjector<DeliveryManager> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public DeliveryManager get() {
    // Injection follows construction, so the returned instance has cardList set from this
    // injector.
    DeliveryManager instance = new DeliveryManager();
    membersInjector.injectMembers(instance);//Dagger 2: MembersInjector.injectMembers
    return instance;
  }

  public static Factory<DeliveryManager> create(MembersInjector<DeliveryManager> membersInjector) {
    return new DeliveryManager_Factory(membersInjector);//객체 생성한다 새로운 객체.
  }
}

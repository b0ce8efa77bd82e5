/*
 * Stateless enum factory that returns a new LocationGetter from every get call.
 */
package com.elvetro.nElvetro.content;

import dagger.internal.Factory;

public enum LocationGetter_Factory implements Factory<LocationGetter> {
  INSTANCE;

  @Override
  public LocationGetter get() {  
    return new LocationGetter();
  }

  public static Factory<LocationGetter> create() {
    return INSTANCE;
  }
}

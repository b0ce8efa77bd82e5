/*
 * Dagger factory enum whose single constant returns a new StoreCache on every get call.
 */
package com.elvetro.nElvetro.model;

import dagger.internal.Factory;

public enum StoreCache_Factory implements Factory<StoreCache> {
  INSTANCE;

  @Override public StoreCache get() {  
    return new StoreCache();
  }

  public static Factory<StoreCache> create() {   
    return INSTANCE;
  }
}

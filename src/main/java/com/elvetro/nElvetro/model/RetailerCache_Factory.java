/*
 * Dagger factory singleton; every get call builds a fresh RetailerCache instead of reusing one.
 */
package com.elvetro.nElvetro.model;

import dagger.internal.Factory;

public enum RetailerCache_Factory implements Factory<RetailerCache> {
  INSTANCE;

  @Override
  public RetailerCache get() {
    return new RetailerCache();
  }

  public static Factory<RetailerCache> create() {
    return INSTANCE;
  }
}

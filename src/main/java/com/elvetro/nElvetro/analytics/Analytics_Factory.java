/*
 * A Dagger factory, held as a single enum constant, that builds a new Analytics on each get call.
 */
package com.elvetro.nElvetro.analytics;

import dagger.internal.Factory;

public enum Analytics_Factory implements Factory<Analytics> {
  INSTANCE;

  @Override public Analytics get() {
    return new Analytics();
  }

  public static Factory<Analytics> create() {
    return INSTANCE;
  }
}

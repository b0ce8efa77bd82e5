/*
 * Fills the injected fields of the Elvetro application object, which its onCreate requests through
 * the component's inject call. Injection runs the superclass injector first, then assigns each of
 * the five fields from its own provider. Whether a field gets a new or a shared object depends on
 * how that provider is scoped.
 */
package com.elvetro.nElvetro.app;

import android.support.multidex.MultiDexApplication;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.content.LocationGetter;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.DeliveryManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Elvetro_MembersInjector implements MembersInjector<Elvetro> {
  private final MembersInjector<MultiDexApplication> supertypeInjector;
  private final Provider<LocationGetter> locationGetterProvider;
  private final Provider<CartManager> cartManagerProvider;
  private final Provider<Analytics> analyticsProvider;
  private final Provider<CardList> cardListProvider;
  private final Provider<DeliveryManager> mDeliveryManagerProvider;

  public Elvetro_MembersInjector(
      MembersInjector<MultiDexApplication> supertypeInjector,
      Provider<LocationGetter> locationGetterProvider,
      Provider<CartManager> cartManagerProvider,
      Provider<Analytics> analyticsProvider,
      Provider<CardList> cardListProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {
    // These are Java asserts, so the null checks run only when assertions are enabled; otherwise a
    // null provider fails later, in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert locationGetterProvider != null;
    this.locationGetterProvider = locationGetterProvider;
    assert cartManagerProvider != null;
    this.cartManagerProvider = cartManagerProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert cardListProvider != null;
    this.cardListProvider = cardListProvider;
    assert mDeliveryManagerProvider != null;
    this.mDeliveryManagerProvider = mDeliveryManagerProvider;
  }

  @Override
  public void injectMembers(Elvetro instance) {
    if (instance == null) {
      // A null target fails at once instead of failing partway through the field assignments.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass injector runs before the subclass fields are assigned.
    supertypeInjector.injectMembers(instance);
    // Each get() call supplies the object for one field.
    instance.locationGetter = locationGetterProvider.get();
    instance.cartManager = cartManagerProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.cardList = cardListProvider.get();
    instance.mDeliveryManager = mDeliveryManagerProvider.get();
  }

  public static MembersInjector<Elvetro> create(
      MembersInjector<MultiDexApplication> supertypeInjector,
      Provider<LocationGetter> locationGetterProvider,
      Provider<CartManager> cartManagerProvider,
      Provider<Analytics> analyticsProvider,
      Provider<CardList> cardListProvider,
      Provider<DeliveryManager> mDeliveryManagerProvider) {  
      // Static factory that only forwards its arguments to the constructor, with the same null
      // checks.
      return new Elvetro_MembersInjector(
          supertypeInjector,
          locationGetterProvider,
          cartManagerProvider,
          analyticsProvider,
          cardListProvider,
          mDeliveryManagerProvider);
  }
}

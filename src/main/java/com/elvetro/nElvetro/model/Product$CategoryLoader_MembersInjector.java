/*
 * Dagger member injection for Product.CategoryLoader. injectMembers rejects a null target and lets
 * the ModelLoader supertype injector fill the inherited fields first. It then sets mAnalytics from
 * its provider, calling get() once for each injection. create is the factory that builds an
 * injector from the two dependencies.
 */
package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.content.ModelLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Product$CategoryLoader_MembersInjector
    implements MembersInjector<Product.CategoryLoader> {
  private final MembersInjector<ModelLoader<ProductData>> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;

  public Product$CategoryLoader_MembersInjector(MembersInjector<ModelLoader<ProductData>> supertypeInjector, Provider<Analytics> mAnalyticsProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null dependency shows up
    // later as a NullPointerException inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;  
  }

  @Override
  public void injectMembers(Product.CategoryLoader instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // Inherited fields are injected before the subclass field, so this injector only has to handle
    // mAnalytics itself.
    supertypeInjector.injectMembers(instance);  
    instance.mAnalytics = mAnalyticsProvider.get();  
  }

  public static MembersInjector<Product.CategoryLoader> create(MembersInjector<ModelLoader<ProductData>> supertypeInjector, Provider<Analytics> mAnalyticsProvider) {  
    return new Product$CategoryLoader_MembersInjector(supertypeInjector, mAnalyticsProvider);  
  }
}

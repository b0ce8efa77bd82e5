/*
 * Dagger member injection for Product.SearchLoader. A null target is rejected first, then the
 * ModelLoader supertype injector runs, then mAnalytics is taken from its provider on each call.
 * The static create method is the factory for this injector.
 */
package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.content.ModelLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Product$SearchLoader_MembersInjector
    implements MembersInjector<Product.SearchLoader> {
  private final MembersInjector<ModelLoader<ProductData>> supertypeInjector;
  private final Provider<Analytics> mAnalyticsProvider;

  /**
   * The null checks here are Java asserts, so they have no effect unless assertions are enabled.
   */
  public Product$SearchLoader_MembersInjector(MembersInjector<ModelLoader<ProductData>> supertypeInjector, Provider<Analytics> mAnalyticsProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mAnalyticsProvider != null;
    this.mAnalyticsProvider = mAnalyticsProvider;  
  }

  @Override
  public void injectMembers(Product.SearchLoader instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // The supertype injection must come first so that every inherited field is set before the
    // loader-specific field is written.
    supertypeInjector.injectMembers(instance);  
    instance.mAnalytics = mAnalyticsProvider.get();  
  }

  public static MembersInjector<Product.SearchLoader> create(MembersInjector<ModelLoader<ProductData>> supertypeInjector, Provider<Analytics> mAnalyticsProvider) {  
    return new Product$SearchLoader_MembersInjector(supertypeInjector, mAnalyticsProvider);  
  }
}

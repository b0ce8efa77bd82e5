/*
 * Dagger members injector for ModelLoader. It first passes the instance to the injector for the
 * AsyncTaskLoader supertype, then fills ModelLoader's own StoreCache and RetailerCache fields from
 * their providers. The type parameter T is the loader's result type and is passed through
 * unchanged, so the same code serves every result type.
 */
package com.elvetro.nElvetro.content;

import android.support.v4.content.AsyncTaskLoader;

import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ModelLoader_MembersInjector<T> implements MembersInjector<ModelLoader<T>> {
  /**
   * Handles the members the AsyncTaskLoader superclass declares, so this class sets only the
   * fields declared on ModelLoader.
   */
  private final MembersInjector<AsyncTaskLoader<T>> supertypeInjector;
  private final Provider<StoreCache> mStoreCacheProvider;
  private final Provider<RetailerCache> mRetailerCacheProvider;

  public ModelLoader_MembersInjector(
      MembersInjector<AsyncTaskLoader<T>> supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null argument shows up as a
    // NullPointerException in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mStoreCacheProvider != null;
    this.mStoreCacheProvider = mStoreCacheProvider;
    assert mRetailerCacheProvider != null;
    this.mRetailerCacheProvider = mRetailerCacheProvider;
  }

  @Override
  public void injectMembers(ModelLoader<T> instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are set first, then the two cache fields below.
    supertypeInjector.injectMembers(instance);
    // Each injectMembers call takes new values from the providers; whether loaders share a cache
    // depends on the providers' binding scope.
    instance.mStoreCache = mStoreCacheProvider.get();
    instance.mRetailerCache = mRetailerCacheProvider.get();
  }
  
  /**
   * Static factory with its own type parameter, so callers can get an injector for a ModelLoader
   * of any result type without calling the constructor.
   */
  public static <T> MembersInjector<ModelLoader<T>> create(
      MembersInjector<AsyncTaskLoader<T>> supertypeInjector,
      Provider<StoreCache> mStoreCacheProvider,
      Provider<RetailerCache> mRetailerCacheProvider) {  
      return new ModelLoader_MembersInjector<T>(
          supertypeInjector, mStoreCacheProvider, mRetailerCacheProvider);
  }
}

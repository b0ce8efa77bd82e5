/*
 * Wires the app's object graph with Dagger: initialize builds one provider or members injector per
 * type in dependency order, and each inject method passes an object created elsewhere to the
 * matching injector, which fills in its members. Providers wrapped in ScopedProvider build their
 * object on the first get() and return that same object afterwards. As a result, StoreCache,
 * RetailerCache, Analytics, CartManager, CardList, DeliveryManager and LocationGetter are shared
 * by everything this component injects. A subclass injector either runs its supertype's injector
 * before its own members, or simply reuses that injector when the subclass adds no members. A
 * component comes from builder().build() or create(), because the constructor is private.
 */
package com.elvetro.nElvetro.app;

import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.analytics.Analytics_Factory;
import com.elvetro.nElvetro.app.cart.MultiCartAdapter;
import com.elvetro.nElvetro.app.cart.MultiCartAdapter_MembersInjector;
import com.elvetro.nElvetro.app.cart.OrderPlacedFragment;
import com.elvetro.nElvetro.app.cart.UpdateQuantityActivity;
import com.elvetro.nElvetro.app.cart.UpdateQuantityActivity_MembersInjector;
import com.elvetro.nElvetro.app.help.AppIntroActivity;
import com.elvetro.nElvetro.app.help.AppIntroActivity_MembersInjector;
import com.elvetro.nElvetro.app.help.LocationLockedActivity;
import com.elvetro.nElvetro.app.help.LocationLockedActivity_MembersInjector;
import com.elvetro.nElvetro.app.pickup.PickupDetailFragment;
import com.elvetro.nElvetro.app.pickup.PickupListFragment;
import com.elvetro.nElvetro.app.pickup.PickupListFragment_MembersInjector;
import com.elvetro.nElvetro.app.promo.ClaimPromoFragment;
import com.elvetro.nElvetro.app.promo.ClaimPromoFragment_MembersInjector;
import com.elvetro.nElvetro.app.search.SimpleProductGridAdapter;
import com.elvetro.nElvetro.app.search.SimpleProductGridAdapter_MembersInjector;
import com.elvetro.nElvetro.app.shop.ChooseStoreAdapter;
import com.elvetro.nElvetro.app.shop.ChooseStoreAdapter_MembersInjector;
import com.elvetro.nElvetro.app.shop.GridAdapter;
import com.elvetro.nElvetro.app.shop.GridAdapter_MembersInjector;
import com.elvetro.nElvetro.app.shop.ProductAdapter;
import com.elvetro.nElvetro.app.shop.ProductAdapter_MembersInjector;
import com.elvetro.nElvetro.app.shop.ProductCollectionAdapter;
import com.elvetro.nElvetro.app.shop.ProductCollectionAdapter_MembersInjector;
import com.elvetro.nElvetro.app.shop.StoreListAdapter;
import com.elvetro.nElvetro.app.shop.StoreListAdapter_MembersInjector;
import com.elvetro.nElvetro.app.shop.StoreMapFragment;
import com.elvetro.nElvetro.app.shop.StoreMapFragment_MembersInjector;
import com.elvetro.nElvetro.app.view.CartActionView;
import com.elvetro.nElvetro.app.view.CartActionView_MembersInjector;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.content.CartsPickupsLoader_MembersInjector;
import com.elvetro.nElvetro.content.LocationGetter;
import com.elvetro.nElvetro.content.LocationGetter_Factory;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.content.ModelLoader;
import com.elvetro.nElvetro.content.ModelLoader_MembersInjector;
import com.elvetro.nElvetro.gcm.GcmService;
import com.elvetro.nElvetro.gcm.GcmService_MembersInjector;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CardList_Factory;
import com.elvetro.nElvetro.model.CardList_MembersInjector;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.CartManager_Factory;
import com.elvetro.nElvetro.model.CartManager_MembersInjector;
import com.elvetro.nElvetro.model.DeliveryManager;
import com.elvetro.nElvetro.model.DeliveryManager_Factory;
import com.elvetro.nElvetro.model.DeliveryManager_MembersInjector;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Pickup$Loader_MembersInjector;
import com.elvetro.nElvetro.model.Pickup_MembersInjector;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.Product$SearchLoader_MembersInjector;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.RetailerCache_Factory;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreCache;
import com.elvetro.nElvetro.model.StoreCache_Factory;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.model.User_Factory;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import java.util.List;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private MembersInjector<BaseActivity> baseActivityMembersInjector;
  private Provider<Analytics> analyticsProvider;
  private Provider<StoreCache> storeCacheProvider;
  private Provider<RetailerCache> retailerCacheProvider;
  private MembersInjector<CardList> cardListMembersInjector;
  private Provider<CardList> cardListProvider;
  private MembersInjector<CartManager> cartManagerMembersInjector;
  private Provider<CartManager> cartManagerProvider;
  private MembersInjector<DeliveryManager> deliveryManagerMembersInjector;
  private Provider<DeliveryManager> deliveryManagerProvider;
  /**
   * The only provider not wrapped in ScopedProvider, so each get() builds a new User instead of
   * returning a shared one.
   */
  private Provider<User> userProvider;
  private Provider<LocationGetter> locationGetterProvider;
  private MembersInjector<Elvetro> elvetroMembersInjector;
  private MembersInjector<Pickup> pickupMembersInjector;
  private MembersInjector<ModelLoader<ProductData>> modelLoaderMembersInjector;
  private MembersInjector<Product.SearchLoader> searchLoaderMembersInjector;
  private MembersInjector<CsFragment> csFragmentMembersInjector;
  private MembersInjector<LocationLockedActivity> locationLockedActivityMembersInjector;
  private MembersInjector<GcmService> gcmServiceMembersInjector;
  private MembersInjector<StoreMapFragment> storeMapFragmentMembersInjector;
  private MembersInjector<CartActionView> cartActionViewMembersInjector;
  /**
   * Built with the same arguments as modelLoaderMembersInjector and modelLoaderMembersInjector2;
   * the three differ only in their type argument.
   */
  private MembersInjector<ModelLoader<List<Store>>> modelLoaderMembersInjector1;
  private MembersInjector<ModelListLoader<Store>> modelListLoaderMembersInjector;
  private MembersInjector<Store.Loader> loaderMembersInjector;
  private MembersInjector<Store.NearbyLoader> nearbyLoaderMembersInjector;
  private MembersInjector<Store.NearByStoreLoader> nearByStoreLoaderMembersInjector;
  private MembersInjector<Store.NearbySingleLoader> nearbySingleLoaderMembersInjector;
  private MembersInjector<PickupListFragment> pickupListFragmentMembersInjector;
  private MembersInjector<StoreListAdapter> storeListAdapterMembersInjector;
  private MembersInjector<CartsPickupsLoader> cartsPickupsLoaderMembersInjector;
  private MembersInjector<ChooseStoreAdapter> chooseStoreAdapterMembersInjector;
  private MembersInjector<ClaimPromoFragment> claimPromoFragmentMembersInjector;
  private MembersInjector<AppIntroActivity> appIntroActivityMembersInjector;
  private MembersInjector<SimpleProductGridAdapter> simpleProductGridAdapterMembersInjector;
  private MembersInjector<GridAdapter> gridAdapterMembersInjector;
  private MembersInjector<ProductCollectionAdapter> productCollectionAdapterMembersInjector;
  private MembersInjector<UpdateQuantityActivity> updateQuantityActivityMembersInjector;
  private MembersInjector<ModelLoader<List<Pickup>>> modelLoaderMembersInjector2;
  private MembersInjector<ModelListLoader<Pickup>> modelListLoaderMembersInjector1;
  private MembersInjector<Pickup.Loader> loaderMembersInjector1;
  private MembersInjector<MultiCartAdapter> multiCartAdapterMembersInjector;
  private MembersInjector<ProductAdapter> productAdapterMembersInjector;
  private MembersInjector<OrderPlacedFragment> orderPlacedFragmentMembersInjector;
  private MembersInjector<PickupDetailFragment> pickupDetailFragmentMembersInjector;

  /**
   * The assert runs only when the JVM has assertions enabled. Running initialize here guarantees
   * every field is set before any inject or user call can reach this instance.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder holds no settings, so this equals builder().build(). Every call makes a new component
   * with its own scoped providers, so objects are shared only within one component, not across
   * two.
   */
  public static AppComponent create() {
    return builder().build();
  }

  /**
   * Order matters: each create call receives the provider or injector object the field holds at
   * that moment. A field must therefore be assigned before any line that passes it; moving the
   * StoreCache provider below the CartManager injector would hand that injector a null.
   */
  private void initialize(final Builder builder) {
    this.storeCacheProvider = ScopedProvider.create(StoreCache_Factory.create());
    // noOp() as the supertype injector means CartManager inherits no injected members; this
    // injector supplies only StoreCache, taken from the scoped provider.
    this.cartManagerMembersInjector = CartManager_MembersInjector.create(MembersInjectors.noOp(), storeCacheProvider);
    // The factory constructs CartManager and then runs cartManagerMembersInjector on it;
    // ScopedProvider keeps that first instance for every later get().
    this.cartManagerProvider = ScopedProvider.create(CartManager_Factory.create(cartManagerMembersInjector));
    this.analyticsProvider = ScopedProvider.create(Analytics_Factory.create());
    this.retailerCacheProvider = ScopedProvider.create(RetailerCache_Factory.create());
    this.cardListMembersInjector = CardList_MembersInjector.create(MembersInjectors.noOp(), retailerCacheProvider);
    // CardList takes Analytics and CartManager when it is constructed and RetailerCache through
    // member injection, so both providers and cardListMembersInjector must already exist.
    this.cardListProvider = ScopedProvider.create(CardList_Factory.create(cardListMembersInjector, analyticsProvider, cartManagerProvider));
    this.deliveryManagerMembersInjector = DeliveryManager_MembersInjector.create(MembersInjectors.noOp(), cardListProvider);
    this.deliveryManagerProvider = ScopedProvider.create(DeliveryManager_Factory.create(deliveryManagerMembersInjector));
    // User is constructed from the shared CartManager, Analytics, CardList and DeliveryManager,
    // but User itself is not cached.
    this.userProvider = User_Factory.create(MembersInjectors.noOp(), cartManagerProvider, analyticsProvider, cardListProvider, deliveryManagerProvider);
    this.locationGetterProvider = ScopedProvider.create(LocationGetter_Factory.create());
    // Elvetro, activities and fragments all draw from the same scoped providers, so they see the
    // same CartManager, CardList and DeliveryManager instances.
    this.elvetroMembersInjector = Elvetro_MembersInjector.create(MembersInjectors.noOp(), locationGetterProvider, cartManagerProvider, analyticsProvider, cardListProvider, deliveryManagerProvider);
    this.pickupMembersInjector = Pickup_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider, cardListProvider, cartManagerProvider, storeCacheProvider, deliveryManagerProvider);
    this.modelLoaderMembersInjector = ModelLoader_MembersInjector.create(MembersInjectors.noOp(), storeCacheProvider, retailerCacheProvider);
    // Injects the ModelLoader members (StoreCache, RetailerCache) through the supertype injector
    // first, then Product.SearchLoader's own Analytics.
    this.searchLoaderMembersInjector = Product$SearchLoader_MembersInjector.create(modelLoaderMembersInjector, analyticsProvider);
    this.baseActivityMembersInjector = BaseActivity_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider, cartManagerProvider, cardListProvider, storeCacheProvider, retailerCacheProvider);
    this.csFragmentMembersInjector = CsFragment_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider, cardListProvider, cartManagerProvider, storeCacheProvider, retailerCacheProvider, deliveryManagerProvider);
    this.locationLockedActivityMembersInjector = LocationLockedActivity_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider);
    this.gcmServiceMembersInjector = GcmService_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider, cartManagerProvider);
    this.storeMapFragmentMembersInjector = StoreMapFragment_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider, storeCacheProvider, retailerCacheProvider);
    this.cartActionViewMembersInjector = CartActionView_MembersInjector.create(MembersInjectors.noOp(), cartManagerProvider);
    this.modelLoaderMembersInjector1 = ModelLoader_MembersInjector.create(MembersInjectors.noOp(), storeCacheProvider, retailerCacheProvider);
    // delegatingTo reuses the given injector for a subtype that declares no injectable members of
    // its own. ModelListLoader<Store> and the four Store loaders below therefore receive only
    // ModelLoader's StoreCache and RetailerCache.
    this.modelListLoaderMembersInjector = MembersInjectors.delegatingTo(modelLoaderMembersInjector1);
    this.loaderMembersInjector = MembersInjectors.delegatingTo(modelListLoaderMembersInjector);
    this.nearbyLoaderMembersInjector = MembersInjectors.delegatingTo(modelListLoaderMembersInjector);
    this.nearByStoreLoaderMembersInjector = MembersInjectors.delegatingTo(modelListLoaderMembersInjector);
    this.nearbySingleLoaderMembersInjector = MembersInjectors.delegatingTo(modelListLoaderMembersInjector);
    // PickupListFragment first gets all six CsFragment dependencies via csFragmentMembersInjector,
    // then its own StoreCache.
    this.pickupListFragmentMembersInjector = PickupListFragment_MembersInjector.create(csFragmentMembersInjector, storeCacheProvider);
    this.storeListAdapterMembersInjector = StoreListAdapter_MembersInjector.create(MembersInjectors.noOp(), retailerCacheProvider);
    // Takes no supertype injector, so only the CartManager and StoreCache members listed here are
    // set.
    this.cartsPickupsLoaderMembersInjector = CartsPickupsLoader_MembersInjector.create(cartManagerProvider, storeCacheProvider);
    this.chooseStoreAdapterMembersInjector = ChooseStoreAdapter_MembersInjector.create(MembersInjectors.noOp(), storeCacheProvider, retailerCacheProvider);
    this.claimPromoFragmentMembersInjector = ClaimPromoFragment_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider, deliveryManagerProvider);
    this.appIntroActivityMembersInjector = AppIntroActivity_MembersInjector.create(MembersInjectors.noOp(), analyticsProvider);
    this.simpleProductGridAdapterMembersInjector = SimpleProductGridAdapter_MembersInjector.create(MembersInjectors.noOp(), cartManagerProvider);
    this.gridAdapterMembersInjector = GridAdapter_MembersInjector.create(MembersInjectors.noOp(), cartManagerProvider, storeCacheProvider, retailerCacheProvider, cardListProvider);
    this.productCollectionAdapterMembersInjector = ProductCollectionAdapter_MembersInjector.create(MembersInjectors.noOp(), cartManagerProvider, cardListProvider);
    this.updateQuantityActivityMembersInjector = UpdateQuantityActivity_MembersInjector.create(MembersInjectors.noOp(), cartManagerProvider);
    this.modelLoaderMembersInjector2 = ModelLoader_MembersInjector.create(MembersInjectors.noOp(), storeCacheProvider, retailerCacheProvider);
    this.modelListLoaderMembersInjector1 = MembersInjectors.delegatingTo(modelLoaderMembersInjector2);
    // Pickup.Loader gets the ModelLoader members through ModelListLoader<Pickup> first, then its
    // own StoreCache.
    this.loaderMembersInjector1 = Pickup$Loader_MembersInjector.create(modelListLoaderMembersInjector1, storeCacheProvider);
    this.multiCartAdapterMembersInjector = MultiCartAdapter_MembersInjector.create(MembersInjectors.noOp(), cartManagerProvider, storeCacheProvider, retailerCacheProvider);
    this.productAdapterMembersInjector = ProductAdapter_MembersInjector.create(MembersInjectors.noOp(), storeCacheProvider, retailerCacheProvider);
    // Both fragments declare no members of their own, so injecting them runs exactly the
    // CsFragment injection.
    this.orderPlacedFragmentMembersInjector = MembersInjectors.delegatingTo(csFragmentMembersInjector);
    this.pickupDetailFragmentMembersInjector = MembersInjectors.delegatingTo(csFragmentMembersInjector);
  }

  @Override
  public User user() {
    // Returns a fresh User on each call, though its collaborators are the component-wide
    // instances.
    return userProvider.get();
  }

  /**
   * Fills members of an existing Elvetro instance; they stay null until this runs, so the object
   * must not read them earlier.
   */
  @Override
  public void inject(Elvetro clerk) {
    elvetroMembersInjector.injectMembers(clerk);
  }

  @Override
  public void inject(Pickup pickup) {
    pickupMembersInjector.injectMembers(pickup);
  }

  @Override
  public void inject(Product.SearchLoader searchLoader) {
    searchLoaderMembersInjector.injectMembers(searchLoader);
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    baseActivityMembersInjector.injectMembers(baseActivity);
  }

  @Override
  public void inject(CsFragment csFragment) {
    csFragmentMembersInjector.injectMembers(csFragment);
  }

  @Override
  public void inject(LocationLockedActivity locationLockedActivity) {
    locationLockedActivityMembersInjector.injectMembers(locationLockedActivity);
  }

  @Override
  public void inject(GcmService clerkGcmService) {
    gcmServiceMembersInjector.injectMembers(clerkGcmService);
  }

  @Override
  public void inject(StoreMapFragment storeMapFragment) {
    storeMapFragmentMembersInjector.injectMembers(storeMapFragment);
  }

  @Override
  public void inject(CartActionView cartActionView) {
    cartActionViewMembersInjector.injectMembers(cartActionView);
  }

  /**
   * Store.Loader ends up with only the ModelLoader members, through two delegation steps.
   */
  @Override
  public void inject(Store.Loader loader) {
    loaderMembersInjector.injectMembers(loader);
  }

  @Override
  public void inject(Store.NearbyLoader nearbyLoader) {
    nearbyLoaderMembersInjector.injectMembers(nearbyLoader);
  }

  @Override
  public void inject(Store.NearByStoreLoader nearByStoreLoader) {
    nearByStoreLoaderMembersInjector.injectMembers(nearByStoreLoader);
  }

  @Override
  public void inject(Store.NearbySingleLoader nearbySingleLoader) {
    nearbySingleLoaderMembersInjector.injectMembers(nearbySingleLoader);
  }

  @Override
  public void inject(PickupListFragment pickupListFragment) {
    pickupListFragmentMembersInjector.injectMembers(pickupListFragment);
  }

  @Override
  public void inject(StoreListAdapter storeListAdapter) {
    storeListAdapterMembersInjector.injectMembers(storeListAdapter);
  }

  @Override
  public void inject(CartsPickupsLoader cartsPickupsLoader) {
    cartsPickupsLoaderMembersInjector.injectMembers(cartsPickupsLoader);
  }

  @Override
  public void inject(ChooseStoreAdapter chooseStoreAdapter) {
    chooseStoreAdapterMembersInjector.injectMembers(chooseStoreAdapter);
  }

  @Override
  public void inject(ClaimPromoFragment claimPromoFragment) {
    claimPromoFragmentMembersInjector.injectMembers(claimPromoFragment);
  }

  @Override
  public void inject(AppIntroActivity appIntroActivity) {
    appIntroActivityMembersInjector.injectMembers(appIntroActivity);
  }

  @Override
  public void inject(GridAdapter gridAdapter) {
    gridAdapterMembersInjector.injectMembers(gridAdapter);
  }

  @Override
  public void inject(ProductCollectionAdapter productCollectionAdapter) {
    productCollectionAdapterMembersInjector.injectMembers(productCollectionAdapter);
  }

  @Override
  public void inject(UpdateQuantityActivity updateQuantityActivity) {
    updateQuantityActivityMembersInjector.injectMembers(updateQuantityActivity);
  }

  /**
   * Uses loaderMembersInjector1, the Pickup chain, not the Store loader injector held in
   * loaderMembersInjector.
   */
  @Override
  public void inject(Pickup.Loader loader) {
    loaderMembersInjector1.injectMembers(loader);
  }

  @Override
  public void inject(MultiCartAdapter multiCartAdapter) {
    multiCartAdapterMembersInjector.injectMembers(multiCartAdapter);
  }

  @Override
  public void inject(ProductAdapter productAdapter) {
    productAdapterMembersInjector.injectMembers(productAdapter);
  }

  /**
   * Instances from deliveryManagerProvider already had this done by their factory. Calling it on
   * such an instance sets CardList again from the same scoped provider, which yields the same
   * object.
   */
  @Override
  public void inject(DeliveryManager deliveryManager) {
    deliveryManagerMembersInjector.injectMembers(deliveryManager);
  }

  /**
   * Has no modules or options to set; build() is the only route to the private DaggerAppComponent
   * constructor.
   */
  public static final class Builder {
    private Builder() {
    }

    public AppComponent build() {
      return new DaggerAppComponent(this);
    }
  }
}

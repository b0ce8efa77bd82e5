/*
 * Defines the injection component's entry points. user returns the User from the object graph.
 * Each inject overload fills the injectable fields of one class. BaseActivity calls
 * Elvetro.getApp().getScope().inject(this) from onCreate. The overloads cover activities,
 * fragments, adapters, a view, loaders, a service and model types.
 */
package com.elvetro.nElvetro.app;

import com.elvetro.nElvetro.app.cart.MultiCartAdapter;
import com.elvetro.nElvetro.app.cart.UpdateQuantityActivity;
import com.elvetro.nElvetro.app.help.AppIntroActivity;
import com.elvetro.nElvetro.app.help.LocationLockedActivity;
import com.elvetro.nElvetro.app.pickup.PickupListFragment;
import com.elvetro.nElvetro.app.promo.ClaimPromoFragment;
import com.elvetro.nElvetro.app.shop.ChooseStoreAdapter;
import com.elvetro.nElvetro.app.shop.GridAdapter;
import com.elvetro.nElvetro.app.shop.ProductAdapter;
import com.elvetro.nElvetro.app.shop.ProductCollectionAdapter;
import com.elvetro.nElvetro.app.shop.StoreListAdapter;
import com.elvetro.nElvetro.app.shop.StoreMapFragment;
import com.elvetro.nElvetro.app.view.CartActionView;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.gcm.GcmService;
import com.elvetro.nElvetro.model.DeliveryManager;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.User;

public interface AppComponent {

    User user();

    /**
     * The overload is picked by the argument's static type. A call made with this inside
     * BaseActivity resolves here, so only the fields BaseActivity declares are filled, not those a
     * subclass adds.
     */
    void inject(BaseActivity target);
    void inject(CsFragment target);
    void inject(Elvetro target);

    void inject(MultiCartAdapter target);
    void inject(UpdateQuantityActivity target);

    void inject(AppIntroActivity target);
    void inject(LocationLockedActivity target);

    void inject(PickupListFragment target);

    void inject(ClaimPromoFragment target);

    void inject(ChooseStoreAdapter target);
    void inject(GridAdapter target);
    void inject(ProductAdapter target);
    void inject(ProductCollectionAdapter target);
    void inject(StoreListAdapter target);
    void inject(StoreMapFragment target);

    void inject(CartActionView target);

    void inject(CartsPickupsLoader target);

    void inject(GcmService t);
    void inject(DeliveryManager t);

    /**
     * Nested loader classes of the model types also get their own injection entry points.
     */
    void inject(Pickup.Loader t);
    void inject(Pickup t);
    void inject(Product.SearchLoader t);
    void inject(Store.Loader t);
    void inject(Store.NearByStoreLoader t);
    void inject(Store.NearbyLoader t);
    void inject(Store.NearbySingleLoader t);
}

/*
 * Shows the user's shopping carts, grouped by store, and decides what to display from the cart
 * manager's cart map each time updateViews runs. With no carts it shows an empty-cart view whose
 * button switches the host activity back to its first selection. With exactly one cart it replaces
 * itself with that store's cart screen, or with the mall's cart list. With several carts it sorts
 * stores by their newest cart and lists them; a tap opens that store on the back stack. Refresh
 * events on the cart topics and back stack changes re-run updateViews, and a successful
 * StoreCheckout event on the "checkout" topic swaps in OrderPlacedFragment, which is also posted
 * at creation whenever arguments are supplied.
 */
package com.elvetro.nElvetro.app.cart;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.Store;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Receives cart-topic events through call(), which it implements as an Rx action; checkout events
 * go to the separate mCartObserver.
 */
public class MultiCartFragment extends CsFragment implements Action1<Event> {
    private RecyclerView mListView;
    private ViewSwitcher mEmptyView;
    /**
     * Maps each store to its carts; a non-mall store's inner map holds its cart under the store's
     * own id, and a mall's inner map holds one cart per store id.
     */
    private Map<Store, LinkedHashMap<String, Cart>> mCartMap;
    private MultiCartAdapter mAdapter;
    private TextView title;
    private Button mButtonContinueShopping;
    private View emptyCartView;
    /**
     * Survives view recreation because it belongs to the fragment instance, so only the first
     * onViewCreated triggers the initial draw; later draws come from events and back stack
     * changes.
     */
    private boolean isFirstTime = true;
    /**
     * When true, creation posts a checkout event that replaces this fragment, so the first
     * onViewCreated skips drawing the cart list.
     */
    private boolean hasArguments;
    /**
     * Held in a field so that onPause removes exactly the same listener instance that onResume
     * added.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackListener = this::updateViews;
    /**
     * Kept so the previous listener can be removed before a new one is added; otherwise each
     * rebuild of the list would stack another listener and one tap would open several fragments.
     */
    private RecyclerView.OnItemTouchListener mItemTouchListener;

    @Override
    protected String getScreenName() {
        return "MultiCartFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the cart manager to load carts; the views are drawn later from its cart map in
        // updateViews.
        mCartManager.fetchCarts();
        // The checkout subscription is made before the event below is posted, so mCartObserver is
        // already listening when it is emitted.
        addSubscription(Elvetro.getApp().getEventBus().filter("checkout").subscribe(mCartObserver,
                throwable ->  Log.e("MultiCartFragment", "RADLOG ERROR subscribing to cart/: " + throwable.toString())));
        if(getArguments() != null) {
            hasArguments = true;
            // The fragment's arguments travel as the event data and become OrderPlacedFragment's
            // arguments in mCartObserver.
            Elvetro.getApp().getEventBus().event(new Event<>("checkout", Type.StoreCheckout, Status.Success, getArguments()));
        } else {
            hasArguments = false;
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        // The fragment manager attaches the returned view to the container itself, so the layout
        // is inflated without a parent.
        View view = inflater.inflate(R.layout.fragment_multi_cart, null);
        // Inflated detached; updateViews inserts it into the switcher only when there are no
        // carts.
        emptyCartView = inflater.inflate(R.layout.view_empty_cart, null);
        mListView = (RecyclerView) view.findViewById(R.id.list);
        title = (TextView) view.findViewById(R.id.cart_title);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mListView.setLayoutManager(mLayoutManager);

        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        // Starts on the second child until updateViews picks the real state.
        mEmptyView.setDisplayedChild(1);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!hasArguments && isFirstTime) {
            isFirstTime = false;
            updateViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Every back stack change, such as returning from a store opened below, re-runs
            // updateViews while this fragment is resumed.
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        }
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        super.onPause();
    }

    /**
     * Only a successful StoreCheckout is acted on; the confirmation replaces the content frame
     * without a back stack entry, so back does not return to the cart list.
     */
    private Action1<Event> mCartObserver = ev -> {
        switch (ev.type) {
            case StoreCheckout:
                if(ev.status == Status.Success) {
                    Fragment confirmationFragment = Fragment.instantiate(getActivity(), OrderPlacedFragment.class.getName(), ev.data);
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, confirmationFragment).commit();
                }
                break;
        }
    };

    @Override
    protected void onSubscribe(List<Subscription> subs, EventBus eventBus) {
        // Registered through the base class hook; every event on a cart topic is delivered to
        // call().
        subs.add(eventBus.filter("cart/.*").subscribe(this, throwable ->
                Log.e("MultiCartFragment", "RADLOG ERROR subscribing to cart/*: " + throwable.toString())));
    }

    @Override
    public void call(Event ev) {
        switch (ev.type) {
            // A successful Refresh rebuilds the whole view from the cart manager; other types and
            // statuses are ignored.
            case Refresh:
                if (ev.status == Status.Success) {
                    updateViews();
                }
                break;
        }
    }

    /**
     * Called from event and back stack callbacks that can fire while the fragment is detached;
     * isAdded guards getResources and getActivity, which need an attached fragment.
     */
    final void updateViews() {
        if (isAdded()) {
            // Refreshes the cart map before its size is read, since the size alone picks the
            // branch below: zero, one, or more.
            mCartManager.updateCartMap();
            // The count serves as both plural selector and format argument, for example 3 carts
            // gives the "3" form with 3 substituted.
            title.setText(getResources().getQuantityString(R.plurals.label_cart_count,
                    mCartManager.getCartMap().size(), mCartManager.getCartMap().size()));
            if (mCartManager.getCartMap().size() == 0) {
                // The switcher's second child is replaced by emptyCartView.
                View view = mEmptyView.getChildAt(1);
                mEmptyView.removeView(view);
                mButtonContinueShopping = (Button) emptyCartView.findViewById(R.id.button_continue_shopping);
                // Assumes the host is StoreListActivity; selection 0 takes the user back to
                // shopping.
                mButtonContinueShopping.setOnClickListener(v -> ((StoreListActivity) getActivity()).setSelection(0));
                ViewGroup parent = (ViewGroup) emptyCartView.getParent();
                // A View can have only one parent, so an emptyCartView left attached by an earlier
                // empty pass is detached before being added again.
                if (parent != null) {
                    mEmptyView.removeView(emptyCartView);
                }
                mEmptyView.addView(emptyCartView);
                mEmptyView.setDisplayedChild(1);
                // Overrides the plural count title set above.
                title.setText(getResources().getString(R.string.cart));
            }
            else
            {
                mEmptyView.setDisplayedChild(0);
                if (mCartManager.getCartMap().size() == 1) {
                    // A single cart is opened directly instead of showing the list
                    Store store = null;
                    // Takes only the first key; with exactly one entry this is the sole store.
                    for (Iterator<Store> it = mCartManager.getCartMap().keySet().iterator(); it.hasNext(); ) {
                        store = it.next();
                        break;
                    }
                    if (store != null) {
                        // Malls open their cart list keyed by mall id, other stores open a single
                        // cart keyed by store id; the position is "1" because there is only one.
                        if (store.isMall()) {
                            final Bundle mallArgs = new Bundle();
                            mallArgs.putString("com.elvetro.EXTRA_MALL_ID", store.getStoreId());
                            mallArgs.putString("com.elvetro.EXTRA_POSITION", String.valueOf(1));
                            final Fragment mallFragment = Fragment.instantiate(getActivity(), CartListFragment.class.getName(), mallArgs);
                            final StoreListActivity storeListActivity = ((StoreListActivity) getActivity());
                            // The transaction is posted back to the UI thread through
                            // runOnUiThread; it has no back stack entry, so the single cart
                            // replaces this screen outright, and commitAllowingStateLoss lets it
                            // proceed even after the activity state was saved.
                            new Thread(() -> {
                                if (storeListActivity != null) {
                                    storeListActivity.runOnUiThread(() ->
                                            storeListActivity.getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.content_frame, mallFragment)
                                                    .commitAllowingStateLoss());
                                }
                            }).start();
                        }
                        else
                        {
                            final Bundle storeArgs = new Bundle();
                            storeArgs.putBoolean("com.elvetro.EXTRA_IS_MALL", false);
                            storeArgs.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
                            storeArgs.putString("com.elvetro.EXTRA_POSITION", String.valueOf(1));
                            final Fragment storeFragment = Fragment.instantiate(getActivity(), CartFragment.class.getName(), storeArgs);
                            final StoreListActivity storeListActivity = ((StoreListActivity) getActivity());
                            new Thread(() -> {
                                if (storeListActivity != null) {
                                    storeListActivity.runOnUiThread(() -> storeListActivity.getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content_frame, storeFragment)
                                            .commitAllowingStateLoss());
                                }
                            }).start();
                        }
                    }
                } else {
                    mEmptyView.setDisplayedChild(0);
                    // The list shows the cart manager's map after sort has reordered it in place.
                    mCartMap = mCartManager.getCartMap();
                    sort();
                    if (mCartManager.getCartMap().size() != 0) {
                        mAdapter = new MultiCartAdapter(getContext(), mCartMap);
                        mListView.setAdapter(mAdapter);
                        if (mItemTouchListener != null) {
                            mListView.removeOnItemTouchListener(mItemTouchListener);
                        }
                        // The new listener is kept in mItemTouchListener so that the next rebuild
                        // can remove it.
                        mListView.addOnItemTouchListener(mItemTouchListener =
                                new RecyclerItemClickListener(getContext(), (view, position) -> {
                                    // position indexes the stores in the order the adapter shows.
                                    List<Store> storeList = mAdapter.getStores();
                                    Store store = storeList.get(position);
                                    if (store.isMall()) {
                                        final Bundle mallArgs = new Bundle();
                                        mallArgs.putString("com.elvetro.EXTRA_MALL_ID", store.getStoreId());
                                        // The position sent is 1-based: tapping the third store
                                        // gives indexOf 2 and "3"; map keys are distinct, so
                                        // indexOf finds the tapped entry.
                                        mallArgs.putString("com.elvetro.EXTRA_POSITION", String.valueOf((storeList.indexOf(store)) + 1));
                                        final Fragment mallFragment = Fragment.instantiate(getActivity(), CartListFragment.class.getName(), mallArgs);
                                        final StoreListActivity storeListActivity = ((StoreListActivity) getActivity());
                                        new Thread(() -> {
                                            if (storeListActivity != null) {
                                                storeListActivity.runOnUiThread(() ->
                                                        storeListActivity.getSupportFragmentManager().beginTransaction()
                                                                .replace(R.id.content_frame, mallFragment)
                                                                .addToBackStack("multi_cart")
                                                                .commitAllowingStateLoss());
                                            }
                                        }).start();
                                    } else {
                                        final Bundle storeArgs = new Bundle();
                                        storeArgs.putBoolean("com.elvetro.EXTRA_IS_MALL", false);
                                        storeArgs.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
                                        storeArgs.putString("com.elvetro.EXTRA_POSITION", String.valueOf((storeList.indexOf(store)) + 1));
                                        final Fragment storeFragment = Fragment.instantiate(getActivity(), CartFragment.class.getName(), storeArgs);
                                        final StoreListActivity storeListActivity = ((StoreListActivity) getActivity());
                                        new Thread(() -> {
                                            if (storeListActivity != null) {
                                                storeListActivity.runOnUiThread(() -> storeListActivity.getSupportFragmentManager().beginTransaction()
                                                        .replace(R.id.content_frame, storeFragment)
                                                        .addToBackStack("multi_cart")
                                                        .commitAllowingStateLoss());
                                            }
                                        }).start();
                                    }
                                })
                        );
                    }
                }
            }
        }
    }

    // Orders stores by their newest cart, newest first; mall carts are reordered the same way
    private void sort() {
        // Copies the keys into a list so they can be sorted and the map rebuilt from that order.
        List<Store> storeList = Stream.of(mCartMap.keySet()).collect(Collectors.toList());

        Collections.sort(storeList, (o1, o2) -> {
            Cart cart1;
            Cart cart2;

            // A mall's carts are sorted ascending by creation time and reversed, so its newest
            // cart comes first; that cart stands for the mall in the comparison, and the mall's
            // inner map is rebuilt in the same newest-first order.
            if (o1.isMall()) {
                List<Cart> cartList = Stream.of(mCartMap.get(o1).values()).collect(Collectors.toList());
                Collections.sort(cartList, (o11, o21) -> o11.getCreatedAt().compareTo(o21.getCreatedAt()));
                Collections.reverse(cartList);
                LinkedHashMap<String, Cart> mallMap = new LinkedHashMap<>();
                for (Cart cart : cartList) {
                    mallMap.put(cart.getStoreId(), cart);
                }
                mCartMap.put(o1, mallMap);
                cart1 = cartList.get(0);
            } else {
                // A non-mall store's only cart is stored under its own store id.
                cart1 = mCartMap.get(o1).get(o1.getStoreId());
            }

            if (o2.isMall()) {
                List<Cart> cartList = Stream.of(mCartMap.get(o2).values()).collect(Collectors.toList());
                Collections.sort(cartList, (o12, o22) -> o12.getCreatedAt().compareTo(o22.getCreatedAt()));
                Collections.reverse(cartList);
                LinkedHashMap<String, Cart> mallMap = new LinkedHashMap<>();
                for (Cart cart : cartList) {
                    mallMap.put(cart.getStoreId(), cart);
                }
                mCartMap.put(o2, mallMap);
                cart2 = cartList.get(0);
            } else {
                cart2 = mCartMap.get(o2).get(o2.getStoreId());
            }
            // Ascending by creation time; for a mall with carts made at times 1 and 3 and a store
            // with a cart at time 2, this gives store then mall.
            return (cart1.getCreatedAt().compareTo(cart2.getCreatedAt()));
        });

        // Reversing makes the order newest first; in the example above, mall then store.
        Collections.reverse(storeList);

        LinkedHashMap<Store, LinkedHashMap<String, Cart>> mSortedCartMap = new LinkedHashMap<>();
        for (Store store : storeList) {
            mSortedCartMap.put(store, mCartMap.get(store));
        }
        // The map is refilled in place rather than replaced, so the object taken from the cart
        // manager gets the new insertion order.
        mCartMap.clear();
        mCartMap.putAll(mSortedCartMap);
    }
}

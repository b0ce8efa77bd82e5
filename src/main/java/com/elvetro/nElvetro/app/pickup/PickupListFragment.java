/*
 * Lists the user's pickups, grouped under status headings by default, and opens the matching
 * detail screen when a row is tapped or when a pickup id arrived in the arguments.
 * onActivityCreated takes pickups from TemporaryModelCache when it holds a list, and otherwise
 * starts Pickup.Loader. Either path fills the adapter, collects the distinct store ids and asks
 * StoreCache for those stores. When the stores arrive, the adapter uses them for icons, addresses
 * and prices. processLinkHandlerCalls then opens the linked pickup, reloading once if it is not
 * cached. Several lifecycle methods cast the host to StoreListActivity, so it must be that type.
 */
package com.elvetro.nElvetro.app.pickup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.HorizontalLinearListView;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreCache;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class PickupListFragment extends CsFragment {

	/**
	 * Pickup id from the arguments. While it is set, each successful store fetch tries to open
	 * that pickup's detail screen. It is cleared when the detail transaction runs or after one
	 * reload fails to find it.
	 */
	public String mPickupId;
	/**
	 * Records that the single reload allowed for a missing linked pickup has been used.
	 */
	private boolean mPickupReloaded;
	private ListView mListView;
	private PickupsAdapter mPickupsAdapter;
	private CharSequence mTitle;
	/**
	 * First visible row to restore; it is applied each time pickups are set, whether they come
	 * from the cache or from the loader.
	 */
	private int mListPosition;
    private ViewSwitcher mEmptyView;

    /**
     * Distinct store ids of the current pickups, passed to StoreCache to resolve the stores the
     * rows need.
     */
    private List<String> mStoreIds;

	@Inject transient StoreCache mStoreCache;

    /**
     * True groups rows under status headings, and the menu toggles it. setPickups sorts only when
     * this is true at the moment pickups are set.
     */
    private boolean statusNeeded = true;

    @Override
    protected String getScreenName() {
        return "Pickup List";
    }

	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setHasOptionsMenu( true );
		// Injection fills mStoreCache, which fetchAndSetStores reads, so it must run before any
		// pickups are set.
		Elvetro.getApp().getScope().inject( this );

		if ( getArguments() != null ) {
			mPickupId = getArguments().getString( "com.elvetro.EXTRA_PICKUP_ID_FROM_HANDLER" );
		}
		mAnalytics.segmentEvent( "View My Pickups" );
	}

    @Override
    public void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater ) {
        inflater.inflate( R.menu.pickup, menu );
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.action_status:
                statusNeeded = true;
                // Only redraws the rows. isHeader and bindView read statusNeeded, so headings
                // appear or vanish without re-sorting the list.
                mPickupsAdapter.notifyDataSetChanged();
                break;
            case R.id.action_date:
                statusNeeded = false;
                mPickupsAdapter.notifyDataSetChanged();
                break;
        }
        return super.onOptionsItemSelected( item );
    }

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_pickup, null );
		enableToolbar( true, view, getString( R.string.my_orders ), ContextCompat.getColor( getActivity(), R.color.cs_white ) );
		mListView = ( ListView )view.findViewById( R.id.list );
		mEmptyView = ( ViewSwitcher )view.findViewById( R.id.empty );
        TextView startShopping = ( TextView )view.findViewById( R.id.button_continue_shopping );
        startShopping.setOnClickListener( mButtonContinueClickListener );
		mListView.setEmptyView( mEmptyView );
		if ( savedInstanceState != null ) {
			// On recreation, the saved first visible row replaces the in-memory value; the key
			// matches the one written in onSaveInstanceState.
			mListPosition = savedInstanceState.getInt( "list_position", mListPosition );
		}
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		mTitle = "My Orders";
		mPickupsAdapter = new PickupsAdapter( getActivity(), 0 );
		mListView.setAdapter( mPickupsAdapter );
        List<Pickup> pickups = TemporaryModelCache.INSTANCE.getPickups();
        // A null cache means pickups were never loaded, while an empty list means they loaded with
        // none. Only null starts a load.
        if ( pickups == null ) {
            Log.d( "PickupsFragment", "RADLOG : Empty Pickups. Fetching..." );
            // restartLoader discards any earlier load with id 0, so the callback receives fresh
            // data.
            getLoaderManager().restartLoader( 0, null, mPickupsCallback );
        } else {
            Log.d( "PickupsFragment", "RADLOG : Setting pickups from cache..." );
            if ( pickups.size() == 0 ) {
                // The ViewSwitcher is the list's empty view. Its second child shows whenever a
                // loaded list is empty.
                mEmptyView.setDisplayedChild( 1 );
            }
            mPickupsAdapter.setPickups( pickups );
            mListView.setSelection( mListPosition );
            // The set drops duplicates, so pickups at stores A, A, B yield the ids A and B.
            Set storeIds = new HashSet();
            for ( Pickup pickup : pickups ) {
                storeIds.add( pickup.getStoreId() );
            }
            mStoreIds = new ArrayList( storeIds );
            fetchAndSetStores();
        }

        mListView.setOnItemClickListener( ( adapterView, view, position, id ) -> {
            // Only positions inside the adapter's item count are treated as pickups.
            if ( adapterView.getCount() > position ) {
                Pickup pickup = ( Pickup )adapterView.getItemAtPosition( position );
                showPickupDetails( pickup );
            }
        } );
	}

	/**
	 * Switches the host activity to its first section; the empty view's shopping button uses it.
	 */
	private View.OnClickListener mButtonContinueClickListener = view -> ( ( StoreListActivity )getActivity() ).setSelection( 0 );

	private LoaderManager.LoaderCallbacks<List<Pickup>> mPickupsCallback = new LoaderManager.LoaderCallbacks<List<Pickup>>() {

		@Override
		public Loader<List<Pickup>> onCreateLoader( int id, Bundle args ) {
			return new Pickup.Loader( getActivity() );
		}

		@Override
		public void onLoadFinished( Loader<List<Pickup>> loader, List<Pickup> data ) {
			if ( data.size() == 0 ) {
				mEmptyView.setDisplayedChild( 1 );
			}
			mPickupsAdapter.setPickups( data );
            // Writes the loaded list back so a recreated fragment skips the load. It is the same
            // list object that setPickups may already have sorted in place.
            TemporaryModelCache.INSTANCE.setPickups( data );
			mListView.setSelection( mListPosition );
            Set storeIds = new HashSet();
            for ( Pickup pickup : data ) {
                storeIds.add( pickup.getStoreId() );
            }
            mStoreIds = new ArrayList( storeIds );
            fetchAndSetStores();
		}

		@Override
		public void onLoaderReset( Loader<List<Pickup>> loader ) {

		}
	};

    private void fetchAndSetStores() {
        // The error path only logs. Stores then stay unset, rows keep empty store fields, and no
        // linked pickup is opened.
        mStoreCache.get( mStoreIds ).subscribe( stores -> {
        Log.d( "PickupsFragment", "RADLOG updateStores() Got stores " + stores );
            mPickupsAdapter.setStores( stores );
            // Runs after the stores are set, so a detail screen opened from a link follows a fully
            // bound list.
            processLinkHandlerCalls();
        } , throwable -> {
            Log.e( "PickupsFragment", "RADLog updateStores() ERROR Resolving stores for: " + throwable.toString() );
        } );
    }

	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( mListView != null ) {
			outState.putInt( "list_position", mListView.getFirstVisiblePosition() );
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A first visible row of 0 leaves mListPosition unchanged; only a later row replaces it.
		int position = mListView.getFirstVisiblePosition();
		if ( position > 0 ) {
			mListPosition = position;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		( ( StoreListActivity )getActivity() ).hideStatusBar();
		try {
			( ( StoreListActivity )getActivity() ).selectBottomBarIcon( 3 );
		} catch ( Exception e ) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		( ( StoreListActivity )getActivity() ).showStatusBar();
	}

	/**
	 * Also called from processLinkHandlerCalls. The reload ends in onLoadFinished, which refreshes
	 * the cache and fetches the stores again.
	 */
	public void refreshPickups() {
		// Skips the reload once removed from its activity.
		if ( isAdded() ) {
			getLoaderManager().restartLoader( 0, null, mPickupsCallback );
		}
	}

	class PickupsAdapter extends ArrayAdapter<Pickup> {
		private Map<String, Store> mStores;

		public PickupsAdapter( Context context, int resource ) {
			super( context, resource );
		}

        /**
         * A row starts a new heading when it is the first row or when its status text differs,
         * ignoring case, from the row above. With statuses Open, open, Done, the headings fall at
         * positions 0 and 2. Headings group correctly only when equal statuses sit next to each
         * other.
         */
        public boolean isHeader( int position ) {
            return position == 0 || !getItem( position ).getStatusString().equalsIgnoreCase( getItem( position - 1 ).getStatusString() );
        }

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			Holder holder;
			if ( convertView == null ) {
				convertView = View.inflate( getContext(), R.layout.view_pickup_list_item, null );
				holder = new Holder( convertView );
			} else {
				// Reuses the Holder that the Holder constructor stored as the view's tag.
				holder = ( Holder )convertView.getTag();
			}
			bindView( holder, position );
			return convertView;
		}

		private void bindView( Holder holder, int position ) {
			Pickup pickup = getItem( position );
			// Stores may not have arrived yet. In that case the row shows only its heading and
			// date until setStores redraws the list.
			final Store store = ( mStores == null ) ? null : mStores.get( pickup.getStoreId() );
			if ( isHeader( position ) && statusNeeded ) {
				holder.headingView.setVisibility( View.VISIBLE );
				holder.headingView.setText( pickup.getStatusString() );
			} else {
				holder.headingView.setVisibility( View.GONE );
			}
			if ( store != null ) {
				Picasso.with( getContext() ).load( store.getRetailerImageUri( "_sm" ) ).placeholder( R.drawable.ic_store_black ).into( holder.storeIconView );

				holder.addressView.setText( store.getShortAddress() );
                // The count selects the plural form and fills in the number, and fromHtml lets the
                // string resource carry markup.
                holder.itemCountView.setText( Html.fromHtml( getResources().getQuantityString( R.plurals.label_item_count, pickup.getProductOnlyItemCount(), pickup.getProductOnlyItemCount() ) ) );
                if ( pickup.getLineItems().size() > 0 ) {
                    holder.productItemView.setAdapter( new ProductItemAdapter( getActivity(), R.layout.image_view, pickup.getProductOnlyLineItems() ) );
                }
				// The total is divided by 100 before formatting, so 1250 reaches text_currency as
				// 12.5. It needs the store's tax rate, which is why it sits inside the store
				// check.
				holder.priceView.setText( getString( R.string.text_currency, pickup.getTotalWithDiscountAndTax( store.getTaxRate() ) / 100f ) );
			}
            // Completed or cancelled pickups show their date, and the rest an estimated time.
            // Statuses are compared with localized string resources, so getStatusString must
            // return those same texts.
            if ( pickup.getStatusString().equals( getString( R.string.pickup_status_completed ) ) || pickup.getStatusString().equals( getString( R.string.pickup_status_cancelled ) ) ) {
                holder.dateView.setText( pickup.getShortDate() ) ;
            } else {
                holder.dateView.setText( getString( R.string.label_est_time, pickup.getTimeDay() ) );
            }
		}

		void setStores( List<Store> stores ) {
			// A fresh map replaces earlier stores, and a repeated store id keeps the last store
			// given for it.
			mStores = new HashMap<>();
			for ( Store store : stores ) {
				mStores.put( store.getStoreId(), store );
			}
			notifyDataSetChanged();
		}

		void setPickups( List<Pickup> pickups ) {
            if ( statusNeeded ) {
                // Sorts the caller's list in place with Pickup's natural order before copying it
                // into the adapter.
                Collections.sort( pickups );
            }
			// ArrayAdapter notifies the list after clear and after addAll by default, so no
			// separate notify call is needed.
			clear();
			addAll( pickups );
		}

        class Holder {
            ImageView storeIconView;
            TextView headingView;
            TextView priceView;
            TextView addressView;
            TextView dateView;
            TextView itemCountView;
            HorizontalLinearListView productItemView;

            Holder( View view ) {
                view.setTag( this );
                storeIconView = ( ImageView )view.findViewById( R.id.store_icon_view );
                headingView = ( TextView )view.findViewById( R.id.heading_view );
                priceView = ( TextView )view.findViewById( R.id.price_view );
                addressView = ( TextView )view.findViewById( R.id.address_view );
                dateView = ( TextView )view.findViewById( R.id.date_view );
                itemCountView = ( TextView )view.findViewById( R.id.item_count_view );
                productItemView = ( HorizontalLinearListView )view.findViewById( R.id.horizontal_list_product_item_view );
            }
        }

        /**
         * Feeds the horizontal strip with one thumbnail per product line item, loading each image
         * behind a placeholder.
         */
        private class ProductItemAdapter extends ArrayAdapter {

            List<CartProduct> productList;

            public ProductItemAdapter ( Context context, int resource, List<CartProduct> items ) {
                super( context, resource, items );
                productList = items;
            }

            @Override
            public View getView( final int position, View convertView, final ViewGroup parent ) {
                Holder holder;
                if ( convertView == null ) {
                    convertView = View.inflate( getContext(), R.layout.image_view_product, null );
                    holder = new Holder( convertView );
                } else {
                    holder = ( Holder )convertView.getTag();
                }
                Picasso.with( getContext() ).load( productList.get( position ).getImageThumb() ).placeholder( R.drawable.ic_image_black ).into( holder.productImage );
                return convertView;
            }

            class Holder {
                ImageView productImage;

                Holder ( View view ) {
                    view.setTag( this );
                    productImage = ( ImageView )view.findViewById( R.id.image );
                }
            }
        }
	}

    /**
     * The checks run in order, so a pickup that needs review opens the review screen even when it
     * has delivery, and a cancelled delivery pickup opens the plain detail screen. Any case that
     * matches none keeps PickupDetailFragment.
     */
    public void showPickupDetails( Pickup pickup ) {
        final Bundle bundle = new Bundle();
        bundle.putString( "com.elvetro.EXTRA_PICKUP_ID", pickup.getId() );
        bundle.putString( "com.elvetro.EXTRA_STORE_ID", pickup.getStoreId() );
        String className = PickupDetailFragment.class.getName();
        if ( pickup.getStatus() == Pickup.State.NeedsReview ) {
            className = NeedsReviewPickupFragment.class.getName();
        } else if ( pickup.getStatus() == Pickup.State.Cancelled ) {
            className = PickupDetailFragment.class.getName();
        } else if ( pickup.hasDelivery() ) {
            className = PickupDetailFragmentDelivery.class.getName();
        } else if ( pickup.getStatus() == Pickup.State.Handoff ) {
            className = PickupHandoffFragment.class.getName();
        }
        if ( getActivity().isFinishing() )
            return;
        Fragment fragment = Fragment.instantiate( getContext(), className, bundle );
        FragmentManager fragmentManager = getFragmentManager();
        // commitAllowingStateLoss lets the commit go through even after state is saved, at the
        // cost of the change being lost on restore.
        fragmentManager.beginTransaction().replace( R.id.content_frame, fragment ).addToBackStack( "pickup_detail" ).commitAllowingStateLoss();
    }

    /**
     * Chooses the screen with the same order of checks as showPickupDetails, but the bundle
     * carries only the linked id from mPickupId.
     */
    private void completeProcessLinkHandlerCallWithPickup( Pickup pickup ) {
        Bundle bundle = new Bundle();
        bundle.putString( "com.elvetro.EXTRA_PICKUP_ID", mPickupId );
        Fragment fragment = null;
        if ( pickup.getStatus() == Pickup.State.NeedsReview ) {
            fragment = Fragment.instantiate( getActivity(), NeedsReviewPickupFragment.class.getName(), bundle );
        } else if ( pickup.getStatus() == Pickup.State.Cancelled ) {
            fragment = Fragment.instantiate( getActivity(), PickupDetailFragment.class.getName(), bundle );
        } else if ( pickup.hasDelivery() ) {
            fragment = Fragment.instantiate( getActivity(), PickupDetailFragmentDelivery.class.getName(), bundle );
        } else if ( pickup.getStatus() == Pickup.State.Handoff ) {
            fragment = Fragment.instantiate( getActivity(), PickupHandoffFragment.class.getName(), bundle );
        } else {
            fragment = Fragment.instantiate( getActivity(), PickupDetailFragment.class.getName(), bundle );
        }
        // The no-argument Handler posts to the current thread's looper, so the transaction runs in
        // a later message. By then the fragment may be detached, which the null check covers.
        Handler handler = new Handler();
        final Fragment finalFragment = fragment;
        handler.post( () -> {
            if ( getFragmentManager() != null ) {
                // Cleared just before committing, so a later store fetch does not open the same
                // pickup again.
                mPickupId = null;
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace( R.id.content_frame, finalFragment ).addToBackStack( "pickup_detail" ).commitAllowingStateLoss();
            }
        } );
    }

    private void processLinkHandlerCalls() {
        // This runs after every successful store fetch. When the id is not yet cached, one reload
        // ends in another store fetch and another call here. If the pickup is still missing then,
        // the server does not list it and mPickupId is cleared.
        if ( mPickupId != null ) {
            Pickup pickup = TemporaryModelCache.INSTANCE.getPickupWithID( mPickupId );
            if ( pickup == null ) {
                // pickup details not available. Retry once
                if ( mPickupReloaded ) {
                    mPickupId = null;
                } else {
                    mPickupReloaded = true;
                    refreshPickups();
                }
            } else {
                completeProcessLinkHandlerCallWithPickup( pickup );
            }
        }
    }

}

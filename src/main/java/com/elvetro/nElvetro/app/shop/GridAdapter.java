/*
 * Binds store items (InStore) into grid cells and wires each cell's cart controls and detail
 * navigation. getView inflates or recycles a cell, with a Holder cached in the view's tag, and
 * bindView fills it with name, Picasso thumbnail, price and one of three pricing layouts:
 * list-price sale, valid promo badge, or plain. The injected CartManager decides whether the add
 * button or the quantity stepper shows, and each click listener asks it again at click time before
 * adding, increasing or reducing. Tapping the card or the more-options button reads the item back
 * from a keyed view tag and starts ProductDetailActivity, first looking up mall data when the
 * store has a mall id.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.view.CircularTextView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

public class GridAdapter extends ArrayAdapter<InStore> {

	private int mResource;
	/**
	 * Host fragment; its activity supplies the inflation, Picasso and color context, and its
	 * fragment manager and startActivity serve the click handlers, so it must be attached when the
	 * adapter is built and used.
	 */
	private Fragment mContext;

	/**
	 * These four fields stay null until the constructor's scope injection runs; they supply cart
	 * state, mall lookup, retailer color and the loyalty-card check.
	 */
	@Inject protected CartManager mCartManager;
	@Inject protected StoreCache mStoreCache;
	@Inject protected RetailerCache mRetailerCache;
	@Inject protected CardList mCardList;

	/**
	 * One span instance, reused for the struck-through price in every row in both the sale and the
	 * promo branch.
	 */
	private final StrikethroughSpan mStrikeSpan = new StrikethroughSpan();
	/**
	 * Read both when a Holder is built and in bindView, so set it before the first cell is
	 * inflated; a holder built while it was false has a null lastBoughtView that bindView would
	 * use once it turns true.
	 */
	private boolean lastBoughtDateDisplay;
	/**
	 * Shown as "with <name>" under discounted prices; null or empty hides that label.
	 */
	private String loyalityCardName;

	public GridAdapter(Fragment context, int resource) {
		super(context.getActivity(), resource);
		mContext = context;
		mResource = resource;

		Elvetro.getApp().getScope().inject(this);
	}

	/**
	 * Caches a cell's child views so recycled cells skip findViewById; setting itself as the
	 * view's tag is what lets getView recover it, and quantity keeps the cart count read while
	 * binding.
	 */
	class Holder {
		int quantity;

		CardView backGround;
		private ViewSwitcher switcher;
		TextView nameView;
		ImageView imageView;
		TextView originalPriceView;
		TextView maxPriceView;
		Button buttonAddToCart;
		Button buttonMoreOption;
		ImageView buttonReduceQuantity;
		ImageView buttonAddQuantity;
		TextView quantityView;
		LinearLayout stepperContainer;
		CircularTextView discountPercent;
		TextView loyaltyCardNameTextView;
		TextView lastBoughtView;

		public Holder(View view) {
			view.setTag(this);

			backGround = (CardView) view.findViewById(R.id.itemCard);
			switcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
			nameView = (TextView) view.findViewById(R.id.text_product_name);
			imageView = (ImageView) view.findViewById(R.id.image_product_icon);
			originalPriceView = (TextView) view.findViewById(R.id.text_original_price);
			maxPriceView = (TextView) view.findViewById(R.id.text_max_price);
			buttonAddToCart = (Button) view.findViewById(R.id.button_add_to_cart);
			buttonMoreOption = (Button) view.findViewById(R.id.button_more_option);
			buttonReduceQuantity = (ImageView) view.findViewById(R.id.button_reduce_item);
			buttonAddQuantity = (ImageView) view.findViewById(R.id.button_add_item);
			quantityView = (TextView) view.findViewById(R.id.quantity_view);
			stepperContainer = (LinearLayout) view.findViewById(R.id.bottom_actions_add_items);
			discountPercent = (CircularTextView) view.findViewById(R.id.text_promo_discount);
			loyaltyCardNameTextView = (TextView) view.findViewById(R.id.loyalty_card_name);

			// Looked up only if the flag is on at inflation time; cells created earlier keep a
			// null reference.
			if (lastBoughtDateDisplay) {
				lastBoughtView = (TextView) view.findViewById(R.id.last_bought_view);
			}
		}
	}


	public void setLastBoughtDateDisplay(boolean lastBoughtDateDisplay) {
		this.lastBoughtDateDisplay = lastBoughtDateDisplay;
	}

	public void setLoyalityCardName(String loyalityCardName) {
		this.loyalityCardName = loyalityCardName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		// A null convertView means no recycled cell is available, so a fresh one is inflated;
		// otherwise the holder stored by Holder's constructor is reused and every child is
		// rebound.
		if (convertView == null) {
			convertView = View.inflate(mContext.getActivity(), mResource, null);
			holder = new Holder(convertView);

		} else {
			holder = (Holder) convertView.getTag();
		}

		bindView(holder, position);

		return convertView;
	}

	private void bindView(Holder holder, int position) {
		final InStore inStore = getItem(position);
		final InStore.Promos promos = inStore.getPromo();

		final Product mProduct = inStore.getProduct();

		// Falls back to the CPIN as the product id, mutating the shared Product so later readers
		// see an id too.
		if (mProduct.getId() == null) {

			mProduct.setId(inStore.getCpin());
		}

		holder.nameView.setText(mProduct.getName());

		Picasso.with(mContext.getActivity()).load(mProduct.getImageThumb()).placeholder(R.drawable.ic_image_black).into(holder.imageView);

		holder.originalPriceView.setText(inStore.getFormattedPrice());
		// Keyed by the card's own id so showProductDetail can read the item back with the clicked
		// view's id.
		holder.backGround.setTag(holder.backGround.getId(), inStore);

		if (lastBoughtDateDisplay)
			holder.lastBoughtView.setText(inStore.getLastBoughtFormattedDate());

		// Sale branch: the list price is struck through and the badge shows the percentage.
		// Example: list price "$5.00" gets a span over characters 0 to 5, leaving the trailing
		// space unstruck, and a discount of 20 reaches the string resource as "20%".
		if (inStore.isOnSale()) {

			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(inStore.getFormattedListPrice());
			sb.append(" ");
			sb.setSpan(mStrikeSpan, 0, inStore.getFormattedListPrice().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.maxPriceView.setText(sb);

			holder.discountPercent.setStrokeColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_red_line_color));
			holder.discountPercent.setSolidColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_white));
			holder.discountPercent.setText(mContext.getString(R.string.text_discount_rate, inStore.getPercentDiscount() + "%"));

			holder.maxPriceView.setVisibility(View.VISIBLE);
			holder.discountPercent.setVisibility(View.VISIBLE);

			// The loyalty label hides when no card name is set, or when the user is signed in and
			// already holds at least one loyalty card; otherwise it reads "with <name>".
			if (loyalityCardName == null || loyalityCardName.equals("") || (Elvetro.getApp().currentUser().isSignedIn() && mCardList.getLoyaltyCards() != null && mCardList.getLoyaltyCards().size() > 0)) {

				holder.loyaltyCardNameTextView.setVisibility(View.GONE);

			} else {

				holder.loyaltyCardNameTextView.setText(String.format("%1$s %2$s", "with", loyalityCardName));
				holder.loyaltyCardNameTextView.setVisibility(View.VISIBLE);

			}

		} else if (promos != null && promos.promoValid()) {

			// Reached only when the item is not on sale and its promo is valid; the same
			// loyalty-label rule applies.
			if (loyalityCardName == null || loyalityCardName.equals("") || (Elvetro.getApp().currentUser().isSignedIn() && mCardList.getLoyaltyCards() != null && mCardList.getLoyaltyCards().size() > 0)) {

				holder.loyaltyCardNameTextView.setVisibility(View.GONE);

			} else {

				holder.loyaltyCardNameTextView.setText(String.format("%1$s %2$s", "with", loyalityCardName));
				holder.loyaltyCardNameTextView.setVisibility(View.VISIBLE);
			}

			String badgeDesc = promos.getBadgeDescString();

			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(inStore.getFormattedPrice());
			sb.append(" ");
			// Here the current price is struck through, because the promo's sale price replaces it
			// in originalPriceView.
			sb.setSpan(mStrikeSpan, 0, inStore.getFormattedPrice().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Struck and promo prices appear only for "save" badges whose computed sale price
			// string differs from the formatted current price; otherwise only the badge text
			// shows.
			if (promos.getBadgeType().equals("save") && !promos.salePriceForProductPrice(inStore.getPrice()).equals(inStore.getFormattedPrice())) {

				holder.maxPriceView.setVisibility(View.VISIBLE);
				holder.maxPriceView.setText(sb);
				holder.originalPriceView.setText(promos.salePriceForProductPrice(inStore.getPrice()));

			} else {

				holder.maxPriceView.setVisibility(View.GONE);
			}

			holder.discountPercent.setStrokeColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_red_line_color));
			holder.discountPercent.setSolidColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_white));
			holder.discountPercent.setText(badgeDesc);
			holder.discountPercent.setVisibility(View.VISIBLE);

		} else {

			// All discount views are hidden so a recycled cell keeps none from a previous item.
			holder.maxPriceView.setVisibility(View.GONE);
			holder.discountPercent.setVisibility(View.GONE);
			holder.loyaltyCardNameTextView.setVisibility(View.GONE);
		}

		// Parent items offer only the more-options button, which carries the item in a keyed tag;
		// INVISIBLE keeps the cart controls' layout space.
		if (inStore.isParent()) {

			holder.buttonAddToCart.setVisibility(View.INVISIBLE);
			holder.stepperContainer.setVisibility(View.INVISIBLE);
			holder.switcher.setVisibility(View.INVISIBLE);
			holder.buttonMoreOption.setVisibility(View.VISIBLE);
			holder.buttonMoreOption.setTag(holder.buttonMoreOption.getId(), inStore);
		} else {

			holder.buttonMoreOption.setVisibility(View.GONE);

			// In cart shows the stepper with the current quantity; not in cart shows the add
			// button and the switcher's first child.
			switch (mCartManager.getProductStatus(inStore)) {
				case InCart:
					holder.buttonAddToCart.setVisibility(View.GONE);
					holder.switcher.setVisibility(View.GONE);
					holder.stepperContainer.setVisibility(View.VISIBLE);
					holder.quantity = mCartManager.getProductQuantity(inStore);
					holder.quantityView.setText(String.valueOf(holder.quantity));

					break;
				case NotInCart:
					holder.buttonAddToCart.setVisibility(View.VISIBLE);
					holder.switcher.setVisibility(View.VISIBLE);
					holder.switcher.setDisplayedChild(0);
					holder.stepperContainer.setVisibility(View.GONE);
					break;
			}
		}

		// Listeners are reset on every bind so they capture this position's item and holder, not a
		// recycled cell's.
		holder.buttonAddToCart.setOnClickListener(view -> {

			holder.switcher.setVisibility(View.VISIBLE);
			// Switches to the second child at once; it returns to the first child only when the
			// product limit is hit.
			holder.switcher.setDisplayedChild(1);

			// Status is read again at click time since the cart may have changed after binding;
			// only NotInCart goes on to add.
			switch (mCartManager.getProductStatus(inStore)) {

				case NotInCart:

					final Cart cart = mCartManager.getCart(inStore.getStoreId());

					// With 10 products and a limit of 10, 10 + 1 > 10 refuses the add and posts an
					// Add failure on "cart/<storeId>" carrying the message; a null cart skips the
					// check.
					if (cart != null && (cart.getProductCount() + 1) > cart.getProductLimit()) {

						holder.switcher.setDisplayedChild(0);
						holder.stepperContainer.setVisibility(View.GONE);

						Bundle data = new Bundle();
						data.putString("com.elvetro.EXTRA_MESSAGE", Elvetro.getApp().getString(R.string.error_cart_max_products, cart.getProductLimit()));

						Elvetro.getApp().getEventBus().event(new Event<>("cart/" + inStore.getStoreId(), Type.Add, Status.Failure, data));

					} else {

						// Add a single unit; the cart manager may hand back a dialog to show
						DialogFragment dialogFragment = mCartManager.addProduct(inStore, 1);
						if (dialogFragment != null) {
							dialogFragment.show(mContext.getFragmentManager(), null);
						}
					}
					break;
			}
		});

		holder.buttonAddQuantity.setOnClickListener(view -> {

			switch (mCartManager.getProductStatus(inStore)) {

				case InCart:

					final Cart cart = mCartManager.getCart(inStore.getStoreId());

					// Same product-limit check as the add button, before raising the quantity.
					if (cart != null && (cart.getProductCount() + 1) > cart.getProductLimit()) {

						Bundle data = new Bundle();
						data.putString("com.elvetro.EXTRA_MESSAGE", Elvetro.getApp().getString(R.string.error_cart_max_products, cart.getProductLimit()));

						Elvetro.getApp().getEventBus().event(new Event<>("cart/" + inStore.getStoreId(), Type.Add, Status.Failure, data));

					} else {

						// The label updates before the cart call, from the quantity read
						// beforehand: a quantity of 2 shows 3 and addProduct is then called with
						// 3.
						holder.quantityView.setText(String.valueOf(mCartManager.getProductQuantity(inStore) + 1));

						mCartManager.addProduct(inStore, mCartManager.getProductQuantity(inStore) + 1);
					}
					break;
			}
		});

		holder.buttonMoreOption.setOnClickListener(view -> showProductDetail(view));

		holder.backGround.setOnClickListener(view -> showProductDetail(view));

		holder.buttonReduceQuantity.setOnClickListener(view -> {

			switch (mCartManager.getProductStatus(inStore)) {

				case InCart:
					// The label first shows one less than the cart quantity; at quantity 1 the
					// product is removed, otherwise addProduct is called with the quantity minus
					// one, so 3 gives 2.
					holder.quantityView.setText(String.valueOf(mCartManager.getProductQuantity(inStore) - 1));

					if (mCartManager.getProductQuantity(inStore) == 1) {

						mCartManager.removeProduct(inStore, mCartManager.getProductQuantity(inStore));

					} else {

						mCartManager.addProduct(inStore, mCartManager.getProductQuantity(inStore) - 1);
					}
					break;
			}

		});
	}

	/**
	 * Views other than the card and the more-options button leave inStore null, so nothing opens.
	 */
	final void showProductDetail(View v) {

		InStore inStore = null;

		switch (v.getId()) {

			case R.id.itemCard:
				inStore = (InStore) v.getTag(R.id.itemCard);
				break;

			case R.id.button_more_option:
				inStore = (InStore) v.getTag(R.id.button_more_option);
				break;
		}

		if (inStore != null) {

			Intent intent = new Intent(mContext.getActivity(), ProductDetailActivity.class);

			intent.putExtra("com.elvetro.EXTRA_STORE_ID", inStore.getStoreId());
			intent.putExtra("com.elvetro.EXTRA_PRODUCT_ID", inStore.getCpin());

			if (inStore.getStore() != null && inStore.getStore().haveMallId()) {

				// startActivity waits for the mall store. The retailer cache answers at once or not
				// at all, so the color and mall extras are included whenever it holds the retailer.
				mStoreCache.get(inStore.getStore().getMallId()).firstOrDefault(null).subscribe(mall -> {
					// A null mall from firstOrDefault still opens the screen, only without the
					// mall extras.
					if (mall != null) {
						mRetailerCache.get(mall.getRetailer()).subscribe(retailer -> {

							intent.putExtra("com.elvetro.EXTRA_COLOR", retailer.getColor());
							intent.putExtra("com.elvetro.EXTRA_IS_MALL_STORE", true);

						});
					}
					// The fragment may have been detached by the time the lookup finishes, so the
					// activity starts only while it is still added.
					if (mContext.isAdded()) {
						mContext.startActivity(intent);
					}
				}, throwable -> {
					// On a lookup error the screen still opens with just the store and product
					// extras.
					if (mContext.isAdded()) {
						mContext.startActivity(intent);
					}
				});
			} else {

				mContext.startActivity(intent);
			}
		}
	}

}

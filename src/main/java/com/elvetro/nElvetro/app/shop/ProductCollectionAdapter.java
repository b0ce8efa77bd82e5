/*
 * Binds a list of in-store product entries to recycled card views for a shop screen, and turns
 * taps on each card into cart changes or navigation to the product detail screen. getView reuses a
 * Holder kept in the view's tag, then bindView fills in name, image, price, sale or promo badge
 * and cart controls for that entry. Before the first bind, the owner must call setMall if entries
 * may lack an attached product, and setLoyalityCardName if the loyalty label is wanted. Cart state
 * is read from and written to the injected CartManager, and cart-limit failures are posted on the
 * app event bus.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.elvetro.nElvetro.model.Mall;
import com.elvetro.nElvetro.model.Product;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

public class ProductCollectionAdapter extends ArrayAdapter<InStore> {

    private final int mResourceId;

    /**
     * A single strikethrough span, reused for every row's crossed-out price.
     */
    private final StrikethroughSpan mStrikeSpan;
    /**
     * Host fragment, used for its activity context, strings, fragment manager and to start the
     * detail activity.
     */
    private Fragment mContext;
    /**
     * Source catalogue used to look up a product by cpin when an InStore entry arrives without
     * one.
     */
    private Mall mall;
    /**
     * Holds the product of the row most recently bound and is overwritten on each bindView call.
     */
    private Product mProduct;

    /**
     * Supplies each entry's cart status and quantity and applies adds and removals; it is set by
     * the injection in the constructor.
     */
    @Inject protected CartManager mCartManager;
    /**
     * Used only to check whether the user has any loyalty cards before showing the loyalty label.
     */
    @Inject protected CardList mCardList;

    /**
     * When this is non-null and non-empty, sale and promo rows show "with <name>", unless a
     * signed-in user already has loyalty cards.
     */
    private String loyalityCardName;

    /**
     * Passed unchanged to the detail screen as the mall-store extra.
     */
    private boolean mIsFromMall;

    /**
     * Passed unchanged to the detail screen as the colour extra.
     */
    private int mallColor;

    public ProductCollectionAdapter(Fragment context, int resource, boolean isFromMall, int mallColor) {
        // Calls getActivity right away, so the fragment must already be attached to an activity
        // when the adapter is built.
        super(context.getActivity(), resource);

        mIsFromMall = isFromMall;

        this.mallColor = mallColor;
        mContext = context;
        mResourceId = resource;
        mStrikeSpan = new StrikethroughSpan();

        // Fills mCartManager and mCardList through the app's injection scope, and both are needed
        // before the first getView.
        Elvetro.getApp().getScope().inject(this);

    }

    public void setLoyalityCardName(String loyalityCardName){

        this.loyalityCardName = loyalityCardName;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        // Views are recycled: a new row is inflated only when there is none to reuse, and the
        // Holder constructor stores itself as the view's tag so the else branch can fetch it
        // again.
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResourceId, null);
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }

        bindView(holder, position);

        return convertView;
    }



    /**
     * Each branch below sets every view's visibility and text itself, because a recycled row still
     * carries whatever state its previous entry left.
     */
    private void bindView(final Holder holder, int position) {

        final InStore inStore = getItem(position);
        InStore.Promos promos = inStore.getPromo();

        // Resolve the product from the mall catalogue when the store entry has none attached
        if(inStore.getProduct() == null){
            if(mall != null){
                // Uses the entry's cpin as the key into the mall's product map, and sets the id
                // because the catalogue object is not given it otherwise. Storing the product on
                // the entry means later binds take the else branch.
                mProduct = (Product) mall.getProducts().get(inStore.getCpin());
                mProduct.setId(inStore.getCpin());
                inStore.setProduct(mProduct);
            }
        } else {
            mProduct = inStore.getProduct();
        }

        holder.nameView.setText(mProduct.getName());

        Picasso.with(getContext()).load(mProduct.getImageThumb()).placeholder(R.drawable.ic_image_black).into(holder.imageView);

        holder.originalPriceView.setText(inStore.getFormattedPrice());

        // A sale shows the list price struck through above the current price, plus a percent
        // badge. For example, a 20 percent discount produces the badge text built from "20%".
        if(inStore.isOnSale()) {
            holder.maxPriceView.setVisibility(View.VISIBLE);
            holder.discountPercent.setVisibility(View.VISIBLE);
            SpannableStringBuilder spanString = new SpannableStringBuilder();
            spanString.append(inStore.getFormattedListPrice());
            spanString.append(" ");
            // The span covers only the price characters. For a list price formatted as six
            // characters, it runs from 0 to 6, and the added space stays unstruck.
            spanString.setSpan(mStrikeSpan, 0, inStore.getFormattedListPrice().length(),
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.maxPriceView.setText(spanString);
            holder.discountPercent.setStrokeColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_red_line_color));
            holder.discountPercent.setSolidColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_white));
            holder.discountPercent.setText(mContext.getString(R.string.text_discount_rate, inStore.getPercentDiscount() + "%"));

            // The label appears when a card name is set and the user is either signed out or has
            // no loyalty cards; otherwise it is hidden.
            if(loyalityCardName != null && !loyalityCardName.equals("") &&
                    (!Elvetro.getApp().currentUser().isSignedIn() ||
                            mCardList.getLoyaltyCards() == null || mCardList.getLoyaltyCards().size() <= 0)) {

                holder.loyaltyCardNameTextView.setText(String.format("%1$s %2$s", "with", loyalityCardName));
                holder.loyaltyCardNameTextView.setVisibility(View.VISIBLE);
            } else {
                holder.loyaltyCardNameTextView.setVisibility(View.GONE);
            }

        } else if(promos != null && promos.promoValid()){


            if(loyalityCardName != null && !loyalityCardName.equals("") &&
                    (!Elvetro.getApp().currentUser().isSignedIn() ||
                            mCardList.getLoyaltyCards() == null || mCardList.getLoyaltyCards().size() <= 0)) {

                holder.loyaltyCardNameTextView.setText(String.format("%1$s %2$s", "with", loyalityCardName));
                holder.loyaltyCardNameTextView.setVisibility(View.VISIBLE);
            } else {
                holder.loyaltyCardNameTextView.setVisibility(View.GONE);
            }

            String discountLongCode = promos.getBadgeDescString();
            SpannableStringBuilder spanString = new SpannableStringBuilder();
            spanString.append(inStore.getFormattedPrice());
            spanString.append(" ");
            spanString.setSpan(mStrikeSpan, 0, inStore.getFormattedPrice().length(),
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Only "save" badges change the shown price. If the promo price for the raw price
            // formats differently from the current price, the old price is struck through and the
            // promo price replaces it. If they match, nothing is struck.
            if(promos.getBadgeType().equals("save")) {
                if(!promos.salePriceForProductPrice(inStore.getPrice()).equals(inStore.getFormattedPrice())) {
                    holder.maxPriceView.setVisibility(View.VISIBLE);
                    holder.maxPriceView.setText(spanString);
                    holder.originalPriceView.setText(promos.salePriceForProductPrice(inStore.getPrice()));
                } else {
                    holder.maxPriceView.setVisibility(View.GONE);
                }
            } else {
                holder.maxPriceView.setVisibility(View.GONE);
            }
            holder.discountPercent.setStrokeColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_red_line_color));
            holder.discountPercent.setSolidColor(ContextCompat.getColor(mContext.getActivity(), R.color.cs_white));
            holder.discountPercent.setText(discountLongCode);
            holder.discountPercent.setVisibility(View.VISIBLE);
        } else {
            holder.maxPriceView.setVisibility(View.GONE);
            holder.discountPercent.setVisibility(View.GONE);
            holder.loyaltyCardNameTextView.setVisibility(View.GONE);
        }

        // Parent entries cannot be added directly. The cart controls become INVISIBLE, which keeps
        // their layout space, and only the more-options button is offered, leading to the detail
        // screen.
        if (inStore.isParent()) {
            holder.buttonAddToCart.setVisibility(View.INVISIBLE);
            holder.switcher.setVisibility(View.INVISIBLE);
            holder.stepperContainer.setVisibility(View.INVISIBLE);
            holder.buttonMoreOption.setVisibility(View.VISIBLE);
        } else {
            holder.buttonMoreOption.setVisibility(View.GONE);

            // Other statuses fall to the default case and leave the cart controls as the recycled
            // view had them.
            switch (mCartManager.getProductStatus(inStore)) {
                case NotInCart:
                    holder.buttonAddToCart.setVisibility(View.VISIBLE);
                    holder.switcher.setVisibility(View.VISIBLE);
                    holder.switcher.setDisplayedChild(0);
                    holder.stepperContainer.setVisibility(View.GONE);
                    break;
                case InCart:
                    holder.buttonAddToCart.setVisibility(View.GONE);
                    holder.switcher.setVisibility(View.GONE);
                    holder.stepperContainer.setVisibility(View.VISIBLE);
                    // Quantity comes from the cart manager on each bind, so the stepper always
                    // reflects cart state rather than earlier taps on this view.
                    holder.quantity = mCartManager.getProductQuantity(inStore);
                    holder.quantityView.setText(String.valueOf(holder.quantity));
                    break;
                default:
                    break;
            }
        }

        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext.getActivity(), ProductDetailActivity.class);
                intent.putExtra("com.elvetro.EXTRA_STORE_ID", inStore.getStoreId());
                intent.putExtra("com.elvetro.EXTRA_PRODUCT_ID", inStore.getCpin());
                intent.putExtra("com.elvetro.EXTRA_IS_MALL_STORE", mIsFromMall);
                intent.putExtra("com.elvetro.EXTRA_COLOR", mallColor);

                mContext.startActivity(intent);
            }
        });

        holder.buttonAddToCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the switcher's second child at once. The limit branch switches back to the
                // first child if the add is refused.
                holder.switcher.setVisibility(View.VISIBLE);
                holder.switcher.setDisplayedChild(1);
                switch (mCartManager.getProductStatus(inStore)) {
                    case NotInCart:
                        Cart cart = mCartManager.getCart(inStore.getStoreId());
                        if (cart != null) {
                            // Refuses the add when one more item would pass the store cart's
                            // limit. With a limit of 10 and 10 items already in the cart, 11 > 10
                            // fails, but with 9 items it goes ahead. With no cart for the store,
                            // there is no check.
                            if (cart.getProductCount() + 1 > cart.getProductLimit()) {
                                holder.switcher.setDisplayedChild(0);
                                holder.stepperContainer.setVisibility(View.GONE);
                                Bundle data = new Bundle();
                                data.putString("com.elvetro.EXTRA_MESSAGE",
                                        Elvetro.getApp().getString(R.string.error_cart_max_products, cart.getProductLimit()));
                                // Failure is posted on the event bus under the store's cart key,
                                // carrying the error text in the message extra, rather than shown
                                // here.
                                Elvetro.getApp().getEventBus().event(new Event<>("cart/" + inStore.getStoreId(),
                                        Type.Add, Status.Failure, data));
                                break;
                            }
                        }
                        // Adds one unit. If the cart manager returns a dialog, for example one
                        // needing user input, it is shown on the host fragment's manager.
                        DialogFragment fragment = mCartManager.addProduct(inStore, 1);
                        if (fragment != null) {
                            fragment.show(mContext.getFragmentManager(), null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        holder.buttonAddQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mCartManager.getProductStatus(inStore)) {
                    case InCart:
                        Cart cart = mCartManager.getCart(inStore.getStoreId());
                        if (cart != null) {
                            // Same limit rule as the add button: count plus one must not exceed
                            // the store cart's limit.
                            if (cart.getProductCount() + 1 > cart.getProductLimit()) {
                                Bundle data = new Bundle();
                                data.putString("com.elvetro.EXTRA_MESSAGE",
                                        Elvetro.getApp().getString(R.string.error_cart_max_products, cart.getProductLimit()));
                                Elvetro.getApp().getEventBus().event(new Event<>("cart/" + inStore.getStoreId(),
                                        Type.Add, Status.Failure, data));
                                break;
                            }
                        }

                        // Updates the label before the cart changes. addProduct is given the new
                        // total quantity, not an increment, so 2 in the cart becomes
                        // addProduct(entry, 3).
                        holder.quantityView.setText(String.valueOf(mCartManager.getProductQuantity(inStore) + 1));
                        mCartManager.addProduct(inStore, mCartManager.getProductQuantity(inStore) + 1);
                        break;
                    default:
                        break;
                }
            }
        });

        holder.buttonReduceQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mCartManager.getProductStatus(inStore)) {
                    case InCart:
                        // At quantity 1, the label shows 0 and the entry is removed from the cart.
                        // At 3, the label shows 2 and the quantity is set to 2 through addProduct.
                        holder.quantityView.setText(String.valueOf(mCartManager.getProductQuantity(inStore) - 1));
                        if (mCartManager.getProductQuantity(inStore) == 1) {
                            mCartManager.removeProduct(inStore, mCartManager.getProductQuantity(inStore));
                        } else {
                            mCartManager.addProduct(inStore, mCartManager.getProductQuantity(inStore) - 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        holder.buttonMoreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext.getActivity(), ProductDetailActivity.class);
                intent.putExtra("com.elvetro.EXTRA_STORE_ID", inStore.getStoreId());
                intent.putExtra("com.elvetro.EXTRA_PRODUCT_ID", inStore.getCpin());
                intent.putExtra("com.elvetro.EXTRA_IS_MALL_STORE", mIsFromMall);
                intent.putExtra("com.elvetro.EXTRA_COLOR", mallColor);

                mContext.startActivity(intent);
            }
        });


    }

    public void setMall(Mall mall) {
        this.mall = mall;
    }


    /**
     * Caches the row's child views after a single findViewById pass, so rebinding a recycled row
     * needs no more lookups.
     */
    class Holder {
        TextView nameView;
        private ViewSwitcher switcher;
        private CardView background;
        ImageView imageView;
        private TextView originalPriceView;
        private TextView maxPriceView;
        private Button buttonAddToCart;
        private ImageView buttonReduceQuantity;
        private ImageView buttonAddQuantity;
        private Button buttonMoreOption;
        private TextView quantityView;
        private LinearLayout stepperContainer;
        private CircularTextView discountPercent;
        TextView loyaltyCardNameTextView;

        /**
         * Last quantity written during bind for an in-cart entry. The click handlers read the cart
         * manager instead of this value.
         */
        private int quantity;

        public Holder(View convertView) {
            // The tag is set first, so getView can get this holder back from the recycled view.
            convertView.setTag(this);

            nameView = (TextView) convertView.findViewById(R.id.text_product_name);
            switcher = (ViewSwitcher) convertView.findViewById(R.id.view_switcher);
            background = (CardView) convertView.findViewById(R.id.itemCard);
            imageView = (ImageView) convertView.findViewById(R.id.image_product_icon);
            originalPriceView = (TextView) convertView.findViewById(R.id.text_original_price);
            maxPriceView = (TextView) convertView.findViewById(R.id.text_max_price);
            buttonAddToCart = (Button) convertView.findViewById(R.id.button_add_to_cart);
            buttonReduceQuantity = (ImageView) convertView.findViewById(R.id.button_reduce_item);
            buttonAddQuantity = (ImageView) convertView.findViewById(R.id.button_add_item);
            buttonMoreOption = (Button) convertView.findViewById(R.id.button_more_option);
            quantityView = (TextView) convertView.findViewById(R.id.quantity_view);
            stepperContainer = (LinearLayout) convertView.findViewById(R.id.bottom_actions_add_items);
            discountPercent = (CircularTextView) convertView.findViewById(R.id.text_promo_discount);
            loyaltyCardNameTextView = (TextView)convertView.findViewById(R.id.loyalty_card_name);
        }
    }
}

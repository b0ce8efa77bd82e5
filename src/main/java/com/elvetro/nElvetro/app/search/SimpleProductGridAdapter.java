/*
 * Binds InStore items into product cards that show the name, a thumbnail loaded by Picasso and the
 * price, plus a struck-through list price and a discount badge for sale items. Each bind tags the
 * card with its InStore and reattaches the click listeners, so the add, increase and reduce
 * controls act through mCartManager on the item the row currently shows. A tap on the card goes
 * from the holder's onClick through mListener to showProductDetail, which opens
 * ProductDetailActivity for the tagged item.
 */
package com.elvetro.nElvetro.app.search;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.ProductDetailActivity;
import com.elvetro.nElvetro.app.view.CircularTextView;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Product;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * Grid of InStore items for a StoreSearchFragment. inStores must be set before the adapter is
 * attached, because getItemCount reads it. The fragment given to the constructor supplies the
 * context and mCartManager.
 */
public class SimpleProductGridAdapter extends RecyclerView.Adapter<SimpleProductGridAdapter.ViewHolderProduct> {
    protected CartManager mCartManager;
    public List<InStore> inStores;
    public interface ViewClick {
        void onClick(View caller);
    }
    /**
     * Every ViewHolderProduct constructor overwrites this field, so all holders use the latest
     * holder's listener; each one is the same showProductDetail lambda, so the target stays the
     * same.
     */
    public ViewClick mListener;
    private StoreSearchFragment mContext;
    /**
     * One span instance is reused for the list-price text of every sale row.
     */
    private StrikethroughSpan mStrikeSpan = new StrikethroughSpan();

    public SimpleProductGridAdapter(StoreSearchFragment context) {
        this.mContext = context;
        this.mCartManager = context.mCartManager;
    }

    @Override
    public ViewHolderProduct onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_category_product_list_item, parent, false);
        ViewHolderProduct vh = new ViewHolderProduct(v, caller -> showProductDetail(caller));
        return vh;
    }
    /**
     * Reads the InStore that onBindViewHolder stored in the card's tag, so the card must be bound
     * before it is tapped; the store id and cpin go to the activity as intent extras.
     */
    private void showProductDetail(View caller) {
        final InStore inStore = (InStore) caller.getTag();
        final Intent intent = new Intent(mContext.getActivity(), ProductDetailActivity.class);
        intent.putExtra("com.elvetro.EXTRA_STORE_ID", inStore.getStoreId());
        intent.putExtra("com.elvetro.EXTRA_PRODUCT_ID", inStore.getCpin());


        mContext.startActivity(intent);
    }





    @Override
    public void onBindViewHolder(ViewHolderProduct holder, int position) {
        InStore inStore = inStores.get(position);
        Product mProduct = inStore.getProduct();
        // showProductDetail later reads this tag, and setting it on every bind keeps a recycled
        // card pointing at its current item.
        holder.backGround.setTag(inStore);
        holder.nameView.setText(mProduct.getName());
        final RequestCreator creator = Picasso.with(mContext.getContext()).load(mProduct.getImageThumb());
        creator.placeholder(R.drawable.ic_image_black).into(holder.imageView);
        holder.originalPriceView.setText(inStore.getFormattedPrice());
        if (inStore.isOnSale())
        {
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(inStore.getFormattedListPrice());
            sb.append(" ");
            // The strike covers only the list-price characters and not the trailing space: for a
            // list price of "$12.50" the span runs from 0 to 6.
            sb.setSpan(mStrikeSpan,0,inStore.getFormattedListPrice().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.maxPriceView.setText(sb);
            holder.maxPriceView.setVisibility(View.VISIBLE);
            holder.discountPercent.setVisibility(View.VISIBLE);
            holder.discountPercent.setStrokeColor(ContextCompat.getColor(mContext.getActivity(),R.color.cs_red_line_color));
            holder.discountPercent.setSolidColor(ContextCompat.getColor(mContext.getActivity(),R.color.cs_white));
            // The percent goes into the text_discount_rate format as a string with "%" appended,
            // so 15 becomes "15%".
            holder.discountPercent.setText(mContext.getString(R.string.text_discount_rate,inStore.getPercentDiscount()+"%"));


        }
        else
        {
            // Rows that are not on sale hide both views, so a recycled holder does not keep the
            // previous item's sale display.
            holder.maxPriceView.setVisibility(View.GONE);
            holder.discountPercent.setVisibility(View.GONE);

        }
        if (inStore.isParent()) {
            // Parent items get no cart controls; INVISIBLE keeps their space in the layout, unlike
            // GONE.
            holder.buttonAddToCart.setVisibility(View.INVISIBLE);
            holder.stepperContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
            switch (mCartManager.getProductStatus(inStore)) {
                case InCart:
                    holder.buttonAddToCart.setVisibility(View.GONE);
                    holder.stepperContainer.setVisibility(View.VISIBLE);
                    // holder.quantity records the cart quantity at bind time, while the stepper
                    // clicks below read the quantity from the cart again instead of using this
                    // field.
                    holder.quantity = mCartManager.getProductQuantity(inStore);
                    holder.quantityView.setText(String.valueOf(holder.quantity));
                    break;
                case NotInCart:
                    holder.buttonAddToCart.setVisibility(View.VISIBLE);
                    holder.stepperContainer.setVisibility(View.GONE);
                    break;
            }

        }
        //clicks
        holder.buttonAddToCart.setOnClickListener(v->{
                        switch (mCartManager.getProductStatus(inStore)) {
                            case NotInCart:
                                final DialogFragment dialog = mCartManager.addProduct(inStore, 1);
                                if (dialog != null) {
                                    dialog.show(mContext.getFragmentManager(), null);
                                }
                                break;
                        }
        });
        holder.buttonAddQuantity.setOnClickListener(v-> {
            switch (mCartManager.getProductStatus(inStore)) {
                case InCart:
                    holder.quantityView.setText(String.valueOf(mCartManager.getProductQuantity(inStore) + 1));
                    // addProduct receives the new total, not a step: with 3 in the cart the view
                    // shows 4 and addProduct is called with 4, and the text is updated before the
                    // cart.
                    mCartManager.addProduct(inStore, mCartManager.getProductQuantity(inStore) + 1);
                    break;
            }
        });

        holder.buttonReduceQuantity.setOnClickListener(v-> {
            switch (mCartManager.getProductStatus(inStore)) {
                case InCart:
                    holder.quantityView.setText(String.valueOf(mCartManager.getProductQuantity(inStore) - 1));
                    // This also passes the new total, so 3 becomes 2; when the quantity is 1, the
                    // value passed is 0.
                    mCartManager.addProduct(inStore, mCartManager.getProductQuantity(inStore) - 1);
                    break;
            }

        });

    }

    @Override
    public int getItemCount() {
        return inStores.size();
    }

    public class ViewHolderProduct extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView backGround;
        TextView nameView;
        ImageView imageView;
        private TextView originalPriceView;
        private TextView maxPriceView;
        private Button buttonAddToCart;
        private ImageView buttonReduceQuantity;
        private ImageView buttonAddQuantity;
        private TextView quantityView;
        private LinearLayout stepperContainer;
        private CircularTextView discountPercent;
        private int quantity;





        public ViewHolderProduct(View itemView, ViewClick listener) {
            super(itemView);
            // Assigns the adapter's shared mListener instead of a field of this holder.
            mListener = listener;
            // Find UI components
            backGround = (CardView) itemView.findViewById(R.id.itemCard);
            nameView = (TextView) itemView.findViewById(R.id.text_product_name);
            imageView = (ImageView) itemView.findViewById(R.id.image_product_icon);
            originalPriceView = (TextView) itemView.findViewById(R.id.text_original_price);
            maxPriceView = (TextView) itemView.findViewById(R.id.text_max_price);
            buttonAddToCart = (Button) itemView.findViewById(R.id.button_add_to_cart);
            buttonReduceQuantity = (ImageView) itemView.findViewById(R.id.button_reduce_item);
            buttonAddQuantity = (ImageView) itemView.findViewById(R.id.button_add_item);
            quantityView = (TextView) itemView.findViewById(R.id.quantity_view);
            stepperContainer = (LinearLayout) itemView.findViewById(R.id.bottom_actions_add_items);
            discountPercent = (CircularTextView) itemView.findViewById(R.id.text_promo_discount);
            // Only the card is wired to this holder; the cart buttons get their listeners in
            // onBindViewHolder.
            backGround.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
    }





}

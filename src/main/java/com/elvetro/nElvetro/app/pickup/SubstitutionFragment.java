/*
 * Lists substitute products for one line item of a pickup under review and applies the one the
 * user taps. onCreate gets the shared pickup from NeedsReviewPickupFragment, looks up the line
 * item by a position key and a product id, and computes how many units are missing. Tapping a row
 * sends a substitution preview for that product's cpin. On success, the response's new line item
 * is merged into the local pickup's line items, the pickup is written back, a substitution event
 * is posted on the app event bus, and the fragment pops the back stack. On failure a retry toast
 * is shown.
 */
package com.elvetro.nElvetro.app.pickup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.Substitution;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubstitutionFragment extends CsFragment {

    private SubstitutionProductAdapter productAdapter;
    private ListView mListView;
    private CartProduct mProduct;
    /**
     * Units still needed, requested minus fulfilled; the same number is sent in the preview and
     * used to price every substitute row.
     */
    private int mQuantity;
    /**
     * Key that selects which of the pickup's product maps holds the line item.
     */
    private int mPosition;
    private String mProductId;
    private Pickup mPickup;

    @Override
    protected String getScreenName() {
        return "SubstitutionFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPosition = getArguments().getInt("com.elvetro.EXTRA_ID");
        mProductId = getArguments().getString("com.elvetro.EXTRA_PRODUCT_ID");

        // The pickup is shared through static accessors on NeedsReviewPickupFragment and is
        // written back with setPickup after a successful substitution.
        mPickup = NeedsReviewPickupFragment.getPickup();

        // Get Product from id Map
        mProduct = mPickup.getProductMap().get(mPosition).get(mProductId);
        // For example, 5 requested with 2 in hand leaves 3 units to substitute.
        mQuantity = mProduct.getRequestedQuantity() - mProduct.getQuantity();

        productAdapter = new SubstitutionProductAdapter(getContext());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.substitution_listview_empty, null);

        enableToolbar(true, view, getString(R.string.action_choose_replacement),
                ContextCompat.getColor(getContext(), R.color.cs_white));

        mListView = (ListView) view.findViewById(R.id.list);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setAdapter(productAdapter);

        // Items are added after the adapter is attached, so the list shows them through
        // ArrayAdapter's change notification.
        productAdapter.addAll(mProduct.getSubProducts());

    }

    public void substitutionPreview(final String cpin) {

        // The preview carries the pickup id, store id, the substitute's cpin and the missing
        // quantity; the same object is later stored on the local pickup as its substitution patch.
        final Substitution.Preview preview = new Substitution.Preview(mPickup.getId(), mPickup.getStoreId(), cpin, mQuantity);
        ElvetroApi.getClient().substitutionPreview(mPickup.getId(), preview, new Callback<Pickup>() {
            @Override
            public void success(Pickup pickup, Response response) {

                // The returned pickup's product map must be built first, so the new line item can
                // be found by cpin below.
                pickup.initProductMap();

                Map<String, CartProduct> cartProductHashMap = new HashMap<>();
                // Every product map of the response is flattened into one map, so the cpin lookup
                // works whichever map holds the new item.
                Stream.of(pickup.getProductMap())
                        .forEach(productMap -> {
                            cartProductHashMap.putAll((HashMap) productMap);
                        });
                CartProduct newLineItem = cartProductHashMap.get(cpin);

                // Update in-store and save it to Pickup
                mPickup.setSubstitutionPatch(preview);

                Map<String, CartProduct> itemMap = new HashMap<>();
                // The local pickup's maps are flattened the same way, so the original item can be
                // found by mProductId and the rebuilt list covers all line items.
                Stream.of(mPickup.getProductMap())
                        .forEach(productMap -> {
                            itemMap.putAll((HashMap) productMap);
                        });

                CartProduct itemNeedToPatch = itemMap.get(mProductId);
                // An original item with no fulfilled units is dropped; otherwise its requested
                // quantity drops by the substituted amount and it keeps a link to the substitute.
                // With 5 requested, 2 fulfilled and mQuantity 3, the item stays with 2 requested.
                if (itemNeedToPatch != null) {
                    if (itemNeedToPatch.getQuantity() == 0 && itemMap.containsKey(mProductId)) {
                        itemMap.remove(mProductId);

                    } else {
                        itemNeedToPatch.setRequestedQuantity(itemNeedToPatch.getRequestedQuantity() - mQuantity);
                        itemNeedToPatch.setSubstitutedProduct(newLineItem);
                        itemMap.put(mProductId, itemNeedToPatch);
                    }
                }

                // The substitute is stored under its own id and replaces any entry already using
                // that id.
                itemMap.put(newLineItem.getId(), newLineItem);

                // The line item list is rebuilt from the flattened HashMap, so its order follows
                // map iteration rather than the earlier list order.
                List<CartProduct> lineItems = new ArrayList<>(itemMap.values());
                mPickup.setLineItems(lineItems);

                // Update Product Map
                mPickup.initProductMap();
                NeedsReviewPickupFragment.setPickup(mPickup);

                // notify that the substitution completed
                Elvetro.getApp().getEventBus().event(new Event("substitution", Type.Substitution, Status.Success));

                // The callback can arrive after the fragment is detached, when getFragmentManager
                // returns null; the pop is then skipped.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }

            @Override
            public void failure(RetrofitError error) {

                Log.e("error lineItems", error + "");
                // In the same detached case there is no context, and no toast is shown.
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Rows show in-store substitutes priced for the missing quantity, and tapping a row's
     * container starts the preview for that substitute's cpin.
     */
    class SubstitutionProductAdapter extends ArrayAdapter<InStore> {

        SubstitutionProductAdapter(Context context) {
            super(context, 0);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_substitute_product_list_item, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }

            bindProductView(holder, position);

            return convertView;
        }

        private void bindProductView(Holder holder, final int position) {

            final InStore inStore = getItem(position);
            Product product = inStore.getProduct();

            // The check box is tagged with its row position but kept hidden; selection happens
            // through the container click instead.
            holder.selector.setTag(position);
            holder.selector.setVisibility(View.INVISIBLE);
            // Prices are in cents: a price of 250 with mQuantity 3 gives 750 / 100, shown as
            // $7.50.
            holder.price.setText(String.format("$%1.02f", inStore.getPrice() * mQuantity / 100f));

            // The unit price is shown only when more than one unit is being substituted.
            if (mQuantity > 1) {
                holder.singleItemPrice.setVisibility(View.VISIBLE);
                holder.singleItemPrice.setText(inStore.getFormattedPrice());
            } else {
                holder.singleItemPrice.setVisibility(View.INVISIBLE);
            }

            inStore.getFormattedListPrice();

            holder.quantity.setText(String.valueOf(mQuantity));
            holder.imageView.setVisibility(View.VISIBLE);
            holder.nameView.setText(product.getName());

            Picasso.with(getContext()).load(product.getImageThumb()).into(holder.imageView);
            // The listener is set again on every bind, so a recycled row always acts on its
            // current position.
            holder.container.setOnClickListener(view ->
                    substitutionPreview(getItem(position).getCpin()));

        }

        private class Holder {

            ImageView imageView;
            TextView nameView;
            TextView price;
            ImageButton selector;
            TextView quantity;
            LinearLayout container;
            TextView singleItemPrice;

            public Holder(View view) {
                imageView = (ImageView) view.findViewById(R.id.image_store_image);
                nameView = (TextView) view.findViewById(R.id.text_name_view);
                price = (TextView) view.findViewById(R.id.list_price);
                selector = (ImageButton) view.findViewById(R.id.check_box);
                quantity = (TextView) view.findViewById(R.id.btn_item_qty);
                container = (LinearLayout) view.findViewById(R.id.container_substitution_item);
                singleItemPrice = (TextView) view.findViewById(R.id.text_single_item_price);
                view.setTag(this);
            }
        }
    }
}

/*
 * Lists the products in one store's cart whose price or quantity no longer matches the request,
 * grouped into price, quantity and unavailable sections. The first row of each section carries a
 * heading. onCreate loads the cart for the store id in the arguments, and onCreateView sorts its
 * products into the adapter's three lists. The OK menu item calls keepCart, and the
 * "cart/<storeId>" bus subscription disables OK while that call is in progress, re-enables it
 * afterward, and on success resets the loader flag and refetches carts. A later successful Refresh
 * event pops this screen off the back stack.
 */
package com.elvetro.nElvetro.app.cart;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartProduct;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class CartChangesFragment extends CsFragment
{
    private ListView mListView;
    private CartChangesAdapter mAdapter;
    private Cart mCart;
    private String mStoreId;
    /**
     * Kept so bus events can enable or disable OK; it stays null until onCreateOptionsMenu runs,
     * and Keep events are ignored until then.
     */
    private Menu mOptionMenu;

    @Override
    protected String getScreenName()
    {
        return getString(R.string.title_cart_changes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
        {
            mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
            // Without arguments mCart stays null, so the list is empty and OK does nothing.
            mCart = mCartManager.getCart(mStoreId);
        }

        setHasOptionsMenu(true);
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus)
    {
        subscriptions.add(
                eventBus.filter("cart/" + mStoreId)
                        .subscribe((Event event) -> {
                            // Only the shown screen has a menu; screens stacked below it by
                            // later mismatch checks only close on the Refresh below.
                            if (event.type == Type.Keep && mOptionMenu != null) {
                                switch (event.status) {
                                    case InProgress:
                                        mOptionMenu.findItem(R.id.action_ok).setEnabled(false);
                                        break;
                                    case Success:
                                        mOptionMenu.findItem(R.id.action_ok).setEnabled(true);

                                        CartsPickupsLoader.INSTANCE.resetInFlightFlag();
                                        mCartManager.fetchCarts();
                                        break;
                                    case Failure:
                                        mOptionMenu.findItem(R.id.action_ok).setEnabled(true);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // getFragmentManager is null once the fragment is detached, and then
                            // nothing is popped.
                            if (event.type == Type.Refresh && event.status == Status.Success && getFragmentManager() != null)
                            {
                                getFragmentManager().popBackStack();
                            }
                        }, e -> { Log.e("CartChangesFragment", "RADLOG ERROR subscribing to cart/: " + e.toString());
                        }));
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.title_cart_changes));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_ok, menu);
        mOptionMenu = menu;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_ok:
                // keepCart reports its progress and result back as Keep events on the subscription
                // above.
                if(mCart != null && mStoreId != null)
                {
                    mCart.keepCart(mStoreId);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_cart_changes, null);

        enableToolbar(false, view, getString(R.string.title_cart_changes),
                ContextCompat.getColor(getContext(), R.color.cs_white));

        mListView = (ListView) view.findViewById(R.id.list);

        mAdapter = new CartChangesAdapter();

        mListView.setAdapter(mAdapter);

        // A quantity mismatch takes precedence: a product with both mismatches goes only to
        // quantity, or to unavailable if it is unavailable. Products with neither mismatch are not
        // listed.
        if(mCart != null)
        {
            for (CartProduct cartProduct: mCart.getProducts())
            {
                if (cartProduct.hasQuantityMismatch())
                {
                    if (cartProduct.isUnavailable())
                    {
                        mAdapter.unavailable.add(cartProduct);
                    } else
                    {
                        mAdapter.quantity.add(cartProduct);
                    }
                } else if (cartProduct.hasPriceMismatch())
                {
                    mAdapter.price.add(cartProduct);
                }
            }
        }
        return view;
    }

    /**
     * Lays the three lists end to end: price first, then quantity, then unavailable. With sizes 2,
     * 1 and 3 there are six rows: positions 0–1 are price, 2 is quantity, and 3–5 are unavailable.
     */
    class CartChangesAdapter extends BaseAdapter
    {
        List<CartProduct> price = new ArrayList<>();
        List<CartProduct> quantity = new ArrayList<>();
        List<CartProduct> unavailable = new ArrayList<>();

        /**
         * The two types are a heading row (0) and a plain row (1). getItemViewType must stay below
         * this count.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // A heading falls at the first index of each section; with sizes 2, 1 and 3 the
            // headings are at 0, 2 and 3. When a section is empty, its start equals the next
            // section's start, so the next section takes the heading there.
            boolean isHeading = position == 0 ||
                    position == price.size() ||
                    position == price.size() + quantity.size();

            return (isHeading)? 0 : 1;
        }

        @Override
        public int getCount()
        {
            return price.size() + quantity.size() + unavailable.size();
        }

        @Override
        public Object getItem(int position)
        {
            Object item = null;

            switch (getProductType(position))
            {
                case 0:
                    // Price rows come first, so the position is already the index into price.
                    item = price.get(position);
                    break;
                case 1:
                    item = quantity.get(position - price.size());
                    break;
                case 2:
                    item = unavailable.get(position - price.size() - quantity.size());
                    break;
                default:
                    break;
            }

            return item;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder = null;

            // The ListView reuses only views of the same type, so the tag cast gets a Holder of
            // the matching layout.
            switch (getItemViewType(position))
            {
                case 0:
                    if(convertView == null)
                    {
                        convertView = View.inflate(getActivity(), R.layout.cart_product_error_with_heading, null);
                        holder = new Holder(convertView, true);
                    }

                    else
                    {
                        holder = (Holder) convertView.getTag();
                    }

                    break;

                case 1:
                    if(convertView == null)
                    {
                        convertView = View.inflate(getActivity(), R.layout.cart_product_error, null);
                        holder = new Holder(convertView);
                    }

                    else
                    {
                        holder = (Holder) convertView.getTag();
                    }

                    break;

                case -1:
                default:
                    break;
            }

            bindView(holder, position);

            return convertView;
        }

        void bindView(Holder holder, int position)
        {
            // The heading text comes from the product type at the same position, so it names the
            // section this row begins.
            CartProduct product = (CartProduct) getItem(position);

            if (holder.heading != null)
            {
                holder.heading.setText(getHeading(position));
            }

            holder.name.setText(product.getName());
            // The original price is divided by 100 and shown with two decimals, so 1299 gives
            // $12.99.
            holder.price.setText(String.format("$%1.02f", (float) product.getOriginalPrice()/ 100));
            holder.quantity.setText(String.valueOf(product.getQuantity()));

            if (product.hasPriceMismatch())
            {
                // The getFormattedPrice text is shown struck through in the old-price field.
                SpannableString oldPrice = new SpannableString(product.getFormattedPrice());
                oldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), 0);

                holder.oldprice.setText(oldPrice);
                holder.oldprice.setVisibility(View.VISIBLE);
            } else
            {
                // Hiding in the else branch matters because a recycled row may still show an old
                // price from its previous product; the same applies to the old quantity below.
                holder.oldprice.setVisibility(View.GONE);
            }

            if (product.hasQuantityMismatch())
            {
                // The requested quantity is struck through next to the current quantity.
                SpannableString requestedQuantity = new SpannableString(String.valueOf(product.getRequestedQuantity()));
                requestedQuantity.setSpan(new StrikethroughSpan(), 0, requestedQuantity.length(), 0);

                holder.oldquantity.setText(requestedQuantity);
                holder.oldquantity.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.oldquantity.setVisibility(View.GONE);
            }
        }

        /**
         * Returns 0 for price, 1 for quantity, 2 for unavailable, or -1 past the end. With sizes
         * 2, 1 and 3, position 4 fails 4 < 2 and 2 < 1 but passes 1 < 3, giving 2.
         */
        int getProductType(int position)
        {
            int productType = -1;

            if (position < price.size())
            {
                productType = 0;
            }

            else if (position - price.size() < quantity.size())
            {
                productType = 1;
            }

            else if (position - price.size() - quantity.size() < unavailable.size())
            {
                productType = 2;
            }

            return productType;
        }

        /**
         * Uses the section's size both to pick the plural form and as its format argument, then
         * parses the result as HTML; -1 gives empty text.
         */
        private Spanned getHeading(int position)
        {
            Spanned s = null;

            switch (getProductType(position))
            {
                case 0:
                    s = Html.fromHtml(getResources().getQuantityString(
                            R.plurals.header_unavailable_price, price.size(), price.size()));
                    break;
                case 1:
                    s = Html.fromHtml(getResources().getQuantityString(
                            R.plurals.header_unavailable_quantity, quantity.size(), quantity.size()));
                    break;
                case 2:
                    s = Html.fromHtml(getResources().getQuantityString(
                            R.plurals.header_unavailable_product, unavailable.size(), unavailable.size()));
                    break;
                case -1:
                default:
                    s = new SpannableString("");
                    break;
            }

            return s;
        }

        class Holder
        {
            TextView heading;
            TextView name;
            TextView price;
            TextView quantity;
            TextView oldprice;
            TextView oldquantity;

            /**
             * Plain rows leave heading null, which bindView checks before setting text.
             */
            public Holder(View view)
            {
                view.setTag(this);

                name =(TextView) view.findViewById(R.id.name);
                price =(TextView) view.findViewById(R.id.price);
                quantity =(TextView) view.findViewById(R.id.quantity);
                oldprice =(TextView) view.findViewById(R.id.old_price);
                oldquantity =(TextView) view.findViewById(R.id.old_quantity);
            }

            /**
             * Adds the heading view on top of the plain-row fields for rows inflated from the
             * heading layout.
             */
            public Holder(View view, boolean isHeading)
            {
                this(view);

                if (isHeading)
                {
                    heading = (TextView) view.findViewById(R.id.heading);
                }
            }
        }
    }
}

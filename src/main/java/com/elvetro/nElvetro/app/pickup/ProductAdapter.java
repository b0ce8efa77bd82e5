/*
 * Renders cart products as list rows showing name, total price, quantity, an optional per-unit
 * price and a thumbnail. getView reuses a recycled row when one is passed in, taking its view
 * holder from the row's tag, and hands it to bindProductView, which fills the row from the item at
 * that position. A caller-set override flag lets isEmpty report false even when no items are
 * loaded.
 */
package com.elvetro.nElvetro.app.pickup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.CartProduct;
import com.squareup.picasso.Picasso;

class ProductAdapter extends ArrayAdapter<CartProduct> {

    private Context context;
    private boolean mEmptyOverride;

    public ProductAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default row creation.
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProdHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_cart_product_list_item, null);
            holder = new ProdHolder(convertView);
        } else {
            // Recycled rows already carry the holder that the ProdHolder constructor stored as
            // their tag, so the findViewById lookups run only once per inflated row.
            holder = (ProdHolder) convertView.getTag();
        }

        bindProductView(holder, position);

        return convertView;
    }

    private void bindProductView(ProdHolder holder, final int position) {

        final CartProduct product = getItem(position);
        if (product != null) {
            holder.nameView.setText(product.getName());
            holder.priceView.setText(product.getFormattedPrice());
            holder.quantity.setText(String.valueOf(product.getQuantity()));
            holder.quantity.setTextColor(ContextCompat.getColor(context, R.color.cs_label_color_secondary));
            // The product is attached to the quantity button, so code holding only the button can
            // get back the item it belongs to.
            holder.quantity.setTag(product);

            // The per-unit price appears only above one unit: quantity 3 shows the single-item
            // price plus the "ea" suffix, while quantity 1 clears the text so a recycled row does
            // not keep the previous item's value.
            if (product.getQuantity() > 1) {
                holder.singleItemPrice.setTextColor(ContextCompat.getColor(context, R.color.cs_label_color_secondary));
                holder.singleItemPrice.setText(product.getSingleItemFormattedPrice() + context.getResources().getString(R.string.ea));
            } else {
                holder.singleItemPrice.setText(null);
            }

            holder.quantity.setBackground(null);

            Picasso.with(context).load(product.getImageThumb()).into(holder.imageView);

        }
    }

    private class ProdHolder {

        TextView nameView;
        TextView priceView;
        ImageView imageView;
        Button quantity;
        TextView singleItemPrice;

        public ProdHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.product_name);
            priceView = (TextView) view.findViewById(R.id.priceView);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            quantity = (Button) view.findViewById(R.id.btn_cart_item_qty);
            singleItemPrice = (TextView) view.findViewById(R.id.text_cart_single_item_price);
            view.setTag(this);
        }

    }

    public void setEmptyOverride(final boolean emptyOverride) {
        mEmptyOverride = emptyOverride;
    }

    @Override
    public boolean isEmpty() {
        // With the override set this returns false even for zero items; otherwise it falls back to
        // ArrayAdapter's own count check.
        return !mEmptyOverride && super.isEmpty();
    }
}

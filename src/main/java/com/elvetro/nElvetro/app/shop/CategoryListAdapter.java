package com.elvetro.nElvetro.app.shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Category;

/**
 * Shows category labels: the list of all categories in the category sheet and the subcategory
 * chips of a category screen. With a click listener, each row carries its position as text under
 * the R.id.text_category tag and reports its own clicks.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {

    private final int mResourceId;
    private final View.OnClickListener mClickListener;

    public CategoryListAdapter(Context context, int resource, View.OnClickListener clickListener) {
        super(context, resource);
        mResourceId = resource;
        mClickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResourceId, null);
        }
        TextView labelView = (TextView) convertView.findViewById(R.id.text_category);
        labelView.setText(getItem(position).getLabel());

        if (mClickListener != null) {
            convertView.setTag(R.id.text_category, String.valueOf(position));
            convertView.setOnClickListener(mClickListener);
        }
        return convertView;
    }
}

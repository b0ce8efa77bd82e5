package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal row holding one child view per adapter item, in the adapter's order. The children
 * are rebuilt as soon as the adapter reports a change, so child i is always item i.
 */
public class HorizontalLinearListView extends LinearLayout {
    private ListAdapter mAdapter;
    private int[] mViewTypes = new int[0];
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalLinearListView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public HorizontalLinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public HorizontalLinearListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    private void populate() {
        // The old children are handed back to the adapter for reuse, position by position, each
        // only for an item of the view type it was made for.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = mAdapter.getItemViewType(i);
            addView(mAdapter.getView(i, i < old.length && i < mViewTypes.length && mViewTypes[i] == types[i] ? old[i] : null, this));
        }
        mViewTypes = types;
    }
}

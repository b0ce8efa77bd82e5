package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above the items and footer views below them, each spanning the
 * whole width. Headers and footers are added before setAdapter. Each of them takes a row of its
 * own: its first cell holds it at full width and the other cells are empty. The last item row is
 * filled up with empty cells, so the footers start on a new row.
 */
public class HeaderGridView extends GridView {
    private final List<View> mHeaders = new ArrayList<>();
    private final List<View> mFooters = new ArrayList<>();
    private RowAdapter mRowAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View view) {
        mHeaders.add(new FullWidthLayout(view));
    }

    public void addFooterView(View view) {
        mFooters.add(new FullWidthLayout(view));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mRowAdapter != null) {
            mRowAdapter.mAdapter.unregisterDataSetObserver(mRowAdapter.mObserver);
        }
        mRowAdapter = adapter == null ? null : new RowAdapter(adapter);
        super.setAdapter(mRowAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the number of columns is known only now.
        if (mRowAdapter != null && mRowAdapter.mColumns != Math.max(1, getNumColumns())) {
            mRowAdapter.mColumns = Math.max(1, getNumColumns());
            mRowAdapter.notifyDataSetChanged();
        }
    }

    /** Holds a header or footer and measures it to the grid's whole inner width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(View view) {
            super(view.getContext());
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.max(0, HeaderGridView.this.getMeasuredWidth() - getListPaddingLeft() - getListPaddingRight());
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty, invisible cell. It takes the height of the cell that opens its row, since the grid
     * lines up the next row with the bottom of a row's last cell.
     */
    private static class EmptyCell extends View {
        private final View mRowStart;

        EmptyCell(Context context, View rowStart) {
            super(context);
            mRowStart = rowStart;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRowStart == null ? 0 : mRowStart.getMeasuredHeight());
        }
    }

    /** Lays the headers, the items and the footers out in cells of the grid. */
    private class RowAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        private int mColumns = Math.max(1, getNumColumns());
        // The view last handed out for the first cell of a row or for an item.
        private View mRowStart;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        RowAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        private int headerCells() {
            return mHeaders.size() * mColumns;
        }

        private int itemCells() {
            return (mAdapter.getCount() + mColumns - 1) / mColumns * mColumns;
        }

        /** The item index of a cell, or -1 for a header, footer or empty cell. */
        private int itemIndex(int position) {
            int index = position - headerCells();
            return index >= 0 && index < mAdapter.getCount() ? index : -1;
        }

        @Override
        public int getCount() {
            return headerCells() + itemCells() + mFooters.size() * mColumns;
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public Object getItem(int position) {
            int index = itemIndex(position);
            return index < 0 ? null : mAdapter.getItem(index);
        }

        @Override
        public long getItemId(int position) {
            int index = itemIndex(position);
            return index < 0 ? -1 : mAdapter.getItemId(index);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int index = itemIndex(position);
            return index >= 0 && mAdapter.isEnabled(index);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int index = itemIndex(position);
            return index < 0 ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = itemIndex(position);
            if (index >= 0) {
                mRowStart = mAdapter.getView(index, convertView, parent);
                return mRowStart;
            }
            if (position % mColumns != 0) {
                return new EmptyCell(parent.getContext(), mRowStart);
            }
            int footer = (position - headerCells() - itemCells()) / mColumns;
            mRowStart = position < headerCells() ? mHeaders.get(position / mColumns) : mFooters.get(footer);
            return mRowStart;
        }
    }
}

/*
 * Shows the stores whose ids arrive in the arguments as a searchable two-column card grid, tinted
 * with a colour from the arguments. onCreate reads the ids and the colour and starts loader 0.
 * When Store.Loader delivers, the callbacks sort the stores into the order of the given ids, set
 * the first one aside as mMall, and hand the rest to a new ChooseStoreAdapter. Typing in the
 * search field feeds that adapter's filter, which does nothing until the first non-empty load. The
 * host activity must be a StoreListActivity, whose bottom bar is hidden on create and again on
 * every resume.
 */
package com.elvetro.nElvetro.app.shop;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.model.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseStoreFragment extends DialogFragment {
    /**
     * Serves both as the loader's input and as the sort order for the loaded stores.
     */
    private List<String> mStoreIds;
    private Toolbar mToolbar;
    private Toolbar mSearchView;
    private int mColor;
    private RecyclerView mStoreList;
    private ViewSwitcher mEmptyView;
    private ChooseStoreAdapter chooseStoreAdapter;
    /**
     * Holds the first store after sorting, kept out of the grid. It is assigned only while still
     * null, so only the first non-empty load removes an element.
     */
    private Store mMall;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mask 1024 (FLAG_FULLSCREEN) with a value lacking that bit clears fullscreen mode
        getActivity().getWindow().setFlags(2999, 1024);
        // The arguments must be present, because getArguments() is dereferenced directly. A
        // missing colour reads as 0.
        mStoreIds = getArguments().getStringArrayList("com.elvetro.EXTRA_STORE_IDS");
        mColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        // initLoader reuses an existing loader with id 0, so the callbacks can deliver data that
        // was already loaded.
        getLoaderManager().initLoader(0, null, mStoreCallbacks);
        ((StoreListActivity)getActivity()).hideBottomBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StoreListActivity)getActivity()).hideBottomBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("ChooseStoreFragment", "onCreateView");

        // With a null parent, the layout root's own layout params are not applied.
        View view = inflater.inflate(R.layout.view_choose_store, null);
        EditText editText = (EditText) view.findViewById(R.id.edit_search_view);
        setAlpha(editText);
        mStoreList = (RecyclerView) view.findViewById(R.id.list);
        // The grid has two columns, which SpacesItemDecoration relies on when it treats positions
        // 0 and 1 as the first row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        mStoreList.setLayoutManager(mLayoutManager);
        mStoreList.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp4)));
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mSearchView = (Toolbar) view.findViewById(R.id.technique_search);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.choose_store));
        // The navigation arrow pops the fragment back stack instead of finishing the activity.
        mToolbar.setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        //Set color for toolbar and search bar
        setColor();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The adapter is null until the loader first returns a non-empty list, so text
                // typed earlier is not applied.
                if (chooseStoreAdapter != null) {
                    chooseStoreAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        return view;
    }

    /**
     * Adds the same gap on the left, right and bottom of every cell, so two neighbouring cells are
     * separated by twice the gap.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // The first row (items 0 and 1) gets a larger top margin
            if (parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1)
                outRect.top = getResources().getDimensionPixelSize(R.dimen.dp8);
            else
                outRect.top = space;
        }
    }

    /**
     * Sets the search hint, a tinted search icon at the start and a tinted mic icon at the end,
     * and the hint colour.
     */
    private void setAlpha(EditText editText) {
        editText.setHint(getResources().getString(R.string.search_stores));
        Drawable dr = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_search_black_24dp, R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);
        Drawable voice = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_mic_black_24dp, R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);


        editText.setCompoundDrawablesWithIntrinsicBounds(dr, null, voice, null);
        editText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.cs_icon_tint_color_dark));
    }

    private void setColor() {
        mToolbar.setBackgroundColor(mColor);
        mSearchView.setBackgroundColor(mColor);
    }

    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            // Only the stores for the ids passed in the arguments are requested.
            return new Store.Loader(getActivity(), mStoreIds);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
            // With nothing loaded, the switcher shows its second child and no adapter is created,
            // so search stays inactive.
            if(data.size() == 0){
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setDisplayedChild(1);
            }

            else {
                mEmptyView.setVisibility(View.GONE);
                // Copied so the sort and the removal below work on a list this fragment owns
                // rather than on the loader's result.
                data = new ArrayList<>(data);
                Collections.sort(data, new Comparator<Store>() {
                    @Override
                    public int compare(Store lhs, Store rhs) {
                        // Orders stores by the position of their id in mStoreIds. For example,
                        // with ids [a, b, c], a store with id c (index 2) against one with id a
                        // (index 0) gives 2, so a sorts first.
                        return mStoreIds.indexOf(lhs.getStoreId()) - mStoreIds.indexOf(rhs.getStoreId());
                    }
                });
                if (mMall == null)
                    mMall = data.remove(0);
                // Each load builds a fresh adapter, and with it a fresh filter snapshot of this
                // list.
                chooseStoreAdapter = new ChooseStoreAdapter(data, ChooseStoreFragment.this, mColor);
                chooseStoreAdapter.notifyDataSetChanged();
                mStoreList.setAdapter(chooseStoreAdapter);
            }


        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {
        }
    };


}

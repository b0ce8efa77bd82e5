/*
 * Lists the stores of one collection beneath a header that holds an image, a heading with the
 * retailer name and a map button. The fragment arguments supply the store ids, the title and the
 * image URI. A loader with id 0 fetches those stores; when it finishes, the list is refilled in
 * the order of the requested ids, and the first store's retailer is remembered for the map screen.
 * Tapping a store or the map button replaces the activity's content frame with a detail or map
 * fragment and pushes the change onto the back stack, so Back returns to this list.
 */
package com.elvetro.nElvetro.app.shop;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for displaying list of stores for a collection
 *
 */
public class StoreCollectionFragment extends CsFragment implements View.OnClickListener {

    private ListView mListView;

    private ImageView mImageView;

    private TextView mHeadingView;

    private Button mMapButton;

    private ViewSwitcher mEmptyView;

    private List<String> mStoreIds;

    private String retailer;

    private String mRetailerName;

    private Uri mImageUri;

    private StoreListAdapter mAdapter;

    @Override
    protected String getScreenName() {
        return "Store Collection";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments are required here, since getArguments() is dereferenced without a check, and
        // mStoreIds is later used by the loader, the sort and the map button.
        mStoreIds = getArguments().getStringArrayList("com.elvetro.EXTRA_STORE_IDS");

        mRetailerName = getArguments().getString("com.elvetro.EXTRA_TITLE");

        mImageUri = getArguments().getParcelable("com.elvetro.EXTRA_URI");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.list_view_with_empty, null);

        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);

        final View headerView = inflater.inflate(R.layout.store_collection_header, null);


        mImageView = (ImageView) headerView.findViewById(R.id.wide_image_view);

        mHeadingView = (TextView) headerView.findViewById(R.id.heading);
        mMapButton = (Button) headerView.findViewById(R.id.button_map);

        // The header is added as non-selectable, but it still occupies list position 0, which the
        // item click listener has to subtract.
        mListView.addHeaderView(headerView, null, false);

        mAdapter = new StoreListAdapter(inflater.getContext(), R.layout.view_store_list_item);

        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        mListView.setOnItemClickListener(mStoreClickListener);

        mMapButton.setOnClickListener(this);

        mHeadingView.setText(getString(R.string.header_store_collection, mRetailerName));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Picasso.with(getActivity())
                .load(mImageUri)
                .placeholder(R.drawable.ic_store_black)
                .into(mImageView);

        // initLoader with a fixed id reconnects to an existing loader after a configuration change
        // instead of starting a new load.
        getLoaderManager().initLoader(0, null, mStoreCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View v) {

        final Bundle args = new Bundle();

        // retailer is assigned only when the loader delivers a non-empty result, so until then the
        // map fragment receives a null retailer; with an empty id list it receives no retailer
        // argument at all.
        if (mStoreIds.size() > 0) {
            args.putString("com.elvetro.EXTRA_RETAILER", retailer);
        }

        final Fragment fragment = Fragment.instantiate(getActivity(), StoreMapFragment.class.getName(), args);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    private AdapterView.OnItemClickListener mStoreClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            // The list has a header view, so list positions are offset by one
            final Store store = (Store) mAdapter.getItem(position - 1);

            final Bundle args = new Bundle();

            args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());

            StoreDetailFragment mStoreDetailFragment= (StoreDetailFragment) Fragment.instantiate(getActivity(), StoreDetailFragment.class.getName(), args);

            // Tags the detail fragment "store_detail" so it can be looked up by that tag in the
            // activity's fragment manager.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mStoreDetailFragment, "store_detail").addToBackStack(null).commit();
        }
    };

    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {

        @Override
        public Loader<List<Store>> onCreateLoader(final int id, final Bundle args) {
            return new Store.Loader(getActivity(), mStoreIds);
        }

        @Override
        public void onLoadFinished(final Loader<List<Store>> loader, final List<Store> data) {

            if (data.size() == 0) {
                //Result set is empty. Show an error state.
                mEmptyView.setVisibility(View.VISIBLE);
                // Child 1 of the switcher is the view shown when the result is empty.
                mEmptyView.setDisplayedChild(1);
            } else {
                //We received some data, hide the empty view
                retailer = data.get(0).getRetailer();
                // The retailer recorded just above comes from the first store in the loader's
                // result before sorting, not necessarily from the first requested id.
                mEmptyView.setVisibility(View.GONE);
            }

            // Keep the stores in the order of the requested ids
            Collections.sort(data, new Comparator<Store>() {

                @Override
                public int compare(final Store lhs, final Store rhs) {

                    // Orders stores by their position in mStoreIds. With ids [b, a, c], store b
                    // scores 0 and store a scores 1, so b comes first; a store whose id is not in
                    // the list scores -1 and moves to the front.
                    return mStoreIds.indexOf(lhs.getStoreId()) - mStoreIds.indexOf(rhs.getStoreId());
                }
            });
            // The adapter is cleared and refilled on every delivery, including an empty one, so a
            // reload never duplicates rows.
            mAdapter.clear();
            mAdapter.addAll(data);
        }

        @Override
        public void onLoaderReset(final Loader<List<Store>> loader) {
        }
    };
}

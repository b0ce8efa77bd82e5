/*
 * Shows product search results limited to the store ids passed in the arguments, with the toolbar
 * coloured by a colour also passed in the arguments. onCreate reads the arguments, onCreateView
 * builds the list, its header and the toolbar, and onActivityCreated attaches a ProductAdapter and
 * starts loader 0. The loader callbacks build a Product.SearchLoader from mQuery, mFilter and the
 * joined store ids, then split each result into one-entry maps for the adapter. Event bus "search"
 * events start a new query through restartLoader, and "cart/" events refresh the adapter. The
 * scroll position survives pause and recreation and is restored once after a load.
 */
package com.elvetro.nElvetro.app.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.shop.ProductAdapter;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Filter;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class MallSearchFragment extends CsFragment {
    private String mQuery;
    private String mRetailer;
    private Filter mFilter;
    private ViewSwitcher mEmptyView;
    private Product.SearchLoader mLoader;

    private ProductAdapter mAdapter;

    private EditText mSearchView;
    private TextView mNoResults;

    /**
     * Each element holds exactly one key of the last result's inStoreMap with its stores; rebuilt
     * on every load and reset by search and clear.
     */
    private ArrayList<HashMap<String,ArrayList<InStore>>> mSearchMap = new ArrayList<>();


    /**
     * Row to scroll to after the next load; 0 means no restore, and onLoadFinished resets it to 0
     * once used.
     */
    private int mListPosition;
    private ElvetroSearchView mElvetroSearchView;
    private int mColor;
    private Toolbar mContainerSearchView;
    private Toolbar mToolbar;
    private ListView mListView;
    private int mTextColor;
    /**
     * Element 0 is the store opened by the info menu action, and the header count is the list size
     * minus one.
     */
    private List<String> mStoreIds;
    private TextView mHeaderText;
    private TextView mClearView;

    @Override
    protected String getScreenName() {
        return "Product List";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        Bundle args = getArguments();

        // Without the extra the loader still gets a non-null, default Filter.
        if (args.containsKey("com.elvetro.EXTRA_FILTER")) {
            mFilter = args.getParcelable("com.elvetro.EXTRA_FILTER");
        } else {
            mFilter = new Filter();
        }
        mQuery = args.getString("com.elvetro.EXTRA_QUERY");
        mRetailer = args.getString("com.elvetro.EXTRA_RETAILER");
        mStoreIds = args.getStringArrayList("com.elvetro.EXTRA_STORE_IDS");
        // mColor paints both toolbars and is passed on to StoreInfoFragment; mTextColor only tints
        // the info icon.
        mColor = args.getInt("com.elvetro.EXTRA_MALL_COLOR");
        mTextColor = args.getInt("com.elvetro.EXTRA_COLOR");

    }

    @Override
    protected void onSubscribe(List<Subscription> s, EventBus bus) {
        // Topics matching the pattern "cart/.*" go to mCartObserver and "search" goes to
        // mSearchObserver; subscription errors are only logged.
        s.add(bus.filter("cart/.*").subscribe(mCartObserver,
                throwable ->
                        Log.e("ProductSearchFragment", "RADLOG ERROR subscribing to cart: " + throwable.toString())));
        s.add(bus.filter("search").subscribe(mSearchObserver,
                throwable ->
                        Log.e("ProductSearchFragment", "RADLOG ERROR subscribing to search: " + throwable.toString())));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mListView is null until onCreateView has run.
        if (mListView != null) {
            outState.putInt("list_position", mListView.getFirstVisiblePosition());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        int firstVisible = mListView.getFirstVisiblePosition();
        // A zero is not stored, so an earlier saved position is kept until a load consumes it.
        if (firstVisible > 0) {
            mListPosition = firstVisible;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mall_search_landing, null);
        final View header = inflater.inflate(R.layout.mall_search_header_view, null);
        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater, "", 5);

        mListView = (ListView) root.findViewById(R.id.list);
        mHeaderText = (TextView) header.findViewById(R.id.text);
        mClearView = (TextView) header.findViewById(R.id.action_clear);
        // The header is added here, before onActivityCreated sets the adapter.
        mListView.addHeaderView(
                header);

        mNoResults = (TextView) root.findViewById(R.id.text_no_search_results);
        mEmptyView = (ViewSwitcher) root.findViewById(R.id.empty);
        // Child 0 is shown while a query runs; child 1 shows the no-results or cleared state.
        mListView.setEmptyView(mEmptyView);


        if (savedInstanceState != null) {
            // The saved value wins only when the key is present; otherwise the in-memory position
            // is kept.
            mListPosition = savedInstanceState.getInt("list_position", mListPosition);
        }

        mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mContainerSearchView = (Toolbar) root.findViewById(R.id.technique_search);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            activity.getSupportActionBar().setTitle(mRetailer);
            mToolbar.setNavigationOnClickListener(
                    (View v) -> {
                        // Up navigation pops this fragment off the back stack.
                        getFragmentManager().popBackStack();
                    }

            );
        }

        mSearchView = (EditText) root.findViewById(R.id.edit_search_view);
        mSearchView.setText(mQuery);
        // Touching the field opens the ElvetroSearchView toolbar search for this retailer's
        // stores; returning false lets the EditText handle the touch as well.
        mSearchView.setOnTouchListener(mSearchListener);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setColor();
        // With four store ids, for example, the header reads the result_in string, then 3, then
        // the lower-cased stores string.
        mHeaderText.setText(String.format("%s %d %s",
                getResources().getString(R.string.result_in),
                mStoreIds.size() - 1,
                getResources().getString(R.string.stores).toLowerCase()));
        mClearView.setOnClickListener(v -> clear());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_info, menu);
        MenuItem mi = menu.findItem(R.id.action_info);
        // SRC_ATOP keeps the icon's shape and replaces its colour with mTextColor.
        mi.getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            Bundle args = new Bundle();
            // Every item selection opens StoreInfoFragment for the first store id, replacing
            // content_frame and adding the change to the back stack so Back returns here.
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreIds.get(0));
            args.putInt("com.elvetro.EXTRA_COLOR", mColor);

            Fragment fragment = Fragment.instantiate(activity, StoreInfoFragment.class.getName(), args);
            fragment.setTargetFragment(this, 1);

            ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
        // The result of super is still returned, so the selection is not reported as consumed
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The keyboard is hidden using this fragment's window token, and again by hideSoftKeyboard
        // using the focused view if there is one.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        hideSoftKeyboard();

        getActivity().setTitle(mQuery);
        mAdapter = new ProductAdapter(this, getFragmentManager(), mQuery);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        // initLoader reuses an existing loader 0 and its last result, so onLoadFinished can run
        // without a new query; search uses restartLoader instead.
        getLoaderManager().initLoader(0, null, mSearchCallbacks);

    }

    private void setColor() {
        mToolbar.setBackgroundColor(mColor);
        mContainerSearchView.setBackgroundColor(mColor);
    }

    private void search(String query) {
        mQuery = query;
        // A fresh adapter is built with the new query, and mQuery is set before restartLoader
        // because onCreateLoader reads it.
        mAdapter = new ProductAdapter(this, getFragmentManager(), mQuery);
        mListView.setAdapter(mAdapter);
        mSearchMap = new ArrayList<>();
        // Shows the loading child until onLoadFinished decides whether there are results.
        mEmptyView.setDisplayedChild(0);
        mSearchView.setText(query);
        getLoaderManager().restartLoader(0,null,mSearchCallbacks);
    }

    private void clear() {
        // Only the screen is emptied and child 1 shown; the loader is not restarted.
        mQuery = "";
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mSearchMap = new ArrayList<>();
        mEmptyView.setDisplayedChild(1);
        mSearchView.setText("");
    }


    private LoaderManager.LoaderCallbacks<ProductData> mSearchCallbacks = new LoaderManager.LoaderCallbacks<ProductData>() {
        @Override
        public Loader<ProductData> onCreateLoader(int id, Bundle stuff) {
            Log.d("ProductSearchFragment", "onCreateLoader");
            // An empty include string is used when there are no ids; otherwise the ids are
            // comma-joined, so ["a","b"] becomes "a,b".
            String include = "";
            if (mStoreIds != null) {
                include = TextUtils.join(",", mStoreIds);
            }
            mLoader = new Product.SearchLoader(getActivity(), mQuery, null, mFilter,
                    include, null, null);
            return mLoader;
        }

        @Override
        public void onLoadFinished(Loader<ProductData> loader, ProductData data) {
            // Keeps a reference when the delivered loader was not created by this instance's
            // onCreateLoader.
            if (mLoader == null) {
                mLoader = (Product.SearchLoader) loader;
            }
            // A null result shows the no-results text formatted with the current query.
            if (data == null) {
                mEmptyView.setDisplayedChild(1);
                mNoResults.setText(getString(R.string.label_no_results_for, mQuery));
            } else {

                // An empty map shows the no-results text but still falls through, so the adapter
                // is cleared and the analytics event is sent.
                if (data.inStoreMap.size() == 0) {
                    mEmptyView.setDisplayedChild(1);
                    mNoResults.setText(getString(R.string.label_no_results_for, mQuery));
                }

                mAdapter.clear();
                mSearchMap = new ArrayList<>();
                HashMap<String, ArrayList<InStore>> temp;
                // Each key becomes its own one-entry map, giving one adapter row per key in the
                // map's key iteration order.
                for(String s : data.inStoreMap.keySet()){
                    temp = new HashMap<>();
                    temp.put(s,data.inStoreMap.get(s));
                    mSearchMap.add(temp);
                }
                mAdapter.addAll(mSearchMap);
                // The saved position is applied to the first load only, then cleared so later
                // loads start at the top.
                if (mListPosition > 0) {
                    mListView.setSelection(mListPosition);
                    mListPosition = 0;
                }
                // Sent for every non-null result, including ones with no matches.
                mAnalytics.facebookEvent("fb_mobile_search",
                        "fb_content_type", "product", "fb_search_string", mQuery,
                        "fb_content_type", "1");

            }
        }

        @Override
        public void onLoaderReset(Loader<ProductData> loader) {
        }
    };

    /**
     * Runs on every touch event the field receives, not only on a tap.
     */
    private View.OnTouchListener mSearchListener = (v, event) -> {
        mElvetroSearchView.loadToolBarSearch();
        mElvetroSearchView.setQueryHint(mRetailer);
        mElvetroSearchView.setStoreIds(mStoreIds);
        return false;
    };

    /**
     * Only SearchMallResult events start a new query, taking it from the event's EXTRA_QUERY
     * value; other types are ignored.
     */
    private Action1<Event> mSearchObserver = (Event event) -> {

        switch (event.type) {
            case SearchMallResult:
                search(event.data.getString("com.elvetro.EXTRA_QUERY"));
                break;
            default:
                break;
        }
    };

    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case Add:
                    // The message is shown only while resumed and when the event carries data, but
                    // the list is refreshed on every Add.
                    if (isResumed() && event.data != null) {
                        showMessage(event, getFragmentManager());
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case Remove:
                    // Remove refreshes only on Success, and only once the adapter exists.
                    if (mAdapter != null && event.status == Status.Success) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
            }
        }
    };

    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is done.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
}

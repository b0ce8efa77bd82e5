/*
 * Runs a full-screen search dialog: a SearchView above a suggestion list. When the box is empty
 * the list shows saved search history; as the user types, it shows suggestions from the API.
 * Typing goes through a one-request gate: one query is in flight at a time, newer text waits in a
 * single slot, and non-empty results are cached per query string. Submitting saves the query to
 * history, posts a search event chosen by the constructor's search type, and closes the dialog.
 * The constructor must run before loadToolBarSearch, and store ids and search path are read at
 * each request.
 */
package com.elvetro.nElvetro.app.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.debug.DebugActivity;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Suggestion;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ElvetroSearchView {

    private Activity mActivity;
    private ListView mListView;
    private SearchView mSearchView;
    private ImageView imgToolBack;
    private String mQueryTitle;
    /**
     * Selects the event posted on submit: 1 to 7 each map to one event type, and any other value
     * posts nothing.
     */
    private int mSearchType;

    private String mQueryHint;
    private String mSearchPath;
    private Dialog toolbarSearchDialog;
    /**
     * When null, suggestion requests carry neither store ids nor the search path; otherwise the
     * ids are sent joined with commas.
     */
    private ArrayList<String> mStoreIds;
    /**
     * Keyed by the trimmed query text; only non-empty results are stored, and no entry is removed
     * here.
     */
    private Map<String, List<Suggestion>> mSuggestions;
    private SuggestionsAdapter mSuggestionsAdapter;

    /**
     * The search query that is currently in flight to the API. May be null which indicates that
     * there is no outstanding request in flight.
     */
    private String mInFlightQuery;

    /**
     * The search request that is waiting until we finish up our current API call. may be null.
     */
    private String mWaitingQuery;
    /**
     * Inflated once in the constructor and set as the dialog's content each time the dialog opens.
     */
    private View searchViewLayout;

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d("ElvetroSearchView", "query submit: " + query);
            // Trimming makes a blank or whitespace-only submit do nothing but return true.
            query = query.trim();
            if ( !query.equals("") ) {
                // This one fixed query opens the debug screen instead of searching, and it is not
                // added to history.
                if (query.equals("_#csndc#ena")) {
                    Intent intent = new Intent(mActivity, DebugActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);

                } else {
                    SearchHistory.addList(query);
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    onSearchQuerySubmit(query);
                }
            }

            // Returning true tells SearchView the submit was handled, so it takes no default
            // action.
            return true;
        }

        @Override
        public synchronized boolean onQueryTextChange(String newText) {
            newText = newText.trim();
            // Clearing the slot first means newer text always replaces, or cancels, whatever was
            // waiting.
            mWaitingQuery = null;

            // Empty text shows history with the history icon, not API suggestions.
            if (newText.length() <= 0) {
                mSuggestionsAdapter.clear();
                mSuggestionsAdapter.setSuggestions(SearchHistory.loadSuggestion(), true);

            } else if (mSuggestionsAdapter != null) {
                // A cached hit is shown at once with no request, even while another query is in
                // flight.
                if (mSuggestions.containsKey(newText)) {
                    mSuggestionsAdapter.setSuggestions(mSuggestions.get(newText), false);

                } else if (mInFlightQuery != null) {
                    // While typing "sh", "sho", "shoe" quickly, "sh" goes out, "sho" waits, then
                    // "shoe" replaces it; "sho" is never requested.
                    mWaitingQuery = newText;
                } else {
                    mSuggestionsAdapter.clear();
                    mInFlightQuery = newText;
                    final String query = newText;

                    final Callback<List<Suggestion>> callback = new Callback<List<Suggestion>>() {
                        @Override
                        public void success(List<Suggestion> suggestions, Response response) {
                            // Same lock as the synchronized onQueryTextChange, which locks this
                            // listener object, so a reply never interleaves with typing. The lock
                            // is reentrant, so the nested call below can take it again.
                            synchronized (mQueryTextListener) {
                                if (suggestions == null || suggestions.size() == 0 || mSuggestionsAdapter == null) {
                                    mSuggestionsAdapter.notifyDataSetChanged();
                                    mInFlightQuery = null;
                                } else {
                                    mSuggestions.put(query, suggestions);
                                    // Results are shown only if the box still holds this query: if
                                    // "sh" returns while the box reads "shoe", they are cached but
                                    // not displayed.
                                    if (query.equals(mSearchView.getQuery().toString().trim())) {
                                        mSuggestionsAdapter.setSuggestions(suggestions, false);
                                    }
                                    mSuggestionsAdapter.notifyDataSetChanged();
                                    mInFlightQuery = null;
                                }

                                // if there's an outstanding search, do that one
                                if (mWaitingQuery != null) {
                                    String waitingQuery = mWaitingQuery;
                                    mWaitingQuery = null;
                                    onQueryTextChange(waitingQuery);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // release the slot and go on with any waiting text, so later queries
                            // are not stuck waiting
                            success(null, null);
                        }
                    };
                    // With ids "12" and "34" the request gets "12,34" plus mSearchPath; without
                    // ids, the path is not sent.
                    if (mStoreIds == null) {
                        ElvetroApi.getClient().suggest(newText, null, callback);
                    } else {
                        String storesStr = TextUtils.join(",", mStoreIds);
                        ElvetroApi.getClient().suggest(storesStr, newText, mSearchPath, callback);
                    }
                }
            }

            return true;
        }
    };

    /**
     * Setting the query with submit true goes through onQueryTextSubmit, so a picked suggestion is
     * saved to history and searched.
     */
    private AdapterView.OnItemClickListener mSuggestionListListener = (parent, view, position, id) -> {
        Suggestion suggestion = mSuggestionsAdapter.getItem(position);
        if (suggestion != null) {
            mSearchView.setQuery(suggestion.q, true);
        }
    };

    public void setSearchPath(String path) {
        mSearchPath = path;
    }

    /**
     * Replaces any earlier list with a one-element list.
     */
    public void setStoreId(String storeId) {
        mStoreIds = new ArrayList<String>();
        mStoreIds.add(storeId);
    }

    public void setStoreIds(List<String> storeIds) {
        if (storeIds == null) {
            mStoreIds = null;
        } else {
            // Copied so later changes to the caller's list do not change requests; null turns off
            // store filtering.
            mStoreIds = new ArrayList<String>(storeIds);
        }
    }

    public void setQueryHint(String queryHint){
        mQueryHint = queryHint;
        // A hint set after the search dialog opened shows on it too
        mSearchView.setQueryHint("Search " + mQueryHint);
    }

    /**
     * Builds the views and wires the listeners once; the dialog itself is created later by
     * loadToolBarSearch.
     */
    public ElvetroSearchView(Activity baseActivity, LayoutInflater inflater, String queryTitle, int searchType) {

        mQueryTitle = queryTitle;
        mSearchType = searchType;
        mActivity = baseActivity;

        searchViewLayout = inflater.inflate(R.layout.view_toolbar_search, null);
        mSearchView = (SearchView) searchViewLayout.findViewById(R.id.search_bar);
        mSearchView.setFocusable(true);

        imgToolBack = (ImageView) searchViewLayout.findViewById(R.id.img_tool_back);
        mListView = (ListView) searchViewLayout.findViewById(R.id.list_search);

        mSuggestions = new HashMap<String, List<Suggestion>>();
        mQueryHint = "";

        mSuggestionsAdapter = new SuggestionsAdapter(mActivity, R.layout.view_suggestion_item);
        mListView.setAdapter(mSuggestionsAdapter);
        mListView.setOnItemClickListener(mSuggestionListListener);

        mSearchView.setOnQueryTextListener(mQueryTextListener);

        mSearchView.requestFocus();
    }


    /**
     * Shows the dialog, creating it on the first call and reusing it afterwards. Each call resets
     * its listener, content and window settings, prefills the title and hint, and shows history if
     * there is any.
     */
    public void loadToolBarSearch() {
        List<Suggestion> recentHistory = SearchHistory.loadSuggestion();
        if (toolbarSearchDialog == null) {
            toolbarSearchDialog = new Dialog(mActivity, R.style.MaterialSearch);
        }
        // The keyboard is hidden on every key event; only back is consumed, and other keys return
        // false so they are handled elsewhere.
        toolbarSearchDialog.setOnKeyListener((DialogInterface.OnKeyListener) (dialog, keyCode, event) -> {
            hideKeyBoard();
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                toolbarSearchDialog.dismiss();
                handled = true;
            }
            return handled;
        });

        toolbarSearchDialog.setContentView(searchViewLayout);
        // Not cancelable, so the dialog closes only through the back-key listener, the back image,
        // or a submit.
        toolbarSearchDialog.setCancelable(false);
        toolbarSearchDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolbarSearchDialog.getWindow().setGravity(Gravity.BOTTOM);

        toolbarSearchDialog.show();
        // Applied after show so the keyboard opens with the dialog window.
        toolbarSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mListView.setVisibility(View.VISIBLE);
        // Prefills the title without submitting it.
        mSearchView.setQuery(mQueryTitle, false);
        mSearchView.setQueryHint("Search " + mQueryHint);

        // With empty history the list keeps whatever it last showed.
        if (! recentHistory.isEmpty()) {
            mSuggestionsAdapter.setSuggestions(recentHistory, true);
        }

        mSearchView.requestFocus();
        imgToolBack.setOnClickListener((View view) -> {
            hideKeyBoard();
            toolbarSearchDialog.dismiss();
        });
    }

    /**
     * Uses the focused view of the activity's window and does nothing when no view there has
     * focus.
     */
    private void hideKeyBoard() {
        InputMethodManager im;
        if (mActivity != null) {
            im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mActivity.getWindow().getCurrentFocus() != null) {
                im.hideSoftInputFromWindow(mActivity.getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void onSearchQuerySubmit(String query){
        Event event;
        Bundle e = new Bundle();
        e.putString("com.elvetro.EXTRA_QUERY", query);

        switch (mSearchType) {
            case 1:
                // Search type 1 reads the first store id, so setStoreId or setStoreIds with a
                // non-empty list must come before a submit of this type.
                e.putString("com.elvetro.EXTRA_STORE_ID", mStoreIds.get(0));
                event = new Event<Bundle>("search", Type.SearchStore, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            case 2:
                event = new Event<Bundle>("search", Type.SearchMall, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            case 3:
                event = new Event<Bundle>("search", Type.SearchCategory, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            case 4:
                event = new Event<Bundle>("search", Type.SearchStoreResult, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            case 5:
                event = new Event<Bundle>("search", Type.SearchMallResult, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            case 6:
                event = new Event<Bundle>("search", Type.SearchGlobal, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            case 7:
                event = new Event<Bundle>("search", Type.SearchGlobalResults, Status.Success, e);
                Elvetro.getApp().getEventBus().event(event);
                break;
            // No event is posted, but the dialog still closes below.
            default:
                break;
        }
        toolbarSearchDialog.dismiss();
        hideKeyBoard();
        Log.d("ElvetroSearchView", "onSearchQuerySubmit: " + query);
    }

    /**
     * Lists Suggestion rows; one isHistory flag sets the icon for every row at once.
     */
    private class SuggestionsAdapter extends ArrayAdapter<Suggestion> {
        private final int mResourceId;
        private boolean isHistory;

        public SuggestionsAdapter(Context context, int resourceId) {
            super(context, resourceId);
            mResourceId = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // New rows are inflated with a Holder stored as their tag; recycled rows reuse that
            // tag, which saves the view lookup.
            if (convertView == null) {
                convertView = View.inflate(getContext(), mResourceId, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bindView(holder, position);
            return convertView;
        }

        private void bindView(Holder holder, int position) {
            Suggestion suggestion = getItem(position);
            holder.textView.setText(suggestion.getSpannable());

            Bitmap bitmap ;
            if(isHistory){
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_history);
            }else {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_action_search_light);
            }

            // Either icon is tinted with the hint color and placed to the left of the text.
            Drawable drawable = Util.getTintedDrawableOfColorResId(getContext(),
                    bitmap, R.color.cs_label_hint_color);
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        /**
         * ArrayAdapter's clear and addAll refresh the list by default; the flag is set afterwards
         * and applies to every row drawn from then on.
         */
        public void setSuggestions(List<Suggestion> suggestions, boolean isFromHistory) {
            clear();
            addAll(suggestions);
            isHistory = isFromHistory;
        }

        class Holder {
            TextView textView;

            /**
             * Tagging the row with this holder is what lets getView read it back from a recycled
             * view.
             */
            Holder(View view) {
                view.setTag(this);
                textView = (TextView) view.findViewById(R.id.text_view);
            }
        }
    }
}

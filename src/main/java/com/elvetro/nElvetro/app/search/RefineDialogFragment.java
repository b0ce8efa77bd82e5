/*
 * Shows a full-screen refine screen where the user narrows a store search by category, brand and
 * retailer, then sends the choice back through the app event bus. onCreate reads three facet lists
 * from the arguments: the current facets, a stored copy used to reset, and a previous selection
 * whose checked items are re-applied. loadFacetsData builds the live category, brand and retailer
 * lists and the label-to-list map that the inner adapter renders as one expandable group per
 * non-empty kind. Categories allow a single choice through radio buttons, while brands and
 * retailers allow several through check boxes. Choosing a menu item turns the checked values into
 * a Filter, posts it and pops the fragment. The host must be a StoreListActivity, whose bottom bar
 * is hidden while this fragment exists.
 */
package com.elvetro.nElvetro.app.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Facet;
import com.elvetro.nElvetro.model.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host activity must be a StoreListActivity, because onCreate and onDestroy cast to it to hide
 * and show its bottom bar.
 */
public class RefineDialogFragment extends CsFragment {

    private TextView clearBtn;
    /**
     * Facets currently shown; loadFacetsData replaces this with facetsStored when the selection is
     * cleared.
     */
    private List<Facet> facets;
    /**
     * Copy of the facets kept so Clear can rebuild the lists from it.
     */
    private List<Facet> facetsStored;
    /**
     * Earlier selection passed in by the caller; its checked items are matched by value onto the
     * live lists. A non-null value also enables Clear on start.
     */
    private List<Facet> facetsSelected;

    /**
     * Live lists that the adapter binds and search reads; each takes the list from the last facet
     * in facets that carries one of that kind.
     */
    private List<Facet.FacetObject> categories;
    private List<Facet.FacetObject> brands;
    private List<Facet.FacetObject> retailers;
    /**
     * Lists taken from facetsSelected while re-applying a selection; clearFacetSelection sets them
     * back to null.
     */
    private List<Facet.FacetObject> brandsStored;
    private List<Facet.FacetObject> categoriesStored;
    private List<Facet.FacetObject> retailersStored;

    /**
     * Group order for the adapter: the keys of filterByMap, in HashMap iteration order rather than
     * insertion order.
     */
    private List<String> indexes;
    /**
     * Maps a localized group label to its list; a kind is added only when its list is non-empty,
     * so the group count can be 0 to 3.
     */
    private Map<String, List<?>> filterByMap;
    private ExpandableListView expandableListView;
    /**
     * Comma-separated labels of the checked items of each kind, shown under a collapsed group
     * header; an empty string means the header shows the "all" text.
     */
    private String brandsSubStr = "";
    private String categoriesSubStr = "";
    private String retailersSubStr = "";
    private Toolbar mToolBar;



    @Override
    protected String getScreenName() {
        return RefineDialogFragment.class.getName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments must be set before this runs; without them bun is null and the reads below
        // fail.
        super.onCreate(savedInstanceState);
        ((StoreListActivity) getActivity()).hideBottomBar();
        setHasOptionsMenu(true);
        final Bundle bun = getArguments();
        facets = (List<Facet>) bun.getSerializable("com.elvetro.EXTRA_FACET_KEY");
        facetsStored = (List<Facet>) bun.getSerializable("com.elvetro.EXTRA_FACET_KEY_STORED");
        facetsSelected = (List<Facet>) bun.getSerializable("com.elvetro.EXTRA_FACET_KEY_SELECTED");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated without a parent because it is attached to the list later with
        // addHeaderView.
        View view = inflater.inflate(R.layout.refine_dialog_fragment, container, false);
        View viewHeader = inflater.inflate(R.layout.refine_list_header, null, false);
        enableToolbar(true, view, getString(R.string.refine), ContextCompat.getColor(getContext(), R.color.cs_white));
        getActivity().getWindow().setFlags(2999, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        clearBtn = (TextView) viewHeader.findViewById(R.id.clear_btn);
        // Clear starts disabled; it is enabled again below when a previous selection exists or
        // once a summary is shown.
        clearBtnClickeble(false);

        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list_filter);
        // Keep only one group expanded at a time
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Remembers the last expanded group so expanding a different one collapses it;
            // re-expanding the same group skips the collapse.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    expandableListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });


        // Must run before the adapter is created, since the adapter reads filterByMap and indexes
        // directly.
        loadFacetsData(false);
        FilterExpandableListAdapter filterExpandableListAdapter = new FilterExpandableListAdapter(getActivity());
        expandableListView.setAdapter(filterExpandableListAdapter);

        // Clear reloads from the stored facets, which already unchecks every item; it then clears
        // again and redraws so all summaries fall back to the "all" text.
        clearBtn.setOnClickListener(v -> {
            clearBtnClickeble(false);
            loadFacetsData(true);
            clearFacetSelection();
            filterExpandableListAdapter.notifyDataSetChanged();
        });
        clearBtnClickeble(false);

        expandableListView.addHeaderView(viewHeader);
        // A previous selection exists, so there is something to clear.
        if (facetsSelected != null) {
            clearBtnClickeble(true);
        }
        return view;
    }

    /**
     * Enables or disables Clear, using the text color to show which state it is in.
     */
    public void clearBtnClickeble(boolean clickable) {
        clearBtn.setClickable(clickable);
        if (!clickable) {
            clearBtn.setTextColor(getResources().getColor(R.color.three_d_black));
        } else {
            clearBtn.setTextColor(getResources().getColor(R.color.cs_turquoise_blue));
        }
    }

    /**
     * Rebuilds the live lists and the group map. Passing true resets facets to the stored copy and
     * ends with nothing checked.
     */
    public void loadFacetsData(boolean cleared) {
        if (cleared) {
            facets = facetsStored;
        }
        filterByMap = new HashMap<>();
        // A kind that no facet carries keeps whatever list it held before, because the fields are
        // only overwritten when a non-null list is found.
        if (facets != null) {
            Stream.of(facets).forEach(x -> {
                if (x.getCategories() != null) {
                    categories = x.getCategories();
                }
                if (x.getBrands() != null) {
                    brands = x.getBrands();
                }
                if (x.getRetailers() != null) {
                    retailers = x.getRetailers();
                }
            });
        }
        // Flags the final element so bindView shows the divider under it; with three brands, index
        // 2 gets the flag.
        if (brands != null && brands.size() != 0) {
            brands.get(brands.size() - 1).setLastItem(true);
        }
        if (categories != null && categories.size() != 0) {
            categories.get(categories.size() - 1).setLastItem(true);
        }
        if (retailers != null && retailers.size() != 0) {
            retailers.get(retailers.size() - 1).setLastItem(true);
        }
        // Order matters: the previous selection is re-applied first and, on a reset, removed again
        // right after. The map is built last so it holds the final lists.
        selectFacetStoredData();
        if (cleared)
            clearFacetSelection();
        addToMap();
    }

    /**
     * Builds the group map from the non-empty live lists and derives indexes from its keys, so the
     * group positions follow the HashMap order.
     */
    public void addToMap() {
        if (categories != null && categories.size() > 0) {
            filterByMap.put(getResources().getString(R.string.label_categories), categories);
        }
        if (brands != null && brands.size() > 0) {
            filterByMap.put(getResources().getString(R.string.label_brands), brands);
        }
        if (retailers != null && retailers.size() > 0) {
            filterByMap.put(getResources().getString(R.string.label_retailers), retailers);
        }

        indexes = new ArrayList<>(filterByMap.keySet());
    }

    /**
     * Re-applies the previous selection. Each checked stored item is matched by value against the
     * live list of its kind; on a match, the live item is checked and the stored label is appended
     * to that kind's summary. It assumes the live list of a kind is loaded whenever the selection
     * carries that kind.
     */
    public void selectFacetStoredData() {
        if (facetsSelected != null) {
            Stream.of(facetsSelected).forEach(x -> {
                if (x.getCategories() != null) {
                    categoriesStored = x.getCategories();
                    Stream.of(categoriesStored).forEach(y -> {
                        if (y.isChecked()) {
                            for (int i = 0; i < categories.size(); i++) {
                                if (categories.get(i).getValue().equals(y.getValue())) {
                                    categories.get(i).setChecked(true);
                                    // The first label is added bare and later ones after ", ". For
                                    // example, checked brands A then B give "A, B". Summaries are
                                    // not reset here, so labels are appended to any existing text.
                                    if (categoriesSubStr.equals("")) {
                                        categoriesSubStr = categoriesSubStr + y.getLabel();
                                    } else {
                                        categoriesSubStr = categoriesSubStr + ", " + y.getLabel();
                                    }
                                }
                            }
                        }
                    });
                }
                if (x.getBrands() != null) {
                    brandsStored = x.getBrands();
                    Stream.of(brandsStored).forEach(y -> {
                        if (y.isChecked()) {
                            for (int i = 0; i < brands.size(); i++) {
                                if (brands.get(i).getValue().equals(y.getValue())) {
                                    brands.get(i).setChecked(true);
                                    if (brandsSubStr.equals("")) {
                                        brandsSubStr = brandsSubStr + y.getLabel();
                                    } else {
                                        brandsSubStr = brandsSubStr + ", " + y.getLabel();
                                    }
                                }
                            }
                        }
                    });
                }

                if (x.getRetailers() != null) {
                    retailersStored = x.getRetailers();
                    Stream.of(retailersStored).forEach(y -> {
                        if (y.isChecked()) {
                            for (int i = 0; i < retailers.size(); i++) {
                                if (retailers.get(i).getValue().equals(y.getValue())) {
                                    retailers.get(i).setChecked(true);
                                    if (retailersSubStr.equals("")) {
                                        retailersSubStr = retailersSubStr + y.getLabel();
                                    } else {
                                        retailersSubStr = retailersSubStr + ", " + y.getLabel();
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Unchecks every item of all three kinds and resets the stored lists and summaries, so each
     * collapsed header shows the "all" text again.
     */
    public void clearFacetSelection() {
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                categories.get(i).setChecked(false);
            }
        }
        if (brands != null) {
            for (int i = 0; i < brands.size(); i++) {
                brands.get(i).setChecked(false);
            }
        }
        if (retailers != null) {
            for (int i = 0; i < retailers.size(); i++) {
                retailers.get(i).setChecked(false);
            }
        }
        categoriesStored = null;
        brandsStored = null;
        retailersStored = null;
        categoriesSubStr = "";
        brandsSubStr = "";
        retailersSubStr = "";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
    }

    /**
     * Any menu item runs the search. Returning false leaves the event open to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.search();
        return false;
    }

    /**
     * Collects the values of the checked items of each kind. With none checked, the filter sent is
     * null, which lets the receiver tell "no filter" apart from an empty one. The result goes on
     * the event bus as a SearchFacets success event under the key "search", and then the fragment
     * pops itself off the back stack.
     */
    public void search() {
        Set<String> categoriesSet = getCategoriesSet(this.categories, "value");
        Set<String> brandsSet = getBrandsSet(this.brands);
        Set<String> retailersesSet = getRetailersesSet(this.retailers);
        Filter filter;
        if (categoriesSet.size() == 0 && brandsSet.size() == 0 && retailersesSet.size() == 0) {
            filter = null;
        } else {
            // The Filter constructor takes brands first, then categories, then retailers.
            filter = new Filter(brandsSet, categoriesSet, retailersesSet);
        }
        final Bundle data = new Bundle();
        data.putParcelable("com.elvetro.EXTRA_FILTER", filter);
        Elvetro.getApp().getEventBus().event(new Event<>("search", Type.SearchFacets, Status.Success, data));

        getFragmentManager().popBackStack();
    }

    /**
     * Returns the values of the checked items when key is "value"; any other key returns their
     * labels. A null list gives an empty set.
     */
    public Set<String> getCategoriesSet(List<Facet.FacetObject> categoriesObj, String key) {
        Set<String> categoriesSet = new HashSet<>();
        if (categoriesObj != null) {
            Stream.of(categoriesObj).forEach(x -> {
                if (x.isChecked()) {
                    if (key.equals("value")) {
                        categoriesSet.add(x.getValue());
                    } else {
                        categoriesSet.add(x.getLabel());
                    }
                }
            });
        }
        return categoriesSet;
    }

    /**
     * Returns the values of the checked brands; a null list gives an empty set.
     */
    public Set<String> getBrandsSet(List<Facet.FacetObject> brandsObj) {
        Set<String> brandsSet = new HashSet<>();
        if (brandsObj != null) {
            Stream.of(brandsObj).forEach(x -> {
                if (x.isChecked()) {
                    brandsSet.add(x.getValue());
                }
            });
        }
        return brandsSet;

    }

    /**
     * Returns the values of the checked retailers; a null list gives an empty set.
     */
    public Set<String> getRetailersesSet(List<Facet.FacetObject> retailersObj) {
        Set<String> retailersSet = new HashSet<>();
        if (retailersObj != null) {
            Stream.of(retailersObj).forEach(x -> {
                if (x.isChecked()) {
                    retailersSet.add(x.getValue());
                }
            });
        }
        return retailersSet;
    }

    /**
     * Rebuilds the summary only for each list that is passed; a null argument leaves that kind's
     * summary unchanged. For example, after brands A and C are checked, the brand summary becomes
     * "A, C".
     */
    public void showSelectedList(@Nullable List<Facet.FacetObject> categoriesSel, @Nullable List<Facet.FacetObject> brandsSel, @Nullable List<Facet.FacetObject> retailersSel) {
        if (categoriesSel != null) {
            categoriesSubStr = "";
            Stream.of(categoriesSel).forEach(y -> {
                if (y.isChecked()) {
                    if (categoriesSubStr.equals("")) {
                        categoriesSubStr = categoriesSubStr + y.getLabel();
                    } else {
                        categoriesSubStr = categoriesSubStr + ", " + y.getLabel();
                    }

                }
            });

        }
        if (brandsSel != null) {
            brandsSubStr = "";
            Stream.of(brandsSel).forEach(y -> {
                if (y.isChecked()) {
                    if (brandsSubStr.equals("")) {
                        brandsSubStr = brandsSubStr + y.getLabel();
                    } else {
                        brandsSubStr = brandsSubStr + ", " + y.getLabel();
                    }

                }
            });

        }
        if (retailersSel != null) {
            retailersSubStr = "";
            Stream.of(retailersSel).forEach(y -> {
                if (y.isChecked()) {
                    if (retailersSubStr.equals("")) {
                        retailersSubStr = retailersSubStr + y.getLabel();
                    } else {
                        retailersSubStr = retailersSubStr + ", " + y.getLabel();
                    }
                }

            });
        }
        // Enables Clear when any summary is non-empty and differs from the "all" text. This method
        // only ever enables the button, never disables it.
        if ((!brandsSubStr.equals("") && !brandsSubStr.equals(getResources().getString(R.string.all))) || (!categoriesSubStr.equals("") && !categoriesSubStr.equals(getResources().getString(R.string.all))) || (!retailersSubStr.equals("") && !retailersSubStr.equals(getResources().getString(R.string.all)))) {
            clearBtnClickeble(true);
        }
    }

    /**
     * Reads the outer fragment's fields directly, so after changing them the fragment must call
     * notifyDataSetChanged for the list to show the new state.
     */
    class FilterExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private Holder holder;

        private FilterExpandableListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return filterByMap.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group position is turned into a label through indexes and then into the list
            // through filterByMap.
            return filterByMap.get(indexes.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return filterByMap.get(indexes.get(groupPosition));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return filterByMap.get(indexes.get(groupPosition)).get(childPosition);
        }

        /**
         * Ids are plain positions and hasStableIds returns false, so the list does not rely on ids
         * across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses convertView when one is given. An expanded group shows the divider, the accent
         * color and the down arrow. A collapsed group shows the up arrow and, for the three known
         * labels, the selection summary or the "all" text.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.text_view_filter_headers, null);
            }
            TextView metroAreaHeader, subText;
            View viewDivider;
            ImageView imgDownArrow, imgUpArrow;
            metroAreaHeader = (TextView) convertView.findViewById(R.id.text);
            subText = (TextView) convertView.findViewById(R.id.sub_text);
            viewDivider = convertView.findViewById(R.id.view_divider);
            imgUpArrow = (ImageView) convertView.findViewById(R.id.arrow_up);
            imgDownArrow = (ImageView) convertView.findViewById(R.id.arrow_down);
            metroAreaHeader.setText((String) indexes.get(groupPosition));
            subText.setVisibility(View.GONE);
            if (isExpanded) {
                viewDivider.setVisibility(View.VISIBLE);
                metroAreaHeader.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
                imgDownArrow.setVisibility(View.VISIBLE);
                imgUpArrow.setVisibility(View.GONE);
            } else {
                viewDivider.setVisibility(View.INVISIBLE);
                metroAreaHeader.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_label_color));
                imgDownArrow.setVisibility(View.GONE);
                imgUpArrow.setVisibility(View.VISIBLE);

                if (indexes.get(groupPosition).equals(getResources().getString(R.string.label_categories))) {
                    subText.setVisibility(View.VISIBLE);
                    if (!categoriesSubStr.equals("")) {
                        subText.setText(categoriesSubStr);
                        // Showing a non-empty summary also enables Clear.
                        clearBtnClickeble(true);
                    } else {
                        subText.setText(getResources().getString(R.string.all));
                    }

                } else if (indexes.get(groupPosition).equals(getResources().getString(R.string.label_brands))) {
                    subText.setVisibility(View.VISIBLE);
                    if (!brandsSubStr.equals("")) {
                        subText.setText(brandsSubStr);
                        clearBtnClickeble(true);
                    } else {
                        subText.setText(getResources().getString(R.string.all));
                    }

                } else if (indexes.get(groupPosition).equals(getResources().getString(R.string.label_retailers))) {
                    subText.setVisibility(View.VISIBLE);
                    if (!retailersSubStr.equals("")) {
                        subText.setText(retailersSubStr);
                        clearBtnClickeble(true);
                    } else {
                        subText.setText(getResources().getString(R.string.all));
                    }
                } else {
                    subText.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Inflates a fresh row on each call and ignores convertView. The shared holder field is
         * replaced each time, so bindView must run right after it and before any other row is
         * built.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.view_item_refine_list, null);
            holder = new Holder(view);
            bindView(groupPosition, childPosition);
            return view;
        }

        /**
         * Matches the group label to pick the kind. Categories show a radio button and brands and
         * retailers show a check box, each labeled "label (count)", such as "Shoes (12)". The
         * divider is shown only under the item flagged as last.
         */
        private void bindView(final int groupPosition, final int childPosition) {
            if (indexes.get(groupPosition).equals(getResources().getString(R.string.label_categories))) {
                holder.checkBoxBtn.setVisibility(View.GONE);
                holder.radioBtn.setVisibility(View.VISIBLE);
                holder.radioBtn.setText(String.format("%1$s (%2$s)",
                        categories.get(childPosition).getLabel(),
                        categories.get(childPosition).count));
                if (categories.get(childPosition).isChecked()) {
                    categories.get(childPosition).setChecked(true);
                    holder.radioBtn.setChecked(true);
                } else {
                    holder.checkBoxBtn.setChecked(false);
                    categories.get(childPosition).setChecked(false);
                }
                if (categories.get(childPosition).isLastItem()) {
                    holder.viewDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.viewDivider.setVisibility(View.GONE);
                }
                // Attached after the initial setChecked so that binding the row does not fire it.
                // Choosing one category unchecks all the others, which keeps categories
                // single-choice; the summary is then rebuilt and the list redrawn.
                holder.radioBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    for (int i = 0; i < categories.size(); i++) {
                        if (i != childPosition) {
                            categories.get(i).setChecked(false);
                        }
                    }
                    categories.get(childPosition).setChecked(true);
                    showSelectedList(categories, null, null);
                    notifyDataSetChanged();
                });


            } else if (indexes.get(groupPosition).equals(getResources().getString(R.string.label_brands))) {
                holder.radioBtn.setVisibility(View.GONE);
                holder.checkBoxBtn.setVisibility(View.VISIBLE);

                holder.checkBoxBtn.setText(String.format("%1$s (%2$s)",
                        brands.get(childPosition).getLabel(),
                        brands.get(childPosition).count));
                if (brands.get(childPosition).isChecked()) {
                    brands.get(childPosition).setChecked(true);
                    holder.checkBoxBtn.setChecked(true);
                } else {
                    holder.checkBoxBtn.setChecked(false);
                    brands.get(childPosition).setChecked(false);
                }
                if (brands.get(childPosition).isLastItem()) {
                    holder.viewDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.viewDivider.setVisibility(View.GONE);
                }
                // A click copies the box's new checked state to the brand item, refreshes only the
                // brand summary and redraws the list.
                holder.checkBoxBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        brands.get(childPosition).setChecked(((CheckBox) v).isChecked());
                        showSelectedList(null, brands, null);
                        notifyDataSetChanged();
                    }
                });
            } else if (indexes.get(groupPosition).equals(getResources().getString(R.string.label_retailers))) {
                holder.radioBtn.setVisibility(View.GONE);
                holder.checkBoxBtn.setVisibility(View.VISIBLE);

                holder.checkBoxBtn.setText(String.format("%1$s (%2$s)",
                        retailers.get(childPosition).getLabel(),
                        retailers.get(childPosition).count));
                if (retailers.get(childPosition).isChecked()) {
                    retailers.get(childPosition).setChecked(true);
                    holder.checkBoxBtn.setChecked(true);
                } else {
                    holder.checkBoxBtn.setChecked(false);
                    retailers.get(childPosition).setChecked(false);
                }
                if (retailers.get(childPosition).isLastItem()) {
                    holder.viewDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.viewDivider.setVisibility(View.GONE);
                }
                // The retailer version of the brand handler: it writes the box state back to the
                // item and refreshes only the retailer summary.
                holder.checkBoxBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retailers.get(childPosition).setChecked(((CheckBox) v).isChecked());
                        showSelectedList(null, null, retailers);
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the row's widgets; the constructor tags the row view with the holder.
         */
        class Holder {
            RadioButton radioBtn;
            CheckBox checkBoxBtn;
            View viewDivider;

            Holder(View view) {
                view.setTag(this);
                radioBtn = (RadioButton) view.findViewById(R.id.radio_btn);
                checkBoxBtn = (CheckBox) view.findViewById(R.id.check_box_btn);
                viewDivider = view.findViewById(R.id.view_divider);
            }
        }
    }

    /**
     * Installs this screen's toolbar as the activity's action bar with up navigation enabled. When
     * isBackNeeded is true, tapping navigation acts as the system back. The home indicator is set
     * to the clear icon, and the toolbar gets the given background color and title.
     */
    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title, @ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
    }

    /**
     * Mirrors onCreate by showing the host's bottom bar again when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((StoreListActivity) getActivity()).showBottomBar();
    }
}

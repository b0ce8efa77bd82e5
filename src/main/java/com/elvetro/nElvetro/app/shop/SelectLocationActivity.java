/*
 * Lets the user choose the location the shop works with, by typing or speaking a place to geocode,
 * picking a search result, recent place, nearby metro area or saved address, or falling back to
 * the device location. The activity only hosts LocationFragment and handles the voice recognition
 * result, writing the first phrase into the static search field that the fragment owns. The
 * fragment listens on the "address" event channel to refresh saved addresses, loads nearby places
 * through a loader, and lets saved addresses be swiped away with a short undo window. Every choice
 * goes through selectLocation, which sets the app's location override, clears the temporary store
 * cache and finishes the activity.
 */
package com.elvetro.nElvetro.app.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.AddressPlace;
import com.elvetro.nElvetro.model.GeocodeResponse;
import com.elvetro.nElvetro.model.Place;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.functions.Action1;

public class SelectLocationActivity extends BaseActivity {
    /**
     * Static so the activity's voice result handler can reach the fragment's search field; the
     * fragment assigns it in onCreateView and clears it in onDestroyView.
     */
    private static EditText mLocationEdit;

    /**
     * Holds the first recognized phrase from the most recent voice result.
     */
    private String mVoiceInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_landing);
        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a second copy in content_frame.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, LocationFragment.class.getName());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(SelectLocationActivity.this, R.color.cs_black));
        }
    }

    // google voice - search
    private void startVoiceRecognitionActivity() {
        // Fire an intent to start the voice recognition activity.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.label_search_location));
        // The request code 1234 must match the check in onActivityResult, or the result is
        // ignored.
        startActivityForResult(intent, 1234);
    }

    // handling intent result for search key
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed recognition returns a result code other than RESULT_OK and leaves
        // the field untouched.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            //store the returned word list as an ArrayList
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            mVoiceInput = matches.get(0);//getting only one result
            mLocationEdit.setText(mVoiceInput);//setting the returned value to the edittext
            // Makes the field editable and forces the keyboard up so the user can correct the
            // phrase before submitting it, which runs onEditorAction.
            mLocationEdit.setFocusable(true);
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the picker screen: a ListView of search results and recent places whose header holds
     * the use-current-location button, the metro area list and the saved address list, plus a
     * search field with a voice icon.
     */
    public static class LocationFragment extends CsFragment implements View.OnClickListener,
            TextView.OnEditorActionListener {
        private ListView mListView;
        private PlaceAdapter mPlaceAdapter;
        private ExpandableListView mMetroAreaList;
        private TextView mLocationButton;
        private View mViewDivider, mMainView;
        /**
         * Trimmed text of the last submitted search; the heading row of the search section shows
         * it instead of the place name.
         */
        private String mSearchKey;
        /**
         * mSearchPlaces holds the last geocode results and mNearbyPlaces the loader's places; both
         * stay null until their first delivery.
         */
        private List<Place> mSearchPlaces, mNearbyPlaces;
        private RecyclerView mPlaceList;
        /**
         * Null until the first successful Fetch event; setAddressList treats null as the signal to
         * start a fetch instead of building an adapter.
         */
        private List<AddressPlace> mSavedPlaces;
        /**
         * Created in setAddressList; the Fetch handler reads its address list, and later saves and
         * removals trigger refetches through it.
         */
        private AddressPlace mAddress;
        /**
         * Kept so the previous helper can be detached before a new one is attached to the same
         * list.
         */
        private ItemTouchHelper mItemTouchHelper;

        /**
         * Receives only events on the "address" channel; event types other than SavePlace, Fetch
         * and Remove fall through the switch unhandled.
         */
        private Action1<Event> mPlaceObserver = event -> {
            switch (event.type) {
                case SavePlace:
                    if (event.status == Status.Success) {
                        Toast.makeText(getActivity(), getString(R.string.success_save_place), Toast.LENGTH_SHORT).show();
                        // Refetching after a successful save makes the new address appear in the
                        // saved list via the Fetch case.
                        mAddress.fetchSavedPlaces();
                    } else if (event.status == Status.Failure) {
                        Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Only named, persisted (id != 0), non-delivery addresses are kept. setAddressList
                // then sees a non-null list and builds the adapter. Each Success on SavePlace or
                // Remove refetches, which ends up here and replaces the adapter.
                case Fetch:
                    if (event.status == Status.Success) {
                        mSavedPlaces = new ArrayList<>();
                        for (AddressPlace addressPlace : mAddress.getAddressList()) {
                            if (addressPlace.getName() != null && !addressPlace.getName().isEmpty()
                                    && addressPlace.id != 0 && !addressPlace.isDelivery()) {
                                mSavedPlaces.add(addressPlace);
                            }
                        }
                        setAddressList();
                    }
                    break;
                case Remove:
                    if (event.status == Status.Success) {
                        Toast.makeText(getActivity(), getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
                        // Refetching after a delete rebuilds the saved list from the stored
                        // addresses.
                        mAddress.fetchSavedPlaces();
                    }
                    break;
            }
        };

        /**
         * Callbacks for loader id 0; each finished load replaces mNearbyPlaces and rebuilds the
         * metro area adapter, and a reset leaves the current adapter in place.
         */
        private LoaderManager.LoaderCallbacks<List<Place>> mCitiesCallbacks = new LoaderManager.LoaderCallbacks<List<Place>>() {
            @Override
            public Loader<List<Place>> onCreateLoader(int i, Bundle bundle) {
                return new Place.Loader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<List<Place>> loader, List<Place> places) {
                mNearbyPlaces = places;
                prepareListData();
            }

            @Override
            public void onLoaderReset(Loader<List<Place>> loader) {

            }
        };

        @Override
        protected String getScreenName() {
            return "Select Location";
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Errors from the event stream are only logged; mPlaceObserver receives events for the
            // subscription registered here.
            addSubscription(Elvetro.getApp().getEventBus()
                    .filter("address")
                    .subscribe(mPlaceObserver, throwable -> {
                        Log.e("LocationFragment", "RADLOG ERROR subscribing to cart/: " + throwable.toString());
                    }));
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The root is inflated without a parent; the toolbar is set up on it with a white
            // tint.
            mMainView = inflater.inflate(R.layout.list_select_location, null);
            enableToolbar(true, mMainView, getString(R.string.action_location), ContextCompat.getColor(getContext(), R.color.cs_white));
            // The header is inflated on its own and added to the ListView at the header step
            // below, so the location button, metro areas and saved addresses scroll together with
            // the search and recent rows.
            View headerView = inflater.inflate(R.layout.select_location_header, null);
            mViewDivider = headerView.findViewById(R.id.view_divider);
            mViewDivider.setVisibility(View.VISIBLE);
            mListView = (ListView) mMainView.findViewById(R.id.list);
            mLocationButton = (TextView) headerView.findViewById(R.id.text_location);
            mMetroAreaList = (ExpandableListView) headerView.findViewById(R.id.expandable_list_metro_areas);
            mPlaceList = (RecyclerView) headerView.findViewById(R.id.list_saved_places);
            // On a first view mSavedPlaces is null, so this only starts a fetch and the adapter is
            // attached when Fetch succeeds; if the fragment already holds saved places, the
            // adapter is built at once.
            setAddressList();
            mLocationEdit = (EditText) mMainView.findViewById(R.id.edit_location);
            Drawable iconLeft = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_room, R.color.cs_icon_tint_color,
                    PorterDuff.Mode.DST_IN);
            Drawable iconRight = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_mic_black, R.color.cs_icon_tint_color,
                    PorterDuff.Mode.DST_IN);
            Drawable iconLocation = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_near_me_black, R.color.cs_icon_tint_color_dark,
                    PorterDuff.Mode.DST_IN);
            mLocationButton.setCompoundDrawablesWithIntrinsicBounds(iconLocation, null, null, null);
            mLocationEdit.setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconRight, null);
            // A tap on the right-hand microphone drawable starts voice search; any other touch
            // falls through to normal handling.
            mLocationEdit.setOnTouchListener((v, event) -> {
                final int DRAWABLE_RIGHT = 2;
                // Turns focus back on, which onActivityCreated switched off, so the first touch
                // makes the field editable.
                mLocationEdit.setFocusableInTouchMode(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as a mic tap when its raw X lies within the drawable's width
                    // of the field's right edge; for example, with a right edge of 1000 and a 48
                    // px icon, any release at X 952 or more qualifies.
                    if (event.getRawX() >= (mLocationEdit.getRight() - mLocationEdit.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        ((SelectLocationActivity) getActivity()).startVoiceRecognitionActivity();
                        // Consuming the event keeps the touch from also placing the cursor.
                        return true;
                    }
                }
                return false;
            });
            mListView.addHeaderView(headerView);
            mPlaceAdapter = new PlaceAdapter(getActivity());
            mListView.setAdapter(mPlaceAdapter);
            // Runs before the default expand or collapse, so setExpandableListHeight sees the
            // state prior to the toggle; returning false lets the toggle still happen.
            mMetroAreaList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                setExpandableListHeight(parent, groupPosition);
                return false;
            });
            // Fills the list once the adapter exists, so recent places show before any search.
            resetAdapter();
            return mMainView;
        }

        /**
         * Search results are added before recent places; isHeading relies on same-type items being
         * adjacent to draw one heading per section.
         */
        private void resetAdapter() {
            mPlaceAdapter.clear();
            if (mSearchPlaces != null)
                mPlaceAdapter.addAll(mSearchPlaces);
            final User user = Elvetro.getApp().currentUser();
            mPlaceAdapter.addAll(user.getRecentPlaces());
        }

        private void setAddressList() {
            if (mSavedPlaces == null) {
                mAddress = new AddressPlace();
                mAddress.fetchSavedPlaces();
            } else {
                // The adapter reads mSavedPlaces directly, so each new list gets a fresh adapter
                // and a freshly attached swipe helper.
                final AddressListAdapter addressListAdapter = new AddressListAdapter();
                mPlaceList.setAdapter(addressListAdapter);
                setUpItemTouchHelper();
            }
        }

        private void prepareListData() {
            // Nothing is bound until the loader delivers a non-null list.
            if (mNearbyPlaces != null) {
                final ExpandableListAdapter listAdapter = new ExpandableListAdapter(getActivity(), mNearbyPlaces);
                mMetroAreaList.setAdapter(listAdapter);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Listeners are attached here, after onCreateView has assigned the views.
            mLocationEdit.setOnEditorActionListener(this);
            mLocationButton.setOnClickListener(this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            // The RecyclerView has no layout manager from the header layout, and it cannot lay out
            // rows without one.
            mPlaceList.setLayoutManager(mLayoutManager);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // initLoader reuses an existing loader with id 0 and redelivers its data, so a
            // recreated view gets its metro list without a new load.
            getLoaderManager().initLoader(0, null, mCitiesCallbacks);
            // Keeps the field from taking focus and opening the keyboard when the screen opens;
            // the touch listener turns focus back on.
            mLocationEdit.setFocusableInTouchMode(false);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A newer picker may already have set the field; only this view's field is cleared.
            if (mMainView != null && mLocationEdit == mMainView.findViewById(R.id.edit_location)) {
                mLocationEdit = null;
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A hardware Enter calls this on key down and again on key up; the search runs once.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // Hides the keyboard before the network request so the result list is visible.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLocationEdit.getWindowToken(), 0);
            mSearchKey = v.getText().toString().trim();
            // The geocode request runs asynchronously; the fragment may be detached or its
            // activity finished by the time either callback runs.
            ElvetroApi.getGoogleClient().geocode(mSearchKey, new Callback<GeocodeResponse>() {
                @Override
                public void success(GeocodeResponse geocodeResponse, Response response) {
                    Log.d("LocationFragment", "geocode status: " + geocodeResponse.status);
                    final List<Place> places = new ArrayList<>();
                    // Only "ZERO_RESULTS" shows the no-results toast; any other status goes
                    // through the loop, which adds nothing when the results list is empty.
                    if (!geocodeResponse.status.equals("ZERO_RESULTS")) {
                        // The first, best result goes to selectLocation, which finishes the
                        // activity. mSearchPlaces is still updated afterwards.
                        for (GeocodeResponse.Result result : geocodeResponse.results) {
                            Log.d("LocationFragment", result.formatted_address);
                            places.add(result.toPlace());
                            if (result.toPlace() != null) {
                                selectLocation(result.toPlace());
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.text_no_results), Toast.LENGTH_SHORT).show();
                    }
                    // The search list is replaced even on zero results, so an empty list clears
                    // earlier results from the adapter.
                    mSearchPlaces = places;
                    resetAdapter();
                    // The field may already be cleared by onDestroyView once selectLocation has
                    // finished the activity.
                    if (mLocationEdit != null)
                        mLocationEdit.setText(null);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("LocationFragment", "geocode failed: " + error.toString());
                    // A detached fragment has no activity, so the toast is skipped then.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
            });
            // Returning true tells the field the action was handled.
            return true;
        }

        @Override
        public void onClick(View v) {
            // the override differs from the device location
            if (Elvetro.getApp().getLocation() != null
                    && !Elvetro.getApp().getLocationOverride().equals(Elvetro.getApp().getLocation())) {
                // clear override so user gets default again
                Elvetro.getApp().setLocationOverride(null);
                // reset cache with new location
                TemporaryModelCache.INSTANCE.clearTemporaryStoreCache();
            }
            // Both paths finish the activity; the override is left alone when the device location
            // is unknown or already equal to it.
            hideKeyboard();
            getActivity().finish();
        }

        // Swipe to remove the address from the list
        private void setUpItemTouchHelper() {
            // Swipe flags allow only leftward swipes and drag flags are zero, so rows can be
            // swiped away but not reordered.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                Drawable background;
                Drawable delete;
                int deleteMargin;
                boolean initiated;

                // Resources need a context, so they are built on the first draw and the initiated
                // flag stops them being rebuilt on later frames.
                private void init() {
                    background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.cs_primary));
                    delete = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete);
                    delete.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    deleteMargin = (int) Elvetro.getApp().getResources().getDimension(R.dimen.margin_medium);
                    initiated = true;
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    // Reordering is not supported, so no move is ever accepted.
                    return false;
                }

                // items already pending removal can't be swiped again
                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Returning 0 for a pending item disables swiping it, so it cannot be queued
                    // for removal twice.
                    int position = viewHolder.getAdapterPosition();
                    AddressListAdapter addressListAdapter = (AddressListAdapter) recyclerView.getAdapter();
                    if (addressListAdapter.isPendingRemoval(position)) {
                        return 0;
                    }
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    int swipedPosition = viewHolder.getAdapterPosition();
                    AddressListAdapter addressListAdapter = (AddressListAdapter) mPlaceList.getAdapter();
                    // Only marks the address; the actual removal runs after the delay set in
                    // pendingRemoval unless the user taps undo.
                    addressListAdapter.pendingRemoval(swipedPosition);
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                        int actionState, boolean isCurrentlyActive) {
                    View itemView = viewHolder.itemView;
                    // A holder with no adapter position is already being removed, so nothing is
                    // painted behind it.
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;//not interested in those
                    }
                    if (!initiated) {
                        init();
                    }
                    // dX is negative for a leftward swipe, so the coloured strip runs from the
                    // item's right edge back across the revealed area; with right 1080 and dX -300
                    // it spans 780 to 1080.
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(),
                            itemView.getBottom());
                    background.draw(c);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = delete.getIntrinsicWidth();
                    int intrinsicHeight = delete.getIntrinsicHeight();

                    // The delete icon is placed deleteMargin in from the right edge and centered
                    // vertically; for a 120 px row and a 48 px icon its top sits 36 px below the
                    // row top.
                    int xMarkLeft = itemView.getRight() - deleteMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - deleteMargin;
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;

                    delete.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                    delete.draw(c);

                    // The base implementation translates the row by dX over the background drawn
                    // above.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };

            // setAddressList runs after every successful fetch, so without detaching, several
            // helpers would handle swipes on the same list.
            if (mItemTouchHelper != null)
                mItemTouchHelper.attachToRecyclerView(null);
            mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(mPlaceList);
        }

        private void selectLocation(Place place) {
            // An unchanged location skips the recent list, override and cache clear, but still
            // closes the screen.
            if (!(isSameLocation(place))) {
                Elvetro.getApp().currentUser().addRecentPlace(place);
                Elvetro.getApp().setLocationOverride(place.getLocation());
                // reset cache with new location override
                TemporaryModelCache.INSTANCE.clearTemporaryStoreCache();
            }
            hideKeyboard();
            Activity activity = getActivity();
            // Also called from the asynchronous geocode callback, when the fragment may have lost
            // its activity.
            if (activity != null)
                activity.finish();
        }

        private void savePlace(Place place) {
            // Signed-out users only see a message; saving needs an account.
            if (!Elvetro.getApp().currentUser().isSignedIn())
                Toast.makeText(getActivity(), R.string.error_save_place, Toast.LENGTH_SHORT).show();
            else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.view_save_location_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                final EditText locationName = (EditText) dialog.findViewById(R.id.edit_location_name);
                final Button buttonSave = (Button) dialog.findViewById(R.id.button_save);
                final Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);
                // The place name appears as a hint, and an empty entry falls back to that same
                // name on save.
                locationName.setHint(place.name);
                buttonSave.setOnClickListener(v -> {
                    String name = locationName.getText().toString();
                    // Hidden before dismissing because the dialog opens with the keyboard forced
                    // visible.
                    hideKeyboard(locationName.getWindowToken());
                    if (name.length() == 0) {
                        name = place.name;
                    }
                    AddressPlace address = new AddressPlace();
                    address = address.getAddressFromPlace(getActivity(), place);
                    address.setName(name);
                    // The outcome arrives later as a SavePlace event, which mPlaceObserver reports
                    // and follows with a refetch.
                    address.saveAddress();
                    dialog.dismiss();
                });
                buttonCancel.setOnClickListener(v -> {
                    hideKeyboard(locationName.getWindowToken());
                    dialog.cancel();
                });
                dialog.show();
            }
        }

        /**
         * Method for setting the height of the ExpandableListView dynamically.
         * Hack to fix the allocated area for the ListItems (not the fixed size!)
         */
        private void setExpandableListHeight(ExpandableListView listView, int group) {
            // The list sits inside a ListView header and cannot scroll itself, so its height is
            // set to the sum of its measured rows.
            ExpandableListAdapter listAdapter = (ExpandableListAdapter) listView.getExpandableListAdapter();
            int totalHeight = 0;
            // Rows are measured at the list's exact width with unbounded height, so each reports
            // its natural height.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
            View groupItem = listAdapter.getGroupView(0, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();
            // Since this runs before the toggle and the adapter has only group 0, children are
            // counted only when that group is about to expand; expanding adds every child's height
            // to the header's, collapsing leaves the header height alone.
            if (((listView.isGroupExpanded(0)) && (0 != group))
                    || ((!listView.isGroupExpanded(0)) && (0 == group))) {
                for (int i = 0; i < listAdapter.getChildrenCount(0); i++) {
                    View listItem = listAdapter.getChildView(0, i, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int height = totalHeight;
            // A total below 10 px, such as one measured before layout, is replaced by a fixed 200
            // px.
            if (height < 10) {
                height = 200;
            }
            params.height = height;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }

        /**
         * Shows search results and recent places in one list, drawing a section heading wherever
         * the place type changes.
         */
        class PlaceAdapter extends ArrayAdapter<Place> {

            public PlaceAdapter(Context context) {
                // Resource id 0 is fine because getView inflates its own rows instead of using
                // ArrayAdapter's default view.
                super(context, 0);
            }

            @Override
            public View getView(int position, View view, final ViewGroup parent) {
                Holder holder;
                // A recycled view already carries its Holder as a tag, set in the Holder
                // constructor.
                if (view == null) {
                    view = View.inflate(getContext(), R.layout.view_place_item, null);
                    holder = new Holder(view);
                } else {
                    holder = (Holder) view.getTag();
                }
                bindView(holder, position);
                return view;
            }

            private void bindView(Holder holder, int position) {
                final Place place = getItem(position); // get the current place
                // add icon to the all list items
                Drawable iconLocation = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_location, R.color.cs_icon_tint_color_dark,
                        PorterDuff.Mode.DST_IN);
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(iconLocation, null, null, null);
                holder.nameView.setText(place.name);
                // Types other than recent and search use the nearby heading; a search heading row
                // shows the search text instead of the place name.
                if (isHeading(position)) {
                    holder.headerView.setVisibility(View.VISIBLE);
                    int heading = R.string.header_nearby_place;
                    switch (place.type) {
                        case Place.TYPE_RECENT:
                            heading = R.string.header_recent_place;
                            break;
                        case Place.TYPE_SEARCH:
                            heading = R.string.header_place_search;
                            holder.nameView.setText(mSearchKey);
                            break;
                    }
                    holder.headerView.setText(heading);
                } else {
                    holder.headerView.setVisibility(View.GONE);
                }

                Drawable iconAdd = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_add,
                        R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);
                holder.buttonAdd.setImageDrawable(iconAdd);
                // Listeners are rebound on every bind so a recycled row acts on its current place.
                holder.buttonAdd.setOnClickListener(v -> savePlace(place));
                holder.nameView.setOnClickListener(v -> selectLocation(place));
            }

            private boolean isHeading(int position) {
                // Position 0 always starts a section; for types [search, recent, recent] the
                // headings fall on positions 0 and 1.
                return position == 0 || getItem(position).type != getItem(position - 1).type;
            }

            class Holder {
                TextView headerView;
                TextView nameView;
                ImageButton buttonAdd;

                Holder(View view) {
                    view.setTag(this);
                    headerView = (TextView) view.findViewById(R.id.heading_view);
                    nameView = (TextView) view.findViewById(R.id.text);
                    buttonAdd = (ImageButton) view.findViewById(R.id.button_add);
                }
            }
        }

        /**
         * Adapter for holding cities
         */
        class ExpandableListAdapter extends BaseExpandableListAdapter {
            private Context context;
            /**
             * Shared across calls and overwritten by each getChildView, so it only holds the
             * holder of the most recent row.
             */
            private Holder holder;
            private List<Place> metroAreasList;

            public ExpandableListAdapter(Context context, List<Place> mMetroAreas) {
                this.context = context;
                this.metroAreasList = mMetroAreas;
            }

            @Override
            public Place getChild(int groupPosition, int childPosititon) {
                // With a single group, the child index alone picks the place.
                return metroAreasList.get(childPosititon);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            private void bindView(Holder holder, final int groupPosition, final int childPosition) {
                final Place place = getChild(groupPosition, childPosition); // get current place
                holder.nameView.setText(place.name); // add city text name
                Drawable iconAdd = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_add, R.color.cs_icon_tint_color_dark,
                        PorterDuff.Mode.DST_IN);
                holder.buttonAdd.setImageDrawable(iconAdd);
                holder.buttonAdd.setOnClickListener(v -> savePlace(place));
                holder.nameView.setOnClickListener(v -> selectLocation(place));
            }

            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
                                     ViewGroup parent) {
                // convert child view
                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.view_item_child, null); // inflate layout
                    holder = new Holder(view);
                } else {
                    holder = (Holder) view.getTag(); // view cached
                }
                bindView(holder, groupPosition, childPosition);
                return view;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                // Every place is a child regardless of the group asked about.
                return metroAreasList.size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                // Only index 0 is requested, as getGroupCount returns 1.
                return metroAreasList.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return 1; // one group of item
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.text_view, null);
                }
                final TextView metroAreaHeader = (TextView) view.findViewById(R.id.text);
                metroAreaHeader.setText(R.string.label_metro_areas);
                Drawable iconLeft = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_metro_areas,
                        R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);
                Drawable iconRight = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_arrow_down, R.color.cs_icon_tint_color_dark,
                        PorterDuff.Mode.DST_IN);
                // Expanding hides the keyboard, shows the divider and switches to the up arrow and
                // turquoise colour; collapsing hides the divider without freeing its space and
                // restores the label colour.
                if (isExpanded) {
                    hideKeyboard();
                    mViewDivider.setVisibility(View.VISIBLE);
                    iconRight = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_arrow_up, R.color.cs_icon_tint_color_dark,
                            PorterDuff.Mode.DST_IN);

                     //change the color to turquoise blue
                    iconLeft = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_metro_areas, R.color.cs_turquoise_blue,
                            PorterDuff.Mode.SRC_ATOP);
                    metroAreaHeader.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
                    metroAreaHeader.setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconRight, null);
                } else {
                    mViewDivider.setVisibility(View.INVISIBLE);
                    metroAreaHeader.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_label_color));
                    metroAreaHeader.setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconRight, null);
                }
                return view;
            }

            @Override
            public boolean hasStableIds() {
                // Ids are positions, which change when the list is replaced, so they are not
                // stable.
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            class Holder {
                TextView nameView;
                ImageButton buttonAdd;

                Holder(View view) {
                    view.setTag(this);
                    nameView = (TextView) view.findViewById(R.id.text);
                    buttonAdd = (ImageButton) view.findViewById(R.id.button_add);
                }
            }

        }

        /**
         * Shows saved addresses from mSavedPlaces; a swiped address is hidden and offered back
         * through a snackbar, then removed locally and on the server after two seconds unless the
         * user adds it back.
         */
        class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.ViewHolder> {

            private List<AddressPlace> itemsPendingRemoval;
            /**
             * Handler() binds to the looper of the thread creating the adapter, so delayed
             * removals run on that thread.
             */
            private Handler handler = new Handler();
            /**
             * Maps each pending address to its scheduled removal so the undo action can cancel it.
             */
            private HashMap<AddressPlace, Runnable> pendingRunnables = new HashMap<>();

            private AddressListAdapter() {
                itemsPendingRemoval = new ArrayList<>();
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_address_list_item, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                AddressPlace place = mSavedPlaces.get(position);
                holder.place.setText(place.getName());
                Drawable iconBookMark = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_bookmark,
                        R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);

                holder.place.setCompoundDrawablesWithIntrinsicBounds(iconBookMark, null, null, null);
                // Tapping a saved address selects a Place built from its name and coordinates.
                holder.place.setOnClickListener(v -> selectLocation(new Place(place.getName(), place.getLattitude(), place.getLongitude(), 2)));

                // A pending address is hidden rather than removed, and each bind while pending
                // shows the undo snackbar.
                if (itemsPendingRemoval.contains(place)) {
                    holder.itemView.setVisibility(View.GONE);
                    Snackbar snackbar = Snackbar.make(
                            mMainView,
                            String.format("%s\n%s", getString(R.string.label_removed_location), place.getName()),
                            Snackbar.LENGTH_SHORT)
                            .setAction("ADD BACK", view -> {
                                // Undo cancels the scheduled removal, takes the address off the
                                // pending list and rebinds it so it becomes visible again.
                                Runnable pendingRemovalRunnable = pendingRunnables.get(place);
                                pendingRunnables.remove(place);
                                if (pendingRemovalRunnable != null)
                                    handler.removeCallbacks(pendingRemovalRunnable);
                                itemsPendingRemoval.remove(place);
                                // The index is looked up now because earlier removals may have
                                // shifted the address since this bind.
                                notifyItemChanged(mSavedPlaces.indexOf(place));
                            });
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.cs_primary));

                    snackbar.show();
                }
            }

            @Override
            public int getItemCount() {
                return mSavedPlaces.size();
            }


            public void pendingRemoval(int position) {
                final AddressPlace addressPlace = mSavedPlaces.get(position);
                // Repeated swipes on an address that is already pending are ignored.
                if (!itemsPendingRemoval.contains(addressPlace)) {
                    itemsPendingRemoval.add(addressPlace);
                    // refresh the item to hide it and show the undo snackbar
                    notifyItemChanged(position);
                    // create, store and post a runnable to remove the item
                    Runnable pendingRemovalRunnable = () -> remove(mSavedPlaces.indexOf(addressPlace));
                    // The two-second delay is the undo window offered by the snackbar.
                    handler.postDelayed(pendingRemovalRunnable, 2000);
                    pendingRunnables.put(addressPlace, pendingRemovalRunnable);
                }
            }

            public void remove(int position) {
                AddressPlace addressPlace = mSavedPlaces.get(position);
                // Clears the pending mark so a later bind would not hide the row.
                if (itemsPendingRemoval.contains(addressPlace)) {
                    itemsPendingRemoval.remove(addressPlace);
                }

                if (mSavedPlaces.contains(addressPlace)) {
                    mSavedPlaces.remove(position);
                    int addressId = addressPlace.getAddressId();
                    // The server removal reports back as a Remove event, which triggers a refetch
                    // and a new adapter.
                    addressPlace.removeSavedAddress(addressId);
                    notifyItemRemoved(position);
                }
            }

            public boolean isPendingRemoval(int position) {
                AddressPlace address = mSavedPlaces.get(position);
                // Used by getSwipeDirs to block swiping a pending address.
                return itemsPendingRemoval.contains(address);
            }

            class ViewHolder extends RecyclerView.ViewHolder {
                TextView place;

                ViewHolder(View view) {
                    super(view);
                    place = (TextView) view.findViewById(R.id.text);
                    view.setTag(this);
                }
            }
        }

        public boolean isSameLocation(Place place) {
            // Returns false whenever the device location is unknown, so such a selection is always
            // applied; coordinates must match exactly as doubles to count as the same.
            return Elvetro.getApp().getLocation() != null
                    && Elvetro.getApp().getLocationOverride().getLatitude() == place.getLocation().getLatitude()
                    && Elvetro.getApp().getLocationOverride().getLongitude() == place.getLocation().getLongitude();
        }
    }
}

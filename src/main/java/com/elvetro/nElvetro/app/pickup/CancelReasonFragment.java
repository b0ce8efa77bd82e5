/*
 * Lets the user pick one cancellation reason for a pickup and send it to the server. The reason
 * strings come from a resource array and feed the inner list adapter. Tapping a row stores that
 * string in mSelectedReason, which the adapter reads to mark the chosen row and which is kept
 * across recreation through the saved-instance bundle. Submitting sends the chosen reason with the
 * pickup id. On success it posts a cancel event and replaces this screen with the pickup detail
 * screen.
 */
package com.elvetro.nElvetro.app.pickup;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Reasons;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This the Cancel reason Fragment for the PickUp. Here the user can select the reason of pickup Cancellation.
 */

public class CancelReasonFragment extends CsFragment implements View.OnClickListener {
    /**
     * Created in onActivityCreated, after onCreateView has filled mReasonList, and handed that
     * same list reference rather than a copy.
     */
    private CancelReasonAdapter adapter;
    private ArrayList<String> mReasonList;
    /**
     * Holds one selected reason, compared by string equality; it is the value cancelPickup sends
     * and the one the adapter marks.
     */
    private String mSelectedReason;
    /**
     * Read from the "pickupId" argument; it is used as the request path id, as the display id in
     * the request body, and as the id forwarded to the detail screen.
     */
    private String mPickupId;
    private String mStoreId;
    private ListView mListviewReason;
    private Button mSubmitReason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((StoreListActivity) getActivity()).hideBottomBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_cancelreason, null);
        enableToolbar(true, view, getString(R.string.label_reason_cancellation), ContextCompat.getColor(getActivity(), R.color.cs_white));
        mSubmitReason = (Button) view.findViewById(R.id.button_submit);
        mListviewReason = (ListView) view.findViewById(R.id.listview_Reasons);
        // Copies the resource array into a mutable list; the array needs at least one entry,
        // because a fresh start selects index 0.
        mReasonList = new ArrayList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.cancel_reasons)));
        if (savedInstanceState == null) {
            mSelectedReason = mReasonList.get(0);
        } else {
            // After recreation, the selection comes back from the key written in
            // onSaveInstanceState instead of defaulting to the first entry.
            mSelectedReason = savedInstanceState.getString("SelectedReason");
        }
        // getArguments() must be non-null here; a missing key leaves the id null.
        mPickupId = getArguments().getString("pickupId");
        mStoreId = getArguments().getString("storeId");
        
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSubmitReason.setOnClickListener(this);
        adapter = new CancelReasonAdapter(getActivity(), mReasonList);
        mListviewReason.setAdapter(adapter);
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.label_cancellation);
    }

    /**
     * Handles the onClick event of the submit button
     *
     * @param view - View clicked
     */
    @Override
    public void onClick(View view) {
        // Only the submit button registers this listener, so any other id falls through with no
        // effect.
        switch (view.getId()) {
            case R.id.button_submit:
                cancelPickup();
                break;
        }
    }

    /**
     * Method to make the network call after the user select the reason for pick up cancellation.
     * It will show the pick up detail page after the successful call.
     */
    public void cancelPickup() {
        Reasons reasons = new Reasons();
        // The request body carries a one-element reasons list that holds the current selection.
        ArrayList<String> reasonsList = new ArrayList<>();
        reasonsList.add(mSelectedReason);
        reasons.setStatus_reasons(reasonsList);
        reasons.setDisplay_id(mPickupId);
        // The activity is captured now so the callbacks can still set the title and show the toast
        // after the fragment detaches; with no activity, no request is sent.
        final Activity activity = getActivity();
        if (activity != null) {
            ElvetroApi.getClient().cancelReasonPickup(mPickupId, reasons, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // Clearing the cache, changing the title and posting the event all run even if
                    // the fragment has since been removed, so bus listeners learn of the cancel in
                    // either case.
                    TemporaryModelCache.INSTANCE.clearCache();
                    activity.setTitle("Cancelled");
                    Event<?> event = new Event<>("pickup/", Type.Cancel, Status.Success);
                    Elvetro.getApp().getEventBus().event(event);
                    // The user may have left this screen while the request ran; it then has no
                    // fragment manager, and the detail screen is not opened.
                    if (!isAdded()) {
                        return;
                    }
                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_PICKUP_ID", mPickupId);
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    args.putBoolean("com.elvetro.EXTRA_BLE", true);
                    String className = PickupDetailFragment.class.getName();
                    Fragment fragment = Fragment.instantiate(activity, className, args);
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry named "fragment_reason" and
                    // everything above it are popped before the detail screen replaces the content
                    // frame.
                    getFragmentManager().popBackStack("fragment_reason", 1);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commit();
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure only a toast appears; the screen and the selection stay as they
                    // were, so the user can submit again.
                    Toast.makeText(activity, "Error occurred", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection under the same key that onCreateView reads back.
        outState.putString("SelectedReason", mSelectedReason);
    }

    /**
     * The ArrayAdapter for the reason list view
     */
    class CancelReasonAdapter extends ArrayAdapter<String> {
        private ArrayList<String> mReasonList;

        /**
         * Constructs a new CancelReasonAdapter
         *
         * @param context          - The Context
         * @param reason - Array list of reason for pickup cancellation
         */
        public CancelReasonAdapter(Context context, ArrayList<String> reason) {
            // Resource id 0 and no items leave ArrayAdapter's own list empty; getCount and getView
            // read the list passed in here instead.
            super(context, 0);
            mReasonList = reason;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return mReasonList.size();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                // A new row view gets a Holder, which sets itself as the view's tag so recycled
                // rows can read it back.
                convertView = View.inflate(getContext(), R.layout.reason_list_item, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The tinted check drawable is built again on every bind.
            Drawable select = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_done_black, R.color.cs_turquoise_blue, PorterDuff.Mode.SRC_ATOP);
            holder.nameView.setText(mReasonList.get(position));
            // A row whose text matches the selection gets the check as its background, and any
            // other row is reset to none, because a recycled view may still carry the check from
            // another position. If two entries had the same string, both would be marked. Below
            // API 16 neither branch changes the background, so no mark is shown.
            if (mSelectedReason.equals(mReasonList.get(position))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.reasonView.setBackground(select);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.reasonView.setBackground(null);
                }
            }
            // The listener is attached again on each bind because a recycled view may now stand
            // for a different position; notifyDataSetChanged redraws every row so the mark moves
            // to the tapped one.
            convertView.setOnClickListener((View v) -> {
                mSelectedReason = mReasonList.get(position);
                notifyDataSetChanged();
            });


            return convertView;

        }



        /**
         * The list item layout
         */
        class Holder {
            TextView nameView;
            TextView reasonView;

            /**
             * Constructs the Holder of this list item
             *
             * @param view - The base view for this list item
             */
            Holder(View view) {
                nameView = (TextView) view.findViewById(R.id.text_name_view);
                reasonView = (TextView) view.findViewById(R.id.select_view);
                view.setTag(this);
            }

        }
    }
}

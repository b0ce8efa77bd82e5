/*
 * Builds the help and information screen: a list with a header link to the intro tutorial, help
 * rows from a string array, and a footer showing version, build and an environment code. onCreate
 * fills the help labels and the two contact labels. onCreateView wires them into HelpListAdapter
 * and makes this fragment the item click listener. onItemClick maps each row, offset past the
 * header, to a web page, the feedback screen or the system app settings. The row at adapter
 * position 1 is drawn as a one-group expandable contact list whose children start an email or dial
 * intent, and it resizes itself whenever the group is clicked.
 */
package com.elvetro.nElvetro.app.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.Collections;

public class HelpIntroFragment extends CsFragment implements AdapterView.OnItemClickListener {
    private HelpListAdapter mAdapter;
    private ListView mListView;
    /**
     * Row texts indexed by adapter position; the text at position 1 becomes the title of the
     * contact group instead of a plain row.
     */
    private ArrayList<String> mHelpLabels;
    /**
     * Contact entries, email first and phone second; the icon array and the click switch in
     * getChildView rely on this order.
     */
    private ArrayList<String> mContactLabels;
    private TextView mHowDoesItWorks;
    /**
     * Refreshed in onResume, because a view not yet attached to a window can report a null token
     * here.
     */
    private IBinder mWindowToken;

    @Override
    protected String getScreenName() {
        return "Help Splash";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mHelpLabels = new ArrayList<>();
        mContactLabels = new ArrayList<>();
        mContactLabels.add("help@shop.example");
        mContactLabels.add("1.555.010.0100");
        // The array order decides which action onItemClick runs for each row, so reordering the
        // resource changes what each row opens.
        Collections.addAll(mHelpLabels, getResources().getStringArray(R.array.help_labels));
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.list_view_with_toolbar, null);
        // Resource 0 is passed because getView inflates its own layouts instead of using
        // ArrayAdapter's default row.
        mAdapter = new HelpListAdapter(inflater.getContext(), 0);
        mListView = (ListView) contentView.findViewById(R.id.list);

        enableToolbar(true, contentView, getString(R.string.action_help_and_info), ContextCompat.getColor(getContext(), R.color.cs_white));

        View headerView = inflater.inflate(R.layout.help_intro_header, null);
        View footerView = inflater.inflate(R.layout.help_intro_footer, null);
        TextView textFooter = (TextView) footerView.findViewById(R.id.text);
        addListenerHowdoesItWorks(headerView);

        // Stays empty when the SDK environment matches none of the four cases, which leaves the
        // environment code blank in the footer.
        String env = "";
        switch (ElvetroApi.getSdkEnvironment()) {
            case SANDBOX:
                env = "t";
                break;
            case Q1:
                env = "q1";
                break;
            case STAGING:
                env = "s";
                break;
            case PRODUCTION:
                env = "p";
                break;
        }

        String version = "3.13.1";
        int build = 145;
        // Fills the version string resource with version, build and environment code in that
        // order.
        textFooter.setText(getString(R.string.text_version_code, version, build, env));

        // The header is added before setAdapter, so list positions run one ahead of adapter
        // positions; onItemClick subtracts getHeaderViewsCount to undo this.
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mListView.setAdapter(mAdapter);
        // Adding the labels after setAdapter still shows them, since ArrayAdapter.addAll notifies
        // the attached list.
        mAdapter.addAll(mHelpLabels);
        mListView.setOnItemClickListener(this);

        // The token read here may be null before the view is attached to a window; onResume reads
        // it again once the view is attached.
        mWindowToken = contentView.getWindowToken();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final View view = getView();
        // Posting defers the read until the view has been laid out in its window, so hideKeyboard
        // gets the token of the attached view.
        view.post(() -> {
            mWindowToken = view.getWindowToken();
            hideKeyboard(mWindowToken);
        });
        getActivity().setTitle(R.string.action_help_and_info);
    }

    private void addListenerHowdoesItWorks(View view) {
        mHowDoesItWorks = (TextView) view.findViewById(R.id.how_does_it_works);
        mHowDoesItWorks.setOnClickListener(v -> introScreen());
    }

    private void introScreen() {
        Intent intent = new Intent(getActivity(), AppIntroActivity.class);
        // Passes a true boolean under this extra key for AppIntroActivity to read.
        intent.putExtra("com.elvetro.EXTRA_FINISH_ON_DONE", true);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Fragment currentFragment = null;
        // Works in adapter positions: list position 3 with one header becomes case 2. Position 1,
        // the expandable contact row, and a header click (-1) both reach default with a null
        // fragment, so nothing happens for them here.
        switch (position - mListView.getHeaderViewsCount()) {
            case 0: // FAQ
                Intent implicit = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.shop.example/faq/"));
                startActivity(implicit);
                break;
            // There is no break: the new fragment falls through into default, which replaces the
            // content frame and adds the change to the back stack so back returns to this list.
            case 2: // Send Feedback
                currentFragment = Fragment.instantiate(getActivity(), FeedbackFragment.class.getName());
            default: {
                if (currentFragment != null) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, currentFragment)
                            .addToBackStack(null)
                            .commit();
                }
                break;
            }
            case 3:// Privacy Policy
                Intent implicit2 = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.shop.example/privacy/"));
                startActivity(implicit2);
                break;

            case 4: // Terms and conditions
                Intent implicit3 = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.shop.example/terms.html"));
                startActivity(implicit3);
                break;

            case 5: // View and edit app permissions
                // Opens the system details page for this app's own package, where the user can
                // review its permissions.
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri
                        .fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Array adapter over the help labels with two row layouts: plain text for every position
     * except 1, and an expandable contact list at position 1.
     */
    class HelpListAdapter extends ArrayAdapter {
        private Context context;
        /**
         * Shared by all getView calls and overwritten on each one; it only holds the holder of the
         * row being bound at that moment.
         */
        private Holder holder;

        public HelpListAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Giving position 1 its own view type keeps the list from handing a recycled text row
            // to position 1, or the expandable row to any other position.
            return position == 1 ? 1 : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                holder = new Holder();
                if (position == 1) {
                    view = View.inflate(getContext(), R.layout.list_item_with_expandable, null);
                    holder.expandableListView = (ExpandableListView) view.findViewById(R.id.expand_list);
                    holder.containerList = (LinearLayout) view.findViewById(R.id.container_expandable_list);
                } else {
                    view = View.inflate(getContext(), R.layout.list_item_text, null);
                    holder.textView = (TextView) view.findViewById(R.id.text);
                }
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Text comes from mHelpLabels rather than the adapter's items; both hold the same
            // strings because onCreateView adds mHelpLabels to the adapter.
            if (position != 1) {
                holder.textView.setText(mHelpLabels.get(position));
            } else {
                // A new adapter is set on every bind, and the row view goes in so the group view
                // can restyle the row's container border.
                holder.expandableListView.setAdapter(new ExpandableListAdapter(context, mHelpLabels.get(position), view));
                holder.expandableListView.setOnGroupClickListener((listView, v, groupPosition, id) -> {
                    setListViewHeight(listView, groupPosition);
                    // Returning false lets the ExpandableListView still toggle the group after the
                    // height has been set for the state it is about to enter.
                    return false;
                });
            }
            return view;
        }

        // Sizes the list to its group row, plus the child rows when the group is about to be expanded.
        private void setListViewHeight(ExpandableListView listView, int group) {
            ExpandableListAdapter listAdapter = (ExpandableListAdapter) listView
                    .getExpandableListAdapter();
            int totalHeight = 0;
            int i = 0;
            // Rows are measured at the list's current exact width with unbounded height, so
            // wrapped text reports its full height.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                    View.MeasureSpec.EXACTLY);
            // Only group 0 is measured, matching getGroupCount returning 1.
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();
            // Children count when the group stays expanded or is about to expand: expanded and not
            // the clicked group, or collapsed and the clicked one. With a 48 px group row and two
            // 40 px children, clicking the collapsed group gives 48 + 40 + 40 = 128.
            if (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null,
                            listView);
                    listItem.measure(desiredWidth,
                            View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // A total under 10, as when rows measure zero before layout, is replaced by 200.
            totalHeight = (totalHeight < 10) ? 200 : totalHeight;
            params.height = totalHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }

        /**
         * Single-group adapter: the group row shows the title, and the children are the contact
         * labels whatever the group position.
         */
        class ExpandableListAdapter extends BaseExpandableListAdapter {
            Context context;
            String title;
            View viewParent;

            ExpandableListAdapter(Context context, String title, View viewParent) {
                this.context = context;
                this.title = title;
                this.viewParent = viewParent;
            }

            @Override
            public String getChild(int groupPosition, int childPosititon) {
                return mContactLabels.get(childPosititon);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                     View view, ViewGroup parent) {
                if (view == null) {
                    LayoutInflater inflatere = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflatere.inflate(R.layout.list_item_text, null);
                }
                // Icons are picked by childPosition, so this array must keep one entry per contact
                // label in the same order.
                Drawable[] iconLeft = {
                        Util.getCustomDrawableColor(getActivity(), R.drawable.ic_email,
                                R.color.cs_icon_tint_color_dark, PorterDuff.Mode.SRC_ATOP),
                        Util.getCustomDrawableColor(getActivity(), R.drawable.ic_phone_black,
                                R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN)};

                TextView textContact = ((TextView) view.findViewById(R.id.text));
                textContact.setText(mContactLabels.get(childPosition));
                textContact.setText(mContactLabels.get(childPosition));
                textContact.setCompoundDrawablesWithIntrinsicBounds(iconLeft[childPosition], null, null, null);
                // Case 0 opens a mailto composer with a fixed subject; case 1 opens the dialer
                // with the number filled in, which needs no call permission.
                textContact.setOnClickListener(v -> {
                    Intent intentEmail;
                    Intent intentCall;
                    switch (childPosition) {
                        case 0:
                            intentEmail = new Intent(Intent.ACTION_SENDTO);
                            intentEmail.setData(Uri.fromParts(
                                    "mailto", mContactLabels.get(childPosition), null));
                            intentEmail.putExtra(Intent.EXTRA_SUBJECT, "Elvetro Feedback/Help");
                            startActivity(intentEmail);
                            break;
                        case 1:
                            intentCall = new Intent(
                                    Intent.ACTION_DIAL);
                            intentCall.setData(Uri.parse("tel:" +
                                    mContactLabels.get(childPosition)));
                            startActivity(intentCall);
                            break;
                        default:
                            break;
                    }
                });

                return view;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return mContactLabels.size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                // With a single group, position 0 returns the first contact label rather than the
                // title shown by getGroupView.
                return mContactLabels.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return 1;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public View getGroupView(final int groupPosition, final boolean isExpanded, View view, ViewGroup parent) {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_text, null);
                }

                TextView contact = ((TextView) view.findViewById(R.id.text));
                contact.setText(title);
                // Looks up the container in the outer row view given to the constructor, not in
                // this group view, so the border wraps the whole expandable row.
                LinearLayout border = (LinearLayout) viewParent.findViewById(R.id.container_expandable_list);
                Drawable iconRight = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_arrow_down, R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);

                // Expanded gets the border, an up arrow and the highlight color; collapsed clears
                // the background, keeps the down arrow and uses the label color.
                if (isExpanded) {
                    border.setBackgroundResource(R.drawable.border);
                    iconRight = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_arrow_up, R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);
                    contact.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
                    contact.setCompoundDrawablesWithIntrinsicBounds(null, null, iconRight, null);
                } else {
                    border.setBackgroundResource(0);
                    contact.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_label_color));
                    contact.setCompoundDrawablesWithIntrinsicBounds(null, null, iconRight, null);
                }
                return view;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        }

        /**
         * Views found once per inflated row; textView is set only for text rows, the other two
         * only for the row at position 1.
         */
        class Holder {
            TextView textView;
            ExpandableListView expandableListView;
            LinearLayout containerList;
        }
    }
}

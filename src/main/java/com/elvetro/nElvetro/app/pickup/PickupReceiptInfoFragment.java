/*
 * Shows which orders belong to a retailer's receipt. It reads the order id list and a retailer
 * value from the arguments in onCreate. It then fills an info line, a title and a plain text list
 * from them in onViewCreated. Both arguments must be present, because onViewCreated dereferences
 * them without a null check.
 */
package com.elvetro.nElvetro.app.pickup;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;

import java.util.ArrayList;

public class PickupReceiptInfoFragment extends CsFragment {
    private TextView mInfo;
    private TextView mTitle;
    private ListView mListView;
    private ArrayList<String> mOrderIds;
    /**
     * The retailer is kept as a plain Object and is used only through its string form, both in the
     * formatted info text and in the title.
     */
    private Object mRetailer;

    @Override
    protected String getScreenName() {
        return "Receipt Info";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrderIds = getArguments().getStringArrayList("com.elvetro.EXTRA_ITEMS");
        mRetailer = getArguments().get("com.elvetro.EXTRA_RETAILER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt_info, null);
        enableToolbar(true, view, getString(R.string.action_store_receipt_info), ContextCompat.getColor(getContext(), R.color.cs_white));
        mInfo = (TextView) view.findViewById(R.id.text_receipt_info);
        mTitle = (TextView) view.findViewById(R.id.text_list_title);
        mListView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInfo.setText(getString(R.string.text_receipt_info, mRetailer));
        // The title is the upper-cased retailer followed by a plural label. The id count is passed
        // twice: once to pick the plural form and once as the format argument. For example, three
        // ids select the label's form for 3 and put 3 into it.
        mTitle.setText(mRetailer.toString().toUpperCase() + getResources().getQuantityString(R.plurals.label_receipt_number, mOrderIds.size(), mOrderIds.size()));
        // Each order id string becomes one row of the list, laid out with list_item_text.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_item_text, mOrderIds));
    }

}

/*
 * Lets the user pick one value for a single variant label of the current VariantSet from a list,
 * then hands the choice back to that set. The arguments "label" and "size" are read in onCreate,
 * and the list is filled in onActivityCreated from the set's variant data. The inner adapter marks
 * the row whose value equals the size argument. Tapping a row records the selection, pops this
 * screen, may push another instance for a label whose value changed as a side effect, and posts a
 * "variant" event on the app event bus.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.model.Variant;
import com.elvetro.nElvetro.model.VariantSet;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariantFragment extends CsFragment implements AdapterView.OnItemClickListener
{
    private ListView mListView;
    private VariantAdapter mAdapter;
    private String mLabel;
    private String mSize;
    private VariantSet mVariantSet;

    @Override
    protected String getScreenName()
    {
        return "Variant Select";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLabel = getArguments().getString("label");
        mSize = getArguments().getString("size");
        // The set is captured once here. A null set leaves the list empty instead of failing in
        // onActivityCreated.
        mVariantSet = VariantSet.getCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The layout's root is itself the ListView, and the cast on the next line relies on that.
        View view = inflater.inflate(R.layout.list_view, null);
        mListView = (ListView)view;
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, not in onCreateView, so it is recreated and refilled each
        // time the activity is created.
        mAdapter = new VariantAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        if (mVariantSet != null)
        {
            // The data for this label maps each value to its encoded entries, and only the first
            // entry for each value becomes a row. Example: with entries for values A and B and
            // enabled values {A}, only A's first entry is listed; a null enabled set lists both.
            Map<String, List<Variant.ValuesEncoded>> valueList = (Map<String, List<Variant.ValuesEncoded>>)mVariantSet.getVariantData().get(mLabel);
            Set<String> enabledValues = mVariantSet.getEnabledValues(mLabel);
            List<Variant.ValuesEncoded> variantList = new ArrayList<Variant.ValuesEncoded>();
            for (Map.Entry<String, List<Variant.ValuesEncoded>> entry : valueList.entrySet())
            {
                if (enabledValues != null && !enabledValues.contains(entry.getKey())) continue;
                variantList.add(entry.getValue().get(0));
            }
            // Sorting is left to the set, so rows follow its order and not the map's iteration
            // order.
            mVariantSet.sort(variantList);
            mAdapter.addAll(variantList);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(mLabel);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Variant.ValuesEncoded variant = mAdapter.getItem(position);
        // The copy is taken before onVariantSelected, which may change the selection config, so
        // the earlier values are still there for the comparison below.
        Map<String, Variant.ValuesEncoded> selectionConfig = new HashMap<String, Variant.ValuesEncoded>(mVariantSet.getSelectionConfig());
        int distance = mVariantSet.onVariantSelected(mLabel, variant.value);
        Log.d("VariantFragment", "distance: " + distance);
        getFragmentManager().popBackStack();
        // When the returned distance is above 1, the first other label whose value now differs
        // from the copy gets its own selection screen, pushed after this one is popped. Example:
        // if choosing a value under label A also changes label B, a list for B opens.
        if (distance > 1)
        {
            //find next variant on set
            Variant.ValuesEncoded diff = null;
            for (Variant.ValuesEncoded v : mVariantSet.getSelectionConfig().values())
            {
                if (!v.label.equals(mLabel) && !selectionConfig.get(v.label).value.equals(v.value))
                {
                    diff = v;
                    break;
                }
            }
            Bundle args = new Bundle();
            args.putString("label", diff.label);
            Fragment fragment = Fragment.instantiate(getActivity(), VariantFragment.class.getName(), args);
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
        // The event is posted whether or not a follow-up screen was opened.
        Elvetro.getApp().getEventBus().event(new Event<>("variant", null, null));
    }

    class VariantAdapter extends ArrayAdapter<Variant.ValuesEncoded>
    {
        public VariantAdapter(Context context)
        {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            // A recycled row reuses the Holder stored in its tag, which skips repeated
            // findViewById lookups.
            if (convertView == null)
            {
                convertView = View.inflate(getContext(), R.layout.variant_item, null);
                holder = new Holder(convertView);
            }
            else holder = (Holder)convertView.getTag();
            Variant.ValuesEncoded variant = getItem(position);

            if (variant.fullImageUrl != null)
            {
                Picasso.with(getContext()).load(variant.fullImageUrl).into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
            }
            else holder.image.setVisibility(View.GONE);
            holder.value.setText(variant.value);
            // Only the row equal to the "size" argument shows the select button. INVISIBLE keeps
            // the same layout on every row, and the else branch must reset rows that are recycled.
            if (variant.value.equals(mSize))
            {
                holder.select.setVisibility(View.VISIBLE);
            }
            else holder.select.setVisibility(View.INVISIBLE);

            return convertView;
        }

        class Holder
        {
            TextView value;
            ImageView image;
            ImageButton select;
            Holder(View view)
            {
                // Tagging the row lets getView get this holder back when the view is recycled.
                view.setTag(this);
                value = (TextView)view.findViewById(R.id.text_view);
                image = (ImageView)view.findViewById(R.id.image_store_image);
                select = (ImageButton)view.findViewById(R.id.button_selected_item);
            }
        }
    }
}

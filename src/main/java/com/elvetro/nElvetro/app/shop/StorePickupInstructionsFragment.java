/*
 * Fragment that shows pickup instructions as a numbered list. onCreate reads the instruction
 * strings, the colors and a mall flag from the arguments bundle. onCreateView then sets up the
 * toolbar through the overridden enableToolbar and fills a RecyclerView whose adapter numbers each
 * line from 1.
 */
package com.elvetro.nElvetro.app.shop;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;

import java.util.ArrayList;
import java.util.List;

public class StorePickupInstructionsFragment extends CsFragment {
    private ArrayList<String> mInstructions;
    private boolean isFromMall;
    private RecyclerView mList;
    private int mColor;
    private int mTextColor;
    private int mMallColor;
    private Toolbar mToolBar;

    @Override
    protected String getScreenName() {
        return "Pickup Instructions";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must not be null, or the reads below throw. Missing int keys read as 0,
        // and a missing boolean reads as false.
        mInstructions =
                getArguments().getStringArrayList("com.elvetro.EXTRA_PICKUP_DIRECTIONS");
        mColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        // This key holds the text color used for the toolbar title and the back arrow tint.
        mTextColor = getArguments().getInt("com.elvetro.EXTRA_TITLE");
        mMallColor = getArguments().getInt("com.elvetro.EXTRA_MALL_COLOR");
        isFromMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating with a null parent means the root's layout_ parameters from XML are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_store_pickup_instructions, null);

        // A 0 here means no color was passed (or fully transparent black was), and white is used
        // instead.
        if (mColor == 0) {
            mColor = ContextCompat.getColor(getActivity(), R.color.cs_white);
        }

        // Always passes true, so the back navigation listener is set and the arrow takes
        // mTextColor; mColor becomes the toolbar background unless the store is a mall store.
        enableToolbar(true, view, getString(R.string.action_pickup_instructions), mColor);
        mList = (RecyclerView) view.findViewById(R.id.recycler_list);
        InstructionListAdapter adapter = new InstructionListAdapter(mInstructions);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mList.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that its size does not depend on the adapter's contents.
        mList.setHasFixedSize(true);
        mList.setAdapter(adapter);
        return view;
    }

    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title,
                                 @ColorInt int color) {

        // The host activity must be an AppCompatActivity, or the casts below throw
        // ClassCastException.
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = ContextCompat
                .getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // With back navigation the arrow matches the title color; without it the arrow takes the
        // color argument.
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> {
                getActivity().onBackPressed();
            });
            upArrow.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Mall stores replace the passed color with mMallColor as the toolbar background.
        if (!isFromMall) {
            mToolBar.setBackgroundColor(color);
        } else {
            mToolBar.setBackgroundColor(mMallColor);
        }
        mToolBar.setTitle(title);

        mToolBar.setTitleTextColor(mTextColor);
    }
    private class InstructionListAdapter extends
            RecyclerView.Adapter<InstructionListAdapter.Holder> {
        private List<String> instructionList;

        public InstructionListAdapter(List<String> instructionList) {

            this.instructionList = instructionList;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_pickup_instruction_item, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {

            // Numbering is 1-based: position 0 shows "1. ".
            holder.count.setText((position + 1) + ". ");
            // Reads the fragment's list, which is the same object passed to the constructor, as
            // getItemCount also does.
            holder.instruction.setText(mInstructions.get(position));
        }

        @Override
        public int getItemCount() {
            return mInstructions.size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            TextView count;
            TextView instruction;
            public Holder(View view) {
                super(view);

                count = (TextView) view.findViewById(R.id.text_count);
                instruction = (TextView) view.findViewById(R.id.text_instruction);
            }
        }

    }
}

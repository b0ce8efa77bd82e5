/*
 * Shows a numbered list of pickup directions passed in the fragment arguments, with a fixed
 * cancellation note below it, and offers a help screen from the toolbar menu. onCreate reads the
 * arguments and hides the host activity's bottom bar. It casts the activity to StoreListActivity,
 * so this fragment must be hosted there. onCreateView then builds a vertical RecyclerView whose
 * adapter binds the same instruction list. The help menu item pushes HelpIntroFragment onto the
 * back stack over the shared content frame.
 */
package com.elvetro.nElvetro.app.pickup;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.help.HelpIntroFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import java.util.List;

public class PickupInstructionsFragment extends CsFragment {
    private RecyclerView mList;
    private TextView mCancellationInstructions;

    private List<String> mInstructions;
    private String mPickupBefore;

    @Override
    protected String getScreenName() {
        return "Pickup Instructions";
    }

    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu( true );
        ( (StoreListActivity )getActivity() ).hideBottomBar();
        // Arguments are required here because they are read without a null check. This directions
        // list is what the adapter later counts and binds row by row.
        mInstructions = getArguments().getStringArrayList( "com.elvetro.EXTRA_PICKUP_DIRECTIONS" );
        mPickupBefore = getArguments().getString( "com.elvetro.EXTRA_TIME" );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_pickup_instructions, null );
        enableToolbar( true, view, getString( R.string.action_pickup_instructions ), ContextCompat.getColor( getActivity(), R.color.cs_white ) );
        mList = ( RecyclerView )view.findViewById( R.id.recycler_list );
        mCancellationInstructions = ( TextView )view.findViewById( R.id.text_cancellation );
        RecyclerView.Adapter mAdapter = new InstructionListAdapter( mInstructions );
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( getActivity() );
        mList.setLayoutManager( mLayoutManager );
        // A fixed size tells RecyclerView that adapter changes do not alter the list's own
        // dimensions, so it can skip a relayout of the parent.
        mList.setHasFixedSize( true );
        mList.setAdapter( mAdapter );
        mCancellationInstructions.setText( getString( R.string.text_cancellation_instructions ) );
        return view;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate( R.menu.account, menu );
        MenuItem helpItem = menu.findItem( R.id.action_help );
        // SRC_ATOP keeps the drawable's alpha, so the icon keeps its shape while every visible
        // pixel takes the label color.
        helpItem.getIcon().setColorFilter( ContextCompat.getColor( getContext(), R.color.cs_label_color ), PorterDuff.Mode.SRC_ATOP );
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.action_help: {
                Fragment fragment = Fragment.instantiate( getActivity(), HelpIntroFragment.class.getName() );
                FragmentManager fragmentManager = getFragmentManager();
                // add rather than replace keeps this fragment under the help screen. The
                // back-stack entry lets Back remove the help screen and return here.
                fragmentManager.beginTransaction().add( R.id.content_frame, fragment ).addToBackStack( null ).commit();
                break;
            }
            default:
                break;
        }
        // Every item, help included, falls through to the superclass, whose result decides whether
        // the event counts as handled.
        return super.onOptionsItemSelected( item );
    }

    private class InstructionListAdapter extends RecyclerView.Adapter<InstructionListAdapter.Holder> {

        private List<String> instructionList;

        public InstructionListAdapter (List<String> listItems) {
            this.instructionList = listItems;
        }

        @Override
        public Holder onCreateViewHolder( ViewGroup parent, int viewType ) {
            View view = LayoutInflater.from( parent.getContext() ).
                    inflate( R.layout.view_pickup_instruction_item, parent, false );
            return new Holder( view );
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Numbers are one-based, so position 0 shows "1. " and position 4 shows "5. ".
            holder.count.setText( ( position + 1 ) + ". " );
            holder.instruction.setText( mInstructions.get( position ) );
        }

        @Override
        public int getItemCount() {
            return mInstructions.size();
        }

        /**
         * Looks up the two text views once per inflated row, so binding a recycled row does no
         * view searches.
         */
        public class Holder extends RecyclerView.ViewHolder {
            TextView count;
            TextView instruction;

            public Holder( View view ) {
                super( view );
                count = ( TextView )view.findViewById( R.id.text_count );
                instruction = ( TextView )view.findViewById( R.id.text_instruction );
            }
        }

    }
}

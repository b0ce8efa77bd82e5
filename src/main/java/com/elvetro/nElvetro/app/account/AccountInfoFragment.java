/*
 * Builds the account screen: a list whose header shows either the current user's name, email and
 * phone or the sign-in and sign-up buttons, followed by one row per label from a string array.
 * Tapping a row swaps a section fragment into R.id.content_frame, or starts DebugActivity. A
 * signed-out user is sent to SignUpInFragment for every row except index 5. The header is redrawn
 * on resume and whenever the event bus delivers a successful "user" Fetch event. Creation
 * arguments can make the screen, once its activity exists, open sign-in, click a row, or open
 * pickups for a given pickup id.
 */
package com.elvetro.nElvetro.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.card.CardListFragment;
import com.elvetro.nElvetro.app.card.LoyaltyCardListFragment;
import com.elvetro.nElvetro.app.debug.DebugActivity;
import com.elvetro.nElvetro.app.help.HelpIntroFragment;
import com.elvetro.nElvetro.app.pickup.PickupListFragment;
import com.elvetro.nElvetro.app.promo.ShareFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.PickupCountBadgeView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/*
 * Manages info for the current user. Children fragments will be
 * responsible for adding cards, etc.
 */
public class AccountInfoFragment extends CsFragment implements AdapterView.OnItemClickListener {

   public String TAG = AccountInfoFragment.class.getSimpleName();
   private ListView mListView;
   private View mHeaderView;
   private RelativeLayout mHeaderBackground;
   private TextView mNameView;
   private TextView mEmailView;
   private TextView mPhoneView;
   private Button mButtonSignIn;
   private Button mButtonSignUp;
   private LinearLayout mAccountView;
   private LinearLayout mSignInView;
   private IBinder mWindowToken;
   /**
    * Filled in onCreate from R.array.labels_list_my_account; the array order must match the
    * position switches in bindView and onItemClick, which assume indexes 0 to 5.
    */
   private ArrayList<String> mMyAccountLabels;
   private AccountAdapter mListAdapter;
   private Drawable mLoginActivityBackground;
   /**
    * One-shot flags read from the arguments and cleared in onActivityCreated once acted on;
    * mPickupId is cleared in handlePickupLink.
    */
   private boolean openManageCard;
   private boolean accountRequired;
   private String mPickupId;

   /**
    * The sign-in button calls showSignUpIn(false) and the sign-up button calls showSignUpIn(true),
    * which map to EXTRA_TYPE 1 and 0.
    */
   private View.OnClickListener mButtonListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
         switch (view.getId()) {
            case R.id.button_sign_in:
               showSignUpIn(false);
               break;
            case R.id.button_sign_up:
               showSignUpIn(true);
               break;
            default:
               break;
         }

      }
   };

   @Override
   protected String getScreenName() {
      return "Account Info";
   }

   /**
    * Renders the menu rows, reusing recycled views through a Holder kept in each view's tag, and
    * picks each row's icon by position rather than by label.
    */
   public class AccountAdapter extends ArrayAdapter<String> {

      private int mPickupCount;
      private final int mResourceId;

      public AccountAdapter(Context context, int resource) {
         super(context, resource);
         mResourceId = resource;
      }

      /**
       * mPickupCount is stored before the list is refilled and redrawn, so the next bindView of
       * row 1 sees the new count.
       */
      public void setItems(List<String> items, int pickupCount) {
         mPickupCount = pickupCount;
         clear();
         addAll(items);
         notifyDataSetChanged();
      }


      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

         Holder holder;

         // A row view is inflated only when no recycled one is offered; the Holder constructor
         // sets the tag, which the cast in the else branch relies on.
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

         String item = getItem(position);

         holder.title.setText(item);
         // Badge and image are reset first because a recycled row may still show another
         // position's state; positions above 5 keep no icon.
         holder.badge.setVisibility(View.GONE);
         holder.image.setImageDrawable(null);

         switch (position) {
            case 0:
               holder.image.setImageResource(R.drawable.ic_account_info);
               break;
            case 1:
               holder.image.setImageResource(R.drawable.ic_my_order);
               // Example: signed in with a count of 2 shows a visible badge reading "2"; a count
               // of 0 or a signed-out user leaves it hidden.
               if (Elvetro.getApp().currentUser().isSignedIn() && mPickupCount != 0) {
                  holder.badge.setVisibility(View.VISIBLE);
                  holder.badge.setText(String.valueOf(mPickupCount));
               }
               break;
            case 2:
               holder.image.setImageResource(R.drawable.ic_credit_card);
               break;
            case 3:
               holder.image.setImageResource(R.drawable.ic_loyalty_card);
               break;
            case 4:
               holder.image.setImageResource(R.drawable.ic_money);
               break;
            case 5:
               holder.image.setImageResource(R.drawable.ic_debug);
               break;
         }
      }

      /**
       * Caches the three child views of a row so bindView needs no repeated findViewById calls.
       */
      public class Holder {
         TextView title;
         ImageView image;
         PickupCountBadgeView badge;

         public Holder(View convertView) {
            convertView.setTag(this);
            title = (TextView) convertView.findViewById(R.id.textview_my_account_listitem);
            image = (ImageView) convertView.findViewById(R.id.imageview_my_account_listitem);
            badge = (PickupCountBadgeView) convertView.findViewById(R.id.badge_view);
         }
      }
   }

   @Override
   protected void onSubscribe(final List<Subscription> subscriptions, EventBus eventBus) {
      subscriptions.add(eventBus
            .filter("user")
            .subscribe(mUserObserver, new Action1<Throwable>() {
               @Override
               public void call(Throwable throwable) {
                  Log.e(TAG, "RADLOG ERROR subscribing to user: " + throwable.toString());
               }
            }));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      getPickupsCount();
      mMyAccountLabels = new ArrayList<>();

      // The resource array's order fixes which label sits at which index.
      Collections.addAll(mMyAccountLabels, getResources().getStringArray(R.array.labels_list_my_account));

      // Arguments are optional; without them both flags stay false and mPickupId stays null, so
      // onActivityCreated does nothing.
      Bundle b = getArguments();
      if (b != null) {
         openManageCard = getArguments().getBoolean("com.elvetro.EXTRA_OPEN_MANAGE_CARD");
         accountRequired = getArguments().getBoolean("com.elvetro.EXTRA_FROM_LINK_HANDLER");
         mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID", null);
      }

      mAnalytics.segmentEvent("View My Account", "username", Elvetro.getApp().currentUser().getEmail());
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View v = inflater.inflate(R.layout.fragment_my_account, null);
      enableToolbar(false, v, getString(R.string.label_my_account), ContextCompat.getColor(getActivity(), R.color.cs_white));

      mListView = (ListView) v.findViewById(R.id.list_view);
      mListView.setDivider(null);

      // The header has its own layout, but the background container is looked up in the fragment's
      // root view v, not in the header.
      mHeaderView = inflater.inflate(R.layout.view_my_account_header, null);

      mHeaderBackground = (RelativeLayout) v.findViewById(R.id.container_relative_layout_background);
      mNameView = (TextView) mHeaderView.findViewById(R.id.text_name);
      mEmailView = (TextView) mHeaderView.findViewById(R.id.text_email);
      mPhoneView = (TextView) mHeaderView.findViewById(R.id.text_phone_number);
      mButtonSignIn = (Button) mHeaderView.findViewById(R.id.button_sign_in);
      mButtonSignUp = (Button) mHeaderView.findViewById(R.id.button_sign_up);
      mAccountView = (LinearLayout) mHeaderView.findViewById(R.id.container_linearlayout_my_account_header);
      mSignInView = (LinearLayout) mHeaderView.findViewById(R.id.container_linearlayout_sign_up_in_header);

      mButtonSignIn.setOnClickListener(mButtonListener);
      mButtonSignUp.setOnClickListener(mButtonListener);

      // The header is added as non-selectable, and every click position includes it, so
      // onItemClick subtracts getHeaderViewsCount() before choosing a row.
      mListView.addHeaderView(mHeaderView, null, false);

      mListAdapter = new AccountAdapter(getActivity(), R.layout.container_relativelayout_my_account_list_item);

      mListView.setAdapter(mListAdapter);

      mLoginActivityBackground = v.findViewById(R.id.container_relative_layout_background).getBackground();
      // An alpha of 127 out of 255 draws the background at about half opacity.
      mLoginActivityBackground.setAlpha(127);

      // Set item labels
      mListAdapter.setItems(mMyAccountLabels, getPickupsCount());
      mListView.setOnItemClickListener(this);
      // Stored for the hideKeyboard call made in onResume.
      mWindowToken = v.getWindowToken();
      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Only one action runs, in this priority: the sign-in prompt, then the row click, then the
      // pickup link; each flag is reset so the action is not repeated later.
      if (accountRequired) {
         accountRequired = false;
         showSignUpIn(false);
      } else if (openManageCard) {
         openManageCard = false;
         // Position 3 is passed through onItemClick, which subtracts the header count before
         // picking a case, using a row view built straight from the adapter.
         mListView.performItemClick(mListView.getAdapter().getView(3, null, null), 3, mListView.getItemIdAtPosition(3));
      } else if (mPickupId != null) {
         handlePickupLink();
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      // Example: with one header view, a tap at position 6 yields index 5, the debug row, which
      // opens even when signed out; any other index sends a signed-out user to sign-in.
      if (!Elvetro.getApp().currentUser().isSignedIn() && position - mListView.getHeaderViewsCount() != 5) {
         showSignUpIn(false);
      } else {
         switch (position - mListView.getHeaderViewsCount()) {
            case 0:
               // Account Info
               FragmentTransaction transition = getFragmentManager().beginTransaction();
               Fragment fragment = Fragment.instantiate(getActivity(), AccountEditFragment.class.getName(), null);
               transition.replace(R.id.content_frame, fragment);

               // Rows 0 and 1 push onto the back stack only when it is empty, while rows 2 to 4
               // always push.
               if (getFragmentManager().getBackStackEntryCount() == 0) {
                  transition.addToBackStack(null);
               }
               transition.commit();
               break;
            case 1:
               // Pickups

               transition = getFragmentManager().beginTransaction();
               fragment = Fragment.instantiate(getActivity(), PickupListFragment.class.getName(), null);
               transition.replace(R.id.content_frame, fragment);

               if (getFragmentManager().getBackStackEntryCount() == 0) {
                  transition.addToBackStack(null);
               }
               transition.commit();
               break;
            case 2:
               // Payments
               transition = getFragmentManager().beginTransaction();
               fragment = Fragment.instantiate(getActivity(), CardListFragment.class.getName(), null);
               transition.replace(R.id.content_frame, fragment);
               transition.addToBackStack(null);
               transition.commit();
               break;
            case 3:
               // Loyalty
               transition = getFragmentManager().beginTransaction();
               fragment = Fragment.instantiate(getActivity(), LoyaltyCardListFragment.class.getName(), null);

               transition.replace(R.id.content_frame, fragment);
               transition.addToBackStack(null);
               transition.commit();
               break;
            case 4:
               // Share
               transition = getFragmentManager().beginTransaction();
               fragment = Fragment.instantiate(getActivity(), ShareFragment.class.getName(), null);
               transition.replace(R.id.content_frame, fragment);
               transition.addToBackStack(null);
               transition.commit();
               break;
            case 5:
               // Debug
               Intent intent = new Intent();
               intent.setClass(getActivity(), DebugActivity.class);
               startActivity(intent);
               break;

            default:
               break;
         }
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

      inflater.inflate(R.menu.account, menu);

      // set color of help item in menu to medium gray
      Drawable hintQuestionDrawable = menu.findItem(R.id.action_help).getIcon();
      // Tints the help icon from the inflated menu with SRC_ATOP so only its opaque pixels take
      // the gray.
      hintQuestionDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {

         case R.id.action_help:
            // The help fragment replaces this screen and is pushed onto the back stack, so Back
            // returns here.
            Fragment fragment = Fragment.instantiate(getActivity(), HelpIntroFragment.class.getName());
            getFragmentManager().beginTransaction()
            .replace(R.id.content_frame, fragment)
            .addToBackStack(null)
            .commit();
            break;
      }

      // The superclass result is returned even when the help item was handled here.
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Refreshing here picks up sign-in or sign-out changes made while another fragment covered
      // this one.
      updateUserViews();
      hideKeyboard(mWindowToken);

      Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      // The back arrow drawable is tinted white before it is set as the action bar's up indicator.
      upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_white), PorterDuff.Mode.SRC_ATOP);

      Activity activity = getActivity();
      // The host activity is cast to StoreListActivity; bottom bar item 3 is selected for this
      // screen.
      if (activity != null) {
         ((StoreListActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
         // Always show bottom bar.
         ((StoreListActivity) getActivity()).showBottomBar();
         ((StoreListActivity) getActivity()).selectBottomBarIcon(3);
      }
   }

   /**
    * Reacts only to Fetch events with a Success status; every other event type or status leaves
    * the header unchanged.
    */
   private Action1<Event> mUserObserver = new Action1<Event>() {
      @Override
      public void call(Event event) {
         switch (event.type) {
            case Fetch:
               if (Status.Success == event.status) {
                  updateUserViews();
               }
               break;
         }
      }
   };

   @Override
   public void onSaveInstanceState(Bundle outState) {
   }

   /**
    * Shows the header for whichever user Elvetro.getApp() currently returns.
    */
   public void updateUserViews() {

      // Signed in: clears the header background and shows the name, email and formatted phone.
      // Signed out: shows the share image behind the sign-in and sign-up block.
      if (Elvetro.getApp().currentUser().isSignedIn()) {
         mHeaderBackground.setBackgroundDrawable(null);
         mAccountView.setVisibility(View.VISIBLE);
         mSignInView.setVisibility(View.GONE);
         final User u = Elvetro.getApp().currentUser();
         mNameView.setText(u.getName());
         mEmailView.setText(u.getEmail());
         mPhoneView.setText(u.getFormattedPhoneDisplay());
      } else {
         mHeaderBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_background_share));
         mAccountView.setVisibility(View.GONE);
         mSignInView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Counts cached pickups whose status is InProgress, Ready or NeedsReview. A null or empty list
    * gives 0. Example: three pickups that are InProgress, Ready and some other state give 2.
    */
   private int getPickupsCount() {

      List<Pickup> pickups = TemporaryModelCache.INSTANCE.getPickups();
      int count = 0;
      if (pickups != null && pickups.size() != 0) {
         for (Pickup pickup : pickups) {
            if (pickup.getStatus() == Pickup.State.InProgress || pickup.getStatus() == Pickup.State.Ready || pickup.getStatus() == Pickup.State.NeedsReview) {
               count++;
            }
         }
      }
      return count;
   }

   /**
    * true requests sign-up (EXTRA_TYPE 0) and false requests sign-in (EXTRA_TYPE 1). The fragment
    * is added over this one rather than replacing it, slides up, is pushed onto the back stack,
    * and is committed even if state has already been saved.
    */
   private void showSignUpIn(boolean action) {
      Bundle b = new Bundle();
      if (action) {
         b.putInt("com.elvetro.EXTRA_TYPE", 0);
      } else {
         b.putInt("com.elvetro.EXTRA_TYPE", 1);
      }
      final Fragment s = Fragment.instantiate(getContext(), SignUpInFragment.class.getName(), b);
      getFragmentManager().beginTransaction()
      .setCustomAnimations(R.anim.slide_up, 0, 0, 0)
      .add(R.id.content_frame, s)
      .addToBackStack(null)
      .commitAllowingStateLoss();
   }

   /**
    * Opens the pickup list with the linked id under a separate argument key. mPickupId is cleared
    * before the commit, so a repeat call does nothing; the transaction joins the back stack only
    * when it is empty.
    */
   private void handlePickupLink() {
      if (mPickupId != null) {
         Bundle args = new Bundle();
         args.putString("com.elvetro.EXTRA_PICKUP_ID_FROM_HANDLER", mPickupId);
         FragmentTransaction transaction = getFragmentManager().beginTransaction();
         final Fragment loadingFragment = Fragment.instantiate(getActivity(), PickupListFragment.class.getName(), args);
         transaction.replace(R.id.content_frame, loadingFragment);
         if (getFragmentManager().getBackStackEntryCount() == 0) {
            transaction.addToBackStack(null);
         }
         mPickupId = null;
         transaction.commit();
      }
   }
}

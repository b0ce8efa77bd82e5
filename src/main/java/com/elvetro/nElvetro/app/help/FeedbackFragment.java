/*
 * A feedback form shown inside StoreListActivity, which lets the user send a comment and a store
 * location. Focus and keyboard listeners hide the activity's bottom bar while typing and show it
 * otherwise, and onDestroy shows it again. The submit button and the editor action both call
 * sendFeedback, which needs at least one non-blank field, locks the inputs and posts through the
 * API client. Either result pops this fragment off the back stack with a toast if it is still
 * attached. Every cast requires the host to be StoreListActivity.
 */
package com.elvetro.nElvetro.app.help;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.model.Feedback;
import com.elvetro.nElvetro.network.ElvetroApi;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackFragment extends CsFragment implements View.OnClickListener, TextView.OnEditorActionListener {

  private Button mSubmitButton;
  private EditText mFeedbackView;
  private EditText mStoreLocationView;

  @Override protected String getScreenName() {
    return "Feedback";
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_feedback, null);

    // The window resizes for the soft keyboard so the form and button stay reachable.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    enableToolbar(true, view, getString(R.string.label_feedback),
        ContextCompat.getColor(getContext(), R.color.cs_white));

    mStoreLocationView = (EditText) view.findViewById(R.id.edit_store_location);
    mFeedbackView = (EditText) view.findViewById(R.id.edit_feedback);
    mStoreLocationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        // getActivity is null once the fragment is detached, so the bar is only toggled while it
        // is attached.
        StoreListActivity activity = (StoreListActivity) getActivity();

        if (activity != null) {
          if (hasFocus) {
            activity.hideBottomBar();
          } else {
            activity.showBottomBar();
          }
        }
      }
    });

    mFeedbackView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        StoreListActivity activity = (StoreListActivity) getActivity();

        if (activity != null) {
          if (hasFocus) {
            activity.hideBottomBar();
          } else {
            activity.showBottomBar();
          }
        }
      }
    });

    mSubmitButton = (Button) view.findViewById(R.id.button_submit);

    // This listens on the activity's window and repeats the bar toggling for keyboard show and
    // hide events that come without a focus change.
    KeyboardVisibilityEvent.setEventListener(getActivity(),
        new KeyboardVisibilityEventListener() {
          @Override public void onVisibilityChanged(boolean isOpen) {
            if (getActivity() != null) {
              if (isOpen) {
                ((StoreListActivity) getActivity()).hideBottomBar();
              } else {
                ((StoreListActivity) getActivity()).showBottomBar();
              }
            }
          }
        });

    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The fields are set in onCreateView, which runs before this, so the listeners attach to real
    // views.
    mFeedbackView.setOnEditorActionListener(this);
    mSubmitButton.setOnClickListener(this);
  }

  private void sendFeedback() {
    String feedback = mFeedbackView.getText().toString().trim();
    String storeLocation = mStoreLocationView.getText().toString().trim();

    // Sending goes ahead if either trimmed field has text, e.g. a location with blank feedback
    // still sends. When both are blank nothing happens and no message is shown.
    if (!feedback.equals("") || !storeLocation.equals("")) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mFeedbackView.getWindowToken(), 0);

      // The inputs stay disabled during the request to block repeat submits. They are never
      // re-enabled because both outcomes pop the fragment.
      mSubmitButton.setEnabled(false);
      mFeedbackView.setEnabled(false);
      mStoreLocationView.setEnabled(false);
      Feedback comment = new Feedback();
      comment.comment = feedback;
      comment.address = storeLocation;

      ElvetroApi.getClient().feedback(comment, new Callback<Response>() {
        @Override public void success(Response result, Response response) {
          // The response can arrive after the user has left, so the fragment manager and context
          // are used only while the fragment is still added.
          if (isAdded()) {
            getFragmentManager().popBackStack();
            Toast.makeText(getActivity(), R.string.text_feedback_success, Toast.LENGTH_SHORT)
                .show();
          }
        }

        // Either outcome closes the screen; a failure says so.
        @Override public void failure(RetrofitError error) {
          if (isAdded()) {
            getFragmentManager().popBackStack();
            Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT)
                .show();
          }
        }
      });
    }
  }

  @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    ((StoreListActivity) getActivity()).hideBottomBar();
    // IME actions pass a null event, while a hardware Enter fires both down and up; sending only
    // on null or down keeps it to one send. Returning true consumes every action.
    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
      sendFeedback();
    }
    return true;
  }

  @Override public void onClick(View view) {
    sendFeedback();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    ((StoreListActivity) getActivity()).showBottomBar();
  }
}

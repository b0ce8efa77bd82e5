/*
 * Handles claim links. It puts the store list on the back stack and waits for the default
 * constraints and a signed-in account. It then relaunches the store list with a one-time event
 * key. When an event arrives under that key, it claims the promo code from the link and shows the
 * server's answer. Control passes from the sticky event stream to an event-bus subscription and
 * then to a Retrofit callback, and the activity carried in the event hosts the toast or dialog.
 */
package com.elvetro.nElvetro.app.linkhandler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.MessageDialogFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.PromoCode;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.Map;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;

class ClaimPromoFlow implements Flow {
    private LinkHandlerActivity activity;

    public ClaimPromoFlow(LinkHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(Intent intent, Uri data) {

        // Save store list activity to back stack
        Intent activityIntent = new Intent(activity, StoreListActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent.getExtras() != null)
            activityIntent.putExtras(intent.getExtras());
        activityIntent.setData(data);
        activity.startActivity(activityIntent);


        // A fresh random key for each run. It is passed to the store list as an extra and used
        // below as the event-bus filter, so this run reacts only to an event posted under that
        // key.
        String eventPath = UUID.randomUUID().toString();

        Elvetro.getApp().getEventBus().getStickyObservable()
                .filter(LinkUtils.constraints(LinkUtils.DEFAULT_CONSTRAINTS))
                .first()
                .concatWith(LinkUtils.accountRequired(activity))
                .subscribe(new Observer<Map<Type,Event>>() {
                    @Override
                    public void onCompleted() {
                        Log.d("ClaimPromoFlow", "all constraints met");
                        Intent activityIntent = new Intent(activity, StoreListActivity.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (intent.getExtras() != null)
                            activityIntent.putExtras(intent.getExtras());
                        activityIntent.setData(data);
                        activityIntent.putExtra("com.elvetro.EXTRA_ON_CREATE_EVENT", eventPath);

                        // Subscribed before the startActivity call below, so the listener is
                        // already in place when the relaunched activity starts. first() takes a
                        // single event and then ends the subscription.
                        Elvetro.getApp().getEventBus().filter(eventPath).first().subscribe(
                                event -> {
                                    User user = Elvetro.getApp().currentUser();
                                    // Sign-in is checked again when the event arrives, and with no
                                    // signed-in user nothing is claimed. The event's object is
                                    // cast to AppCompatActivity and hosts the toast or dialog.
                                    if(user != null && user.isSignedIn())
                                        claimPromoIfAvailable(intent, (AppCompatActivity)event.object);
                                },
                                throwable -> {
                                    Log.e("ClaimPromoFlow", "RADLOG ERROR : " + throwable.toString());
                                });

                        activity.startActivity(activityIntent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ClaimPromoFlow", "RADLOG ERROR : " + e.toString());
                    }

                    @Override
                    public void onNext(Map<Type, Event> typeEventMap) {
                    }
                });
    }

    private void claimPromoIfAvailable(Intent intent, AppCompatActivity acty) {

        Uri uri = intent.getData();
        if (uri != null && uri.getHost().equals("claim")) {
            String code = uri.getLastPathSegment();
            PromoCode body = new PromoCode(Elvetro.DEVICE_ID);
            ElvetroApi.getClient().claimPromotion(code, body, new Callback<PromoCode>() {
                @Override
                public void success(PromoCode response, Response response2) {
                    // A successful HTTP response can still carry an error message in its body, and
                    // that message is shown as a toast instead of the dialog.
                    if (response.errorMessage != null) {
                        // Throw up a toast to explain what happened
                        Toast.makeText(acty, response.errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Bundle args = new Bundle();
                        args.putString("com.elvetro.EXTRA_TITLE", response.title);
                        args.putString("com.elvetro.EXTRA_MESSAGE", response.subtitle);

                        FragmentTransaction fragmentTransaction = acty.getSupportFragmentManager().beginTransaction();
                        // The title and subtitle become the title and message arguments of a
                        // MessageDialogFragment, which is shown under the tag frag_message.
                        DialogFragment fragment = (DialogFragment)Fragment.instantiate(
                                acty,
                                MessageDialogFragment.class.getName(),
                                args);
                        fragment.show(fragmentTransaction, "frag_message");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network and HTTP failures get a fixed toast, and the error detail is not
                    // shown.
                    Toast.makeText(acty, "Promo code could not be applied.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

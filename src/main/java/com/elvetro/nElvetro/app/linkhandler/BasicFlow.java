/*
 * Deep-link flow that first puts the store list on the back stack, then waits until the sticky
 * event state meets its conditions before opening the target activity with the original extras and
 * link data. The conditions run in order: the constraint map, then an optional sign-in step, then
 * optional post-login constraints. Each stage is concatenated, so the next one subscribes only
 * after the previous one completes.
 */
package com.elvetro.nElvetro.app.linkhandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

class BasicFlow implements Flow {
    private LinkHandlerActivity activity;
    private final Class<? extends Activity> classToLaunch;
    private boolean accountRequired;

    /**
     * Starts as a copy of DEFAULT_CONSTRAINTS so that addConstraint can add or override entries
     * without touching the shared unmodifiable map.
     */
    private Map<Type, Status> constraints = new HashMap<>(LinkUtils.DEFAULT_CONSTRAINTS);
    private Map<Type, Status> postLoginConstraints = new HashMap<>();

    public BasicFlow(LinkHandlerActivity activity, Class<? extends Activity> classToLaunch) {
        this.activity = activity;
        this.classToLaunch = classToLaunch;
    }

    public void setAccountRequired(boolean required) {
        this.accountRequired = required;
    }

    public void addConstraint(Type type, Status status) {
        constraints.put(type, status);
    }

    @Override
    public void run(Intent intent, Uri data) {

        // Save store list activity to back stack
        Intent activityIntent = new Intent(activity, StoreListActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent.getExtras() != null)
            activityIntent.putExtras(intent.getExtras());
        activity.startActivity(activityIntent);


        // first() takes the earliest sticky event map that passes the filter and then completes,
        // and that completion is what lets the concatenated stages start.
        Observable<Map<Type,Event>> obs = Elvetro.getApp().getEventBus().getStickyObservable()
                .filter(LinkUtils.constraints(constraints))
                .first();

        if(accountRequired) {
            obs = obs.concatWith(LinkUtils.accountRequired(activity));
        }

        if(postLoginConstraints.size() > 0) {
            Observable<Map<Type,Event>> plObs = Elvetro.getApp().getEventBus().getStickyObservable()
                    .filter(LinkUtils.constraints(postLoginConstraints))
                    .first();
            obs = obs.concatWith(plObs);
        }

        // The target is started only from onCompleted, and onNext values are ignored. An error
        // anywhere in the chain is logged and the target is never launched.
        obs.subscribe(typeEventMap -> {}, throwable -> Log.e("BasicFlow", "link flow failed", throwable), () -> {
                    Log.d("BasicFlow", "all constraints met");
                    Intent targetIntent = new Intent(activity, classToLaunch);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (intent.getExtras() != null)
                        targetIntent.putExtras(intent.getExtras());
                    targetIntent.setData(data);
                    activity.startActivity(targetIntent);
            });
    }

    public void addPostLoginConstraint(Type type, Status status) {
        postLoginConstraints.put(type, status);
    }
}

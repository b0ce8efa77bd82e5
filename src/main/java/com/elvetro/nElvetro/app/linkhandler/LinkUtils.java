/*
 * Shared pieces for link flows: preset constraint maps, a predicate that checks a sticky event map
 * against such a map, and an observable that completes once a user is signed in. Flows filter the
 * sticky event stream with constraints and concatenate accountRequired, so their launch waits on
 * both.
 */
package com.elvetro.nElvetro.app.linkhandler;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class LinkUtils {

    public static final Map<Type, Status> DEFAULT_CONSTRAINTS;

    static {
        Map<Type, Status> l = new HashMap<>();
        l.put(Type.FirstLauch, Status.False);
        // The default set requires only that FirstLauch is False. The map is unmodifiable, so
        // flows copy it before adding entries.
        DEFAULT_CONSTRAINTS = Collections.unmodifiableMap(l);
    }

    public static Func1<Map<Type, Event>, Boolean> constraints(Map<Type, Status> constraints) {
        return new Func1<Map<Type, Event>, Boolean>() {
            @Override
            public Boolean call(Map<Type, Event> typeEventMap) {
                // A map passes only when every required type is present and its event status is
                // the same Status compared with !=. One missing or differing entry fails the map,
                // and an empty requirement map always passes. For example, requiring LocationSet
                // True fails when the map holds LocationSet False.
                boolean pass = true;
                for(Map.Entry<Type, Status> entry : constraints.entrySet()) {
                    if(!typeEventMap.containsKey(entry.getKey()) ||
                            entry.getValue() != typeEventMap.get(entry.getKey()).status)
                        pass = false;
                }
                Log.d("constraints", " pass " + pass);
                return pass;
            }
        };
    }

    public static final Map<Type, Status> LOCATION_CONSTRAINTS;

    static {
        // Default constraints plus a set location
        Map<Type, Status> l = new HashMap<>(DEFAULT_CONSTRAINTS);
        l.put(Type.LocationSet, Status.True);
        LOCATION_CONSTRAINTS = Collections.unmodifiableMap(l);
    }

    public static Observable<? extends Map<Type, Event>> accountRequired(Activity activity)  {
        // Never emits a value and only completes, so when concatenated it adds a wait but no
        // items. For a signed-in user it completes at once. Otherwise it opens the store list with
        // the finish-on-done and from-link-handler extras, and completes on the first sticky map
        // where UserSignedIn is True.
        return Observable.create((Observable.OnSubscribe<Map<Type, Event>>) subscriber -> {
            User user = Elvetro.getApp().currentUser();
            if(user.isSignedIn()) {
                subscriber.onCompleted();
            } else {
                Intent activityIntent = new Intent(activity, StoreListActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activityIntent.putExtra("com.elvetro.EXTRA_FINISH_ON_DONE", true);
                activityIntent.putExtra("com.elvetro.EXTRA_FROM_LINK_HANDLER", true);
                activity.startActivity(activityIntent);

                Elvetro.getApp().getEventBus().getStickyObservable()
                        .filter(typeEventMap ->
                                typeEventMap.containsKey(Type.UserSignedIn) && typeEventMap.get(Type.UserSignedIn).status == Status.True)
                        .first()
                        .subscribe(typeEventMap -> subscriber.onCompleted(),
                                throwable -> Log.e("LinkUtils", "RADLOG ERROR : " + throwable.toString()));
            }
        });
    }
}

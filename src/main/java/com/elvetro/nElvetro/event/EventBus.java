/*
 * Routes Event objects from publishers to subscribers through one serialized PublishSubject.
 * Publishers call event(). filter() returns the events whose path fully matches a regex.
 * getStickyObservable() replays a map holding the latest sticky event for each type. The sticky
 * chain is subscribed in the constructor, so it reflects only sticky events posted after the bus
 * exists, and filter() subscribers miss anything posted before they subscribe.
 */
package com.elvetro.nElvetro.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class EventBus {

    /**
     * SerializedSubject makes onNext calls from different threads reach subscribers one at a time.
     */
    private final Subject<Event, Event> subject = new SerializedSubject<>(PublishSubject.create());
    private Observable<Map<Type, Event>> stickyObservable;

    public EventBus(){
        createStickyObservable();
    }

    // Keeps the latest sticky event of each type and emits them together as a map.
    private void createStickyObservable(){
        // Shared across switchMap calls: each new type adds its BehaviorSubject here, so every
        // later combineLatest covers all types seen so far.
        final List<Observable<Event>> obs = new ArrayList<>();
        Observable<Map<Type, Event>> so =   subject.filter(x -> x.sticky)
                .onErrorReturn(new Func1<Throwable, Event>() {
                    @Override
                    public Event call(Throwable throwable) {
                        Log.d("EventBus", "Throwable Exception " + throwable.toString());
                        return null;
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends Event>>() {
                    @Override
                    public Observable<? extends Event> call(Throwable throwable) {
                        Log.d("EventBus", "Throwable Exception " + throwable.toString());
                        return null;
                    }
                })
                .onExceptionResumeNext(Observable.never())
                .groupBy(event -> event.type)
                .switchMap(o -> {
                    BehaviorSubject<Event> bs =  BehaviorSubject.create();
                    o.subscribe(bs);
                    obs.add(bs);
                        // combineLatest builds a fresh map whenever any type's subject emits, and
                        // switchMap drops the previous combined stream. Example: sticky A1 then B1
                        // yields {A:A1, B:B1}; a later A2 yields {A:A2, B:B1}.
                        return Observable.combineLatest(obs, (obs2) -> {
                            Map<Type, Event> map = new HashMap<>();
                            for (Object e : obs2) {
                                Event event = (Event) e;
                                map.put(event.type, event);
                            }
                            return map;
                        });
                });

        // Subscribing here keeps the chain running from construction on and replays the last map
        // to each new subscriber.
        BehaviorSubject<Map<Type, Event>> bs = BehaviorSubject.create();
        so.subscribe(bs);
        stickyObservable = bs;
    }

    public Observable<Event> filter(String pathExpression)
    {
        Pattern pattern = Pattern.compile(pathExpression);
        // matches() requires the whole path to match, so "cart" does not match "cart/items" but
        // "cart.*" does.
        return subject.filter(x -> x.path == null ? pathExpression == null : pattern.matcher(x.path).matches());
    }


    public Observable<Map<Type, Event>> getStickyObservable(){
        return stickyObservable;
    }


    public void event(Event event)
    {
        // Delivered to every current subscriber, and to the sticky chain when sticky is set.
        subject.onNext(event);
    }
}

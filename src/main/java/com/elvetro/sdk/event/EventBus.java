/*
 * Delivers Event objects through one serialized publish subject. sendNext pushes an event, and
 * each getObservable call returns a filtered view that passes only events whose request matches
 * the given Path, optionally also checking the Type. A subscriber sees only events sent after it
 * subscribes.
 */
package com.elvetro.sdk.event;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class EventBus {
    private final Subject<Event, Event> subject = new SerializedSubject<>(PublishSubject.<Event>create());

    public void sendNext(Event event) {
        subject.onNext(event);
     }

    public Observable<Event> getObservable(final Path path) {
        return subject.filter(new Func1<Event, Boolean>() {
            @Override
            public Boolean call(Event event) {
                boolean result = path.didReceiveRequest(event.request());
                return result;
            }
        });
    }

    /**
     * Applies the Path filter first, then the Type check.
     */
    public Observable<Event> getObservable(final Path path, final Type type) {
        return getObservable(path).filter(new Func1<Event, Boolean>() {
            @Override
            public Boolean call(Event event) {
                return (event.checkType(type));
            }
        });
    }
}

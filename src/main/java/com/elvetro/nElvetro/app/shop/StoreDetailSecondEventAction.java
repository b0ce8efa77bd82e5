package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.event.Event;

import rx.functions.Action1;

/**
 * Routes each event to StoreDetailFragment.handleSecondEvent, which is a separate handler from
 * handleEvent.
 */
final class StoreDetailSecondEventAction implements Action1<Event> {

    private final StoreDetailFragment fragment;

    private StoreDetailSecondEventAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Event> create(final StoreDetailFragment fragment) {
        return new StoreDetailSecondEventAction(fragment);
    }

    @Override
    public void call(final Event event) {
        StoreDetailFragment.handleSecondEvent(this.fragment, event);
    }
}

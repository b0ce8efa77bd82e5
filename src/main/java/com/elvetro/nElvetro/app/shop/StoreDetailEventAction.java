package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.event.Event;

import rx.functions.Action1;

/**
 * Routes each event to StoreDetailFragment.handleEvent for the fragment captured at creation.
 */
final class StoreDetailEventAction implements Action1<Event> {

    private final StoreDetailFragment fragment;

    private StoreDetailEventAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Event> create(final StoreDetailFragment fragment) {
        return new StoreDetailEventAction(fragment);
    }

    @Override
    public void call(final Event event) {
        StoreDetailFragment.handleEvent(this.fragment, event);
    }
}

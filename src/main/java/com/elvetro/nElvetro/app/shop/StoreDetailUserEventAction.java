/*
 * Rx action that receives each Event and hands it, together with the one fragment it holds, to the
 * static StoreDetailFragment.handleUserEvent.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.event.Event;

import rx.functions.Action1;

/**
 * Routes each user event to StoreDetailFragment.handleUserEvent.
 */
final class StoreDetailUserEventAction implements Action1<Event> {

    /**
     * Fixed at creation, so every event is handled for this same fragment.
     */
    private final StoreDetailFragment fragment;

    private StoreDetailUserEventAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Event> create(final StoreDetailFragment fragment) {
        return new StoreDetailUserEventAction(fragment);
    }

    @Override
    public void call(final Event event) {
        StoreDetailFragment.handleUserEvent(this.fragment, event);
    }
}

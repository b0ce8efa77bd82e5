/*
 * Rx action that receives each Event and hands it, together with the one fragment it holds, to the
 * static StoreDetailFragment.handleSearchEvent.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.event.Event;

import rx.functions.Action1;

/**
 * Routes each event to StoreDetailFragment.handleSearchEvent for the fragment captured at creation.
 */
final class StoreDetailSearchEventAction implements Action1<Event> {

    /**
     * Fixed at creation, so every event is handled for this fragment for as long as the
     * subscription keeps the action.
     */
    private final StoreDetailFragment fragment;

    private StoreDetailSearchEventAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Event> create(final StoreDetailFragment fragment) {
        return new StoreDetailSearchEventAction(fragment);
    }

    @Override
    public void call(final Event event) {
        StoreDetailFragment.handleSearchEvent(this.fragment, event);
    }
}

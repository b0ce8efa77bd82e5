/*
 * Declares a one-method, no-argument callback, onLoadMore, for implementers to run.
 */
package com.elvetro.nElvetro.app.shop;

public interface OnLoadMoreListener {
    void onLoadMore();
}

package com.elvetro.nElvetro.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import javax.inject.Inject;

/**
 * A loader whose work is fetch(), run on the loader's background thread. A fetch that throws, as a
 * failed request does, delivers null. The last result is kept and delivered again when the loader
 * starts anew; it is fetched again when there is none or the content changed. The caches are set
 * only by the subclasses that inject themselves.
 */
public abstract class ModelLoader<T> extends AsyncTaskLoader<T> {

    @Inject
    protected StoreCache mStoreCache;
    @Inject
    protected RetailerCache mRetailerCache;

    private T mData;

    public ModelLoader(Context context) {
        super(context);
    }

    public abstract T fetch();

    @Override
    public T loadInBackground() {
        try {
            return fetch();
        } catch (RuntimeException e) {
            Log.e("ModelLoader", "fetch failed", e);
            return null;
        }
    }

    @Override
    public void deliverResult(T data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (mData == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }
}

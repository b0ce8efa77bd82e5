/*
 * Base loader for model lists that swaps a null result for an empty list before delivery, so
 * observers never receive null.
 */
package com.elvetro.nElvetro.content;

import android.content.Context;

import com.elvetro.nElvetro.model.Model;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelListLoader<T extends Model> extends ModelLoader<List<T>> {

    public ModelListLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<T> data) {
        super.deliverResult(data != null ? data : new ArrayList<>(0));
    }
}

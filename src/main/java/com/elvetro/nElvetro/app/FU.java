/*
 * Small list helpers built on single-method callback interfaces: map applies a function to each
 * element in order, and partition splits a list by a predicate. Both return new ArrayLists and
 * never modify xs.
 */
package com.elvetro.nElvetro.app;

import java.util.ArrayList;
import java.util.List;

public class FU {
    public static <T, K> List<K> map(List<T> xs, Map<T, K> fun) {
        // Presized to xs.size() so the list never regrows; a null xs throws NullPointerException
        // here.
        List<K> result = new ArrayList<>(xs.size());
        for (T x : xs) {
            result.add(fun.call(x));
        }
        return result;
    }

    // Returns two lists: the items that pass the predicate first, the rest second.
    public static <T> List<List<T>> partition(List<T> xs, Predicate1<T> fun) {
        // Index 0 holds passes and index 1 rejects; both lists exist even when xs is empty.
        List<List<T>> result = new ArrayList<>();
        List<T> passed = new ArrayList<>();
        List<T> rejects = new ArrayList<>();
        result.add(passed);
        result.add(rejects);
        for (T x : xs) {
            if (fun.call(x)) {
                passed.add(x);
            } else {
                rejects.add(x);
            }
        }
        return result;
    }

    public interface Map<T, K> {
        K call(T x);
    }

    public interface Predicate1<T> {
        boolean call(T x);
    }
}

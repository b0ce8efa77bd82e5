/*
 * Keeps a most-recent-first list of search strings, stored as a JSON array under the
 * "search_history" preference key and converted through the app's Gson instance. loadList and
 * loadSuggestion both parse that array, and loadSuggestion wraps each string in a Suggestion.
 * addList reads the list, puts a new entry at the front and writes the list back, while clear
 * resets it to an empty array.
 */
package com.elvetro.nElvetro.app.search;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Suggestion;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchHistory {
    public static List<String> loadList() {
        String json = Elvetro.getApp().getPreference().getString("search_history", "[]");
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        return Elvetro.getApp().getGson().fromJson(json, listType);
    }
    /**
     * Keeps the stored order, so the newest search comes first, as a Suggestion with only q set.
     */
    public static List<Suggestion> loadSuggestion() {
        String json = Elvetro.getApp().getPreference().getString("search_history", "[]");
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        List<String> products = Elvetro.getApp().getGson().fromJson(json, listType);
        List<Suggestion> mSuggestions = new ArrayList<>();
        Stream.of(products).forEach(item -> {
            Suggestion suggestion = new Suggestion();
            suggestion.q = item;
            mSuggestions.add(suggestion);
        });
        return mSuggestions;
    }

    public static void clear() {
        Elvetro.getApp().getPreference().edit().putString("search_history", "[]").apply();
    }
    public static void addList(String place) {
        if ((place != null) && (!place.isEmpty())) {
            List<String> favorites = loadList();
            if ((favorites == null) || (favorites.isEmpty())) {
                favorites = new ArrayList<>();
            }
            // A duplicate is not moved to the front, and the list is written back unchanged.
            boolean isFound = false;
            for (String p : favorites) {
                if (p.equals(place)) {
                    isFound = true;
                }
            }
            if (!isFound) {
                // Caps the history at seven: with seven entries the oldest, at index 6, is dropped
                // before the new one goes to index 0.
                if(favorites.size() == 7) {
                    favorites.remove(6);
                }
                favorites.add(0, place);
            }
            String json = Elvetro.getApp().getGson().toJson(favorites);
            Elvetro.getApp().getPreference().edit().putString("search_history", json).apply();
        }
    }
}

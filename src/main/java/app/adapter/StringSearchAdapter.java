/*
 * Specialises TextSearchAdapter for plain strings: each word is both its shown and its matched
 * text. Null words are skipped by the base filter, so they are no longer offered once filtering
 * has run.
 */
package app.adapter;

import android.content.Context;

import java.util.List;

/**
 * Suggestions for a search field over words: the words that contain what has been typed.
 */
public class StringSearchAdapter extends TextSearchAdapter<String> {

    /**
     * layoutRes and textViewRes are the screen and the search field the suggestions are for; the
     * rows are the platform's one-line dropdown rows.
     */
    public StringSearchAdapter(Context context, int layoutRes, int textViewRes, List<String> words) {
        super(context, words);
    }

    @Override
    String textOf(String word) {
        return word;
    }
}

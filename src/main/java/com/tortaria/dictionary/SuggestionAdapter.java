/*
 * Loads one language's word list from the app's assets, trimming each line, and offers the words
 * that begin with a given text as list items. The constructor fills the list once and seeds the
 * items with matches for the starting word. After that, the filter recomputes matches on its
 * worker thread and replaces the items on the UI thread.
 */
package com.tortaria.dictionary;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// 建議字: the words of the language's word list (assets/words_<lang>.txt) that begin with the text
public class SuggestionAdapter extends ArrayAdapter<String> {
    /**
     * Filled only in the constructor and afterwards only read, including from the filter thread;
     * keeps file order and duplicates.
     */
    private final List<String> words = new ArrayList<>();

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            FilterResults results = new FilterResults();
            List<String> found = startingWith(text);
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence text, FilterResults results) {
            clear();
            addAll((List<String>) results.values);
        }
    };

    public SuggestionAdapter(Context context, String word, String lang) {
        super(context, android.R.layout.simple_list_item_1);
        // A missing asset or read error is only logged: the adapter is still built, with whatever
        // lines were read, possibly none.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("words_" + lang + ".txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                words.add(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        addAll(startingWith(word));
    }

    private List<String> startingWith(CharSequence text) {
        List<String> found = new ArrayList<>();
        // Null or empty text gives no suggestions rather than the whole list. Matching is
        // case-sensitive and prefix-only: "學" keeps "學生" but not "大學".
        if (!TextUtils.isEmpty(text)) {
            for (String w : words) {
                if (w.startsWith(text.toString())) found.add(w);
            }
        }
        return found;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}

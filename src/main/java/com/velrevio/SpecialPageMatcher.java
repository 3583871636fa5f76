/*
 * Loads the prefix list from resources once, at construction. matches is true when the url starts
 * with any prefix, compared case-sensitively, and false when the list is empty.
 */
package com.velrevio;

import android.content.Context;

import com.app.core.res.R;

/**
 * Tells the browser's own pages by the prefixes of their addresses.
 */
public class SpecialPageMatcher {
    private final String[] prefixes;

    public SpecialPageMatcher(Context context) {
        prefixes = context.getResources().getStringArray(R.array.special_page_prefixes);
    }

    public boolean matches(String url) {
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) return true;
        }
        return false;
    }
}

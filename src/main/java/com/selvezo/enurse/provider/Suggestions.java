/*
 * Supplies search suggestions: getSuggestions returns a new MatrixCursor with the standard
 * SearchManager suggestion columns and no rows, so every caller gets an empty result.
 */
package com.selvezo.enurse.provider;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

public final class Suggestions {

    private Suggestions() {
    }

    /**
     * Any row added to such a cursor must give its values in this column order.
     */
    private static final String[] COLUMNS = new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
    };

    public static Cursor getSuggestions() {
        MatrixCursor cursor = new MatrixCursor(Suggestions.COLUMNS);
        return cursor;
    }

}

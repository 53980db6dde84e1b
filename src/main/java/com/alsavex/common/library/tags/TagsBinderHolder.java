/*
 * Exposes one static TagsBinder. getBinder reports an error through Logger when none is set, yet
 * still returns the field, so callers may get null.
 */
package com.alsavex.common.library.tags;

import com.alsavex.common.library.Logger;

import java.util.List;

public class TagsBinderHolder {
    final static private String TAG = TagsBinderHolder.class.getSimpleName();

    private static TagsBinder binder;

    public interface TagsBinder {
        void refresh();
        List<Integer> getSelectedIndices();
        int getSelectedCount();
        String formatTag(String tag);
        List<String> getFreeTextTags();
    }

    public static TagsBinder getBinder() {
        if (binder == null) {
            Logger.reportError(TAG, "binder not set.");
        }

        return binder;
    }
}

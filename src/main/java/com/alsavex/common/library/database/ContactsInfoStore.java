package com.alsavex.common.library.database;

import android.content.Context;

import com.couchbase.lite.QueryEnumerator;

/**
 * Contacts registered for sharing. This player-only build stores none (no self id, see SelfInfoStore).
 */
public class ContactsInfoStore {

    private static ContactsInfoStore sInstance;

    public static synchronized ContactsInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactsInfoStore();
        }
        return sInstance;
    }

    private ContactsInfoStore() {
    }

    // Returns null: there is no contacts database.
    public QueryEnumerator getQueryEnumeratorForView(String viewName, boolean descending) {
        return null;
    }
}

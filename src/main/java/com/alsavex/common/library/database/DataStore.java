/*
 * Base for the app's couchbase-backed stores. The constructor opens the database named after the
 * DatabaseType through one shared Manager, keeps one revision per document, then lets the subclass
 * create its views. Values go in and out as JSON maps made by Gson, so T must round-trip through
 * Gson. If opening fails the database stays null and createViews is skipped; get then throws,
 * while update and compact only log the error.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Logger;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A couchbase database holding one object of type T per id, stored as a Gson map.
 */
public abstract class DataStore<T> {

    protected static final String TAG = DataStore.class.getSimpleName();

    private static Manager sManager;

    protected Database mCBDataBase;
    private final Class<T> mClass;
    private final Gson mGson;

    /* One couchbase manager for all the databases of the process. */
    public static synchronized Manager getManagerSingleton(Context context) throws IOException {
        if (sManager == null) {
            // The application context keeps the shared Manager from holding on to the first
            // caller's activity.
            sManager = new Manager(new AndroidContext(context.getApplicationContext()), Manager.DEFAULT_OPTIONS);
        }
        return sManager;
    }

    protected DataStore(Context context, DatabaseType type, Class<T> clazz) {
        mClass = clazz;
        mGson = new Gson();

        try {
            // VIDEO_INFO_STORE, for example, opens "video_info_store"; Locale.ENGLISH keeps the
            // lower-casing the same whatever the device language.
            mCBDataBase = getManagerSingleton(context).getDatabase(type.name().toLowerCase(Locale.ENGLISH));

            // Keep only the latest revision of each document.
            mCBDataBase.setMaxRevTreeDepth(1);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Error getting database", e);
            mCBDataBase = null;
            return;
        }
        // Runs inside the base constructor, so subclass fields set in the subclass's own
        // constructor are not yet assigned when createViews runs.
        createViews();
    }

    /* Views used by this store. */
    protected abstract void createViews();

    public Database getCBDataBase() {
        return mCBDataBase;
    }

    // Return null if not found.
    public T get(String id) {
        Document document = mCBDataBase.getExistingDocument(id);
        if (document == null) {
            return null;
        }
        return fromJsonMap(document.getProperties());
    }

    public T getOrDefault(String id, T dflt) {
        T value = get(id);
        return value == null ? dflt : value;
    }

    public void update(String id, T value) {
        final Map<String, Object> properties = jsonMapFrom(value);
        try {
            // getDocument creates the document when the id is new. The updater clears all user
            // properties before adding the new map, so fields absent from value are removed, not
            // kept.
            mCBDataBase.getDocument(id).update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> userProperties = unsavedRevision.getUserProperties();
                    userProperties.clear();
                    userProperties.putAll(properties);
                    unsavedRevision.setUserProperties(userProperties);
                    return true;
                }
            });
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Update failed for id: " + id, e);
        }
    }

    public void compact() {
        Logger.logVerbose(TAG, "Compacting");
        try {
            mCBDataBase.compact();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Database compaction failed.", e);
        }
    }

    private Map<String, Object> jsonMapFrom(T value) {
        String asString = mGson.toJson(value);
        Map<String, Object> map = new HashMap<>();
        // The round trip through a string gives a plain map of JSON types; Gson reads numbers into
        // this raw map as Double, and fromJsonMap relies on Gson to turn them back into T's field
        // types.
        return mGson.fromJson(asString, map.getClass());
    }

    private T fromJsonMap(Map<String, Object> json) {
        return mGson.fromJson(mGson.toJson(json), mClass);
    }
}

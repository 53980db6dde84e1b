package com.alsavex.common.library.database;

/* The couchbase databases of the app; the database name is the lower-cased type name. */
public enum DatabaseType {
    VIDEO_INFO_STORE,
    TAG_STORE,
    TRIP_INFO_STORE,
    VIDEO_STATS_STORE
}

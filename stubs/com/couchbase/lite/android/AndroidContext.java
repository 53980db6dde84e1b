// Stand-in for couchbase-lite-android's AndroidContext (that Android part of Couchbase Lite is not served here; the served
// couchbase-lite-java-core does the database work): files dir, temp dir and an SQLite engine over the served sqlite-jdbc.
package com.couchbase.lite.android;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

    private final android.content.Context wrappedContext;
    private NetworkReachabilityManager networkReachabilityManager = new NetworkReachabilityManager() {
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    };

    public AndroidContext(android.content.Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return wrappedContext.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return JdbcStorageEngine::new;
    }

    @Override
    public String getUserAgent() {
        return "CouchbaseLite/1.4.0 (Android)";
    }
}

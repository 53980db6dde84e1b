/*
 * Keeps the device's most recent location for the app and refreshes it on demand. A lazily built
 * singleton starts connecting a Google Play services client at construction. Reads take the fused
 * last location while that client is connected, and the passive provider's last fix otherwise. A
 * missing fix, or one 15 minutes old or older, triggers a one-shot request whose answer arrives
 * later on the main looper. Every non-null fix is kept in lastLocation under lock and also written
 * to app preferences as latitude/longitude JSON, and getLocation reports only fixes at most one
 * hour old.
 */
package com.alsavex.common.library.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Keep;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.Date;

public class LocationHandler {
    private static LocationHandler instance;
    /**
     * Newest non-null fix seen; guarded by lock because updates arrive on the main looper while
     * reads may run on an AsyncTask thread.
     */
    private Location lastLocation;
    private GoogleApiClient apiClient;
    private LocationManager locationManager;
    private Context context;
    private final Object lock = new Object();
    private Gson gson = new Gson();

    /**
     * Synchronized so that two first callers cannot build two handlers and connect two clients.
     */
    public static synchronized LocationHandler getInstance() {
        if (instance == null) {
            instance = new LocationHandler(CommonApplicationDelegate.getInstance().context);
        }
        return instance;
    }

    private static final String TAG = LocationHandler.class.getSimpleName();

    private LocationHandler(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        apiClient = new GoogleApiClient.Builder(CommonApplicationDelegate.getContext()).addConnectionCallbacks(new
                GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Logger.logVerbose(TAG, "GoogleAPIClient connected");
                        // Once connected, a refresh runs at once, so a fix can be requested before
                        // any caller asks.
                        refreshLocation();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Logger.logVerbose(TAG, "GoogleAPIClient connection suspended");
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Logger.logVerbose(TAG, "GoogleAPIClient connect failed");
            }
        }).addApi(LocationServices.API).build();
        // connect returns before the connection exists; until onConnected fires, reads fall back
        // to LocationManager.
        apiClient.connect();
    }

    public Location getLocation() {
        Logger.logVerbose(TAG, "getLastLocation");
        Location lastlocation = fetchLastLocation();
        // Starts a refresh for a missing fix or one 15 minutes old or older, but does not wait;
        // its answer only reaches later calls.
        refreshLocationIfStale(lastlocation, 15 * 60 * 1000);
        // Example: a fix 40 minutes old is returned and also triggers a refresh; one 70 minutes
        // old triggers a refresh and yields null. The fix may be an older stored one when both
        // providers returned null.
        if (lastlocation == null || (System.currentTimeMillis() - lastlocation.getTime()) > 60 * 60 * 1000) {
            return null;
        }
        return lastlocation;
    }

    public void refreshLocationAsync() {
        // Runs refreshLocation off the calling thread; any update request it makes still delivers
        // its result on the main looper.
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                refreshLocation();
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    public void refreshLocation() {
        Logger.logVerbose(TAG, "refreshLocation");
        refreshLocationIfStale(fetchLastLocation(), 15 * 60 * 1000);
    }

    private Location fetchLastLocation() {
        Logger.logVerbose(TAG, "getLastLocationInternal");
        // Reconnects whenever the client is neither connected nor connecting, for example after a
        // failed or suspended connection.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            Logger.logVerbose(TAG, "apiclient not yet connected");
            apiClient.connect();
        }
        Location location;
        if (apiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            logLocation("apiclient", location);
        } else {
            // The passive provider only reports fixes that other providers or apps have already
            // obtained; it does not start a sensor itself.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            logLocation("local", location);
        }
        // Storing and reading under one lock (Java monitors are reentrant, so storeLocation can
        // take it again) makes the returned value include this fix; a null fix changes nothing,
        // and the previously kept one, possibly null, is returned.
        synchronized (lock) {
            storeLocation(location);
            if (location == null) {
                Logger.logVerbose(TAG, "returning old location");
            }
            return lastLocation;
        }
    }

    private void refreshLocationIfStale(Location location, long timeout) {
        Logger.logVerbose(TAG, "refreshLocationInternal");
        // Refreshes when there is no fix or its age is at or above timeout; with 900000 ms, a fix
        // exactly 15 minutes old is refreshed.
        if (location == null || (System.currentTimeMillis() - location.getTime()) >= timeout) {
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                Logger.logVerbose(TAG, "apiclient not yet connected");
                apiClient.connect();
            }
            // Checked again because a connect just issued leaves the client connecting, not
            // connected, so this call takes the LocationManager branch.
            if (apiClient.isConnected()) {
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // One update, expiring after 60 seconds, with zero intervals so the first
                // available fix is delivered as soon as possible.
                request.setNumUpdates(1);
                request.setExpirationDuration(60 * 1000);
                request.setInterval(0);
                request.setFastestInterval(0);
                // requestLocationUpdates can throw, for example a SecurityException without
                // location permission; the error is logged and no update arrives.
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            logLocation("refreshed apiclient location", location);
                            storeLocation(location);
                        }
                    }, Looper.getMainLooper());
                } catch (Exception ex) {
                    Logger.logErrorWithThrowable(TAG, "Error in requestLocationUpdates", ex);
                }
            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Lets LocationManager choose a provider that meets fine accuracy and deliver a
                // single fix.
                locationManager.requestSingleUpdate(criteria, new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        logLocation("refreshed local location", location);
                        storeLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Logger.logVerbose(TAG, "onStatusChanged");
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Logger.logVerbose(TAG, "onProviderEnabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Logger.logVerbose(TAG, "onProviderDisabled");
                    }
                }, Looper.getMainLooper());
            }
        } else {
            // A fix younger than timeout needs no request.
            Logger.logVerbose(TAG, "Discarding location request");
        }
    }

    private void storeLocation(Location location) {
        // Null fixes are ignored so that a missing answer never erases the last good location.
        if (location != null) {
            synchronized (lock) {
                lastLocation = location;
            }
            LatLong latLong = new LatLong();
            latLong.latitude = location.getLatitude();
            latLong.longitude = location.getLongitude();
            // Stored as JSON such as {"latitude":47.6,"longitude":-122.3} under a fixed key; only
            // the coordinates are kept, not time or accuracy.
            AppPreferences.getInstance(context).setString("country_level_location_v2", gson.toJson(latLong));
        }
    }

    public boolean hasLastKnownLocation() {
        // Queries the passive provider directly, ignoring lastLocation and the fused client, so
        // this can be false even when getLocation returns a fix.
        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null;
    }

    private static void logLocation(String provider, Location location) {
        if (location == null) {
            Logger.logVerbose(TAG, provider + " " + "null location");
        } else {
            Date fixTime = new Date(location.getTime());
            Logger.logVerbose(TAG, provider + " " + "location: " + location + " fixtime: " + fixTime);
        }
    }

    @Keep
    private static class LatLong {
        double latitude;
        double longitude;
    }
}

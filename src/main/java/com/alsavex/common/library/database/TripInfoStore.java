/*
 * Singleton DataStore of TripInfo documents. The id of the current trip is kept separately in
 * AppPreferences under CURRENT_TRIP_PREFS_KEY. Trip mode counts as on only while that trip exists
 * and has at least one follower.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;

public class TripInfoStore extends DataStore<TripInfo> {

    public static final String CURRENT_TRIP_PREFS_KEY = "current_trip_v1";

    private static TripInfoStore sInstance = null;

    /**
     * Returns null when the database is unavailable. The instance is discarded in that case, so
     * the next call tries again.
     */
    public static synchronized TripInfoStore getInstance() {
        if(sInstance == null) {
            Context context = CommonApplicationDelegate.getContext();
            sInstance = new TripInfoStore(context);
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }

        return sInstance;
    }

    private TripInfoStore(Context context) {
        super(context, DatabaseType.TRIP_INFO_STORE, TripInfo.class);
    }

    @Override
    protected void createViews() {
    }

    public TripInfo getCurrentTrip() {
        String currentTripId = AppPreferences.getInstance(CommonApplicationDelegate.getContext()).getString(CURRENT_TRIP_PREFS_KEY, "");

        TripInfo tripInfo;
        // An empty stored id means there is no current trip.
        if(!currentTripId.isEmpty()) {
            tripInfo = get(currentTripId);
        } else {
            tripInfo = null;
        }

        return tripInfo;
    }

    public void updateCurrentTrip(TripInfo tripInfo) {
        Logger.logDebug(TAG, "Updated tripinfo " + tripInfo);
        // The document is written first and only then recorded as current.
        update(tripInfo.id, tripInfo);
        AppPreferences.getInstance(CommonApplicationDelegate.getContext()).setString(CURRENT_TRIP_PREFS_KEY, tripInfo.id);
    }

    public boolean isTripModeOn() {
        return isValid(getCurrentTrip());
    }

    public static boolean isValid(TripInfo tripInfo) {
        return tripInfo != null && tripInfo.followerCommunicationIdList != null && tripInfo.followerCommunicationIdList.size() > 0;
    }

    public void endCurrentTrip() {
        // Clears only the stored id. The trip document itself stays in the store.
        AppPreferences.getInstance(CommonApplicationDelegate.getContext()).setString(CURRENT_TRIP_PREFS_KEY, "");
    }

}

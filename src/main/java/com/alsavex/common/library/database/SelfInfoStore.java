package com.alsavex.common.library.database;

import android.content.Context;

/**
 * Identity of this user for sharing. This player-only build has no account, so the id is empty.
 */
public class SelfInfoStore {

    public static String getSelfCommunicationId(Context context) {
        return "";
    }
}

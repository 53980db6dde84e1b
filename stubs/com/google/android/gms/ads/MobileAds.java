// Stand-in for Google Mobile Ads' MobileAds (Play services; not served by any registry here): shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}

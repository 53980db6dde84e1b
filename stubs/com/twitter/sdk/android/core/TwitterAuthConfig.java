// Stand-in for Twitter Kit's TwitterAuthConfig (not served by any registry here): inert.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}

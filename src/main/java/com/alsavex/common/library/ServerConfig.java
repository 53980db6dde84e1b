/*
 * Loads backend settings once from ResourceProperties into a lazily created shared instance and
 * exposes some of them through getters. The constructor reads each key and parses booleans with
 * Boolean.parseBoolean, so any value other than "true" in any letter case, including a missing
 * key, becomes false. It then derives baseUrl from the host and an optional port. Several fields
 * are loaded here but have no getter in this class.
 */
package com.alsavex.common.library;

import com.alsavex.common.library.widgets.ResourceProperties;

import java.util.Properties;

public class ServerConfig {
    /**
     * This initializer runs before the constructor body, which always replaces host with the
     * AWS_HOST property; Properties.getProperty returns null if that key is missing.
     */
    private String host = "203.0.113.10";
    private int timeout = 240;

    private static ServerConfig instance;

    private String identityPoolId;
    private String mobileAnalyticsAppId;
    private String twitterKey;
    private String twitterSecret;
    private String feedbackTableName;
    private String xmppDomain;
    private Boolean useHttps;
    private String servicePort;
    private Boolean showSelfGroupMessages;
    private String baseHost;
    private String baseUrl;

    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }

        return instance;
    }

    private ServerConfig() {
        Properties properties = ResourceProperties.getProperties();

        host = properties.getProperty("AWS_HOST");
        identityPoolId = properties.getProperty("AWS_IDENTITY_POOL_ID");
        mobileAnalyticsAppId = properties.getProperty("AWS_MOBILE_ANALYTICS_APP_ID");
        twitterKey = properties.getProperty("TWITTER_KEY");
        twitterSecret = properties.getProperty("TWITTER_SECRET");
        feedbackTableName = properties.getProperty("AWS_DYNAMO_DB_FEEDBACK_TABLE_NAME");
        xmppDomain = properties.getProperty("XMPP_DOMAIN_NAME");
        useHttps = Boolean.parseBoolean(properties.getProperty("BACKEND_SERVICE_USE_HTTPS"));
        servicePort = properties.getProperty("BACKEND_SERVICE_PORT");
        showSelfGroupMessages = Boolean.parseBoolean(properties.getProperty("SHOW_SELF_GROUP_MESSAGES"));

        // baseHost always holds the bare host, without any port.
        baseHost = host;

        // BACKEND_SERVICE_PORT must exist in the properties, because isEmpty is called on its
        // value. An empty value leaves baseUrl equal to the host; for example, host "api" with
        // port "8080" gives "api:8080".
        if (servicePort.isEmpty()) {
            baseUrl = host;
        } else {
            baseUrl = host + ":" + servicePort;
        }
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getMobileAnalyticsAppId() {
        return mobileAnalyticsAppId;
    }

    public String getTwitterKey() {
        return twitterKey;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public String getFeedbackTableName() {
        return feedbackTableName;
    }
}

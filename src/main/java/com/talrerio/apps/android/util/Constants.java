/*
 * Holds shared string keys and values: parameter names used for the install referrer and outgoing
 * requests, the default referrer for installs without one, and one base API address per
 * environment.
 */
package com.talrerio.apps.android.util;

/**
 * Constants for the app.
 */

public interface Constants {
    public static final String CAMPAIGN_PARAM = "utm_campaign";
    public static final String TOKEN_PARAM = "utm_source";
    public static final String INSTALL_REFERRER = "referrer";
    public static final String TOKEN = "at";
    public static final String CID = "cid";
    public static final String PHONE_NUMBER = "mdn";
    public static final String ANDROID_DEVICE_ID = "androidid";
    public static final String TELEPHONY_DEVICE_ID = "phoneid";
    public static final String PACKAGE_NAME = "packageName";

    /**
     * Returned when no referrer has been stored, so parsing it yields utm_campaign with the value
     * Organic.
     */
    public static final String ORGANIC_REFERRER = "utm_campaign=Organic";
    public static final String API_URI_PROD = "http://api.appvendor.example/rest/";
    public static final String API_URI_QA = "http://betaapi.appvendor.example/rest/";
    public static final String API_URI_DEV = "http://10.0.2.2:8080/open/rest/";
}

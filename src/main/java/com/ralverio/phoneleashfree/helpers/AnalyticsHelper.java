/*
 * Sends analytics events and the user ID to Firebase Analytics, then writes a matching line to the
 * app log. Any exception is caught and logged, so callers never see a failure from these methods.
 */
package com.ralverio.phoneleashfree.helpers;

import android.content.Context;
import android.os.Bundle;

import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Small wrapper around {@link FirebaseAnalytics} so all logEvent call sites
 * do the same exception handling.
 */
public class AnalyticsHelper {

    public static void logEvent(Context context, String eventName) {
        // Passing null parameters keeps the log line to the event name alone.
        logEvent(context, eventName, null);
    }

    public static void logEvent(Context context, String eventName, Bundle params) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
            // Reached only if logEvent returned without throwing; the Bundle's own string form is
            // appended when one was given.
            PhoneLeashLogger.log("Analytics: " + eventName + (params != null ? " " + params : ""));
        } catch (Exception e) {
            PhoneLeashLogger.log("Analytics: failed to log " + eventName + ": " + e.getMessage());
        }
    }

    public static void setUserId(Context context, String userId) {
        try {
            FirebaseAnalytics.getInstance(context).setUserId(userId);
            PhoneLeashLogger.log("Analytics: setUserId " + userId);
        } catch (Exception e) {
            PhoneLeashLogger.log("Analytics: failed to setUserId: " + e.getMessage());
        }
    }
}

package com.ralverio.phoneleashfree;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

/**
 * Background service, run in the foreground with its notification. It watches the call log and
 * sends call notices to the forwarding destination.
 */
public class PhoneLeashService extends Service {
    public static String appVersion;
    private static ContentObserver callLogObserver = null;

    public static void startForeground(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, PhoneLeashService.class));
    }

    /**
     * Registers the call-log observer once, when READ_CALL_LOG is granted.
     */
    public static synchronized void tryRegisterCallLogObserver(final Context context) {
        if (callLogObserver != null
                || !PhoneLeashHelpers.isPermissionGranted(context, Manifest.permission.READ_CALL_LOG)) {
            return;
        }
        callLogObserver = new ContentObserver(null) {
            // Only calls newer than the newest one at registration, and than the last announced
            private long lastCallId = newestCallId(context);

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                try (Cursor c = newestCall(context)) {
                    if (c == null || !c.moveToFirst() || c.getLong(0) <= lastCallId) return;
                    lastCallId = c.getLong(0);
                    sendCallNotice(context, c.getInt(1), c.getString(2));
                }
            }
        };
        context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        PhoneLeashLogger.log("PhoneLeashService: call log observer registered");
    }

    private static Cursor newestCall(Context context) {
        return context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.NUMBER },
                null, null, CallLog.Calls.DATE + " DESC");
    }

    private static long newestCallId(Context context) {
        try (Cursor c = newestCall(context)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private static void sendCallNotice(final Context context, int type, String number) {
        PLSettings settings = PLApplication.getSettings();
        if (settings.isAppPaused() || (settings.isTrialExpired(context) && !settings.isLicensed())) return;
        final String notice;
        if (type == CallLog.Calls.MISSED_TYPE && settings.isMissedCallNotification()) {
            notice = "Missed call from " + number;
        } else if (type == CallLog.Calls.INCOMING_TYPE && settings.isIncomingCallNotification()) {
            notice = "Incoming call from " + number;
        } else if (type == CallLog.Calls.OUTGOING_TYPE && settings.isOutgoingCallNotification()) {
            notice = "Outgoing call to " + number;
        } else {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String error = PhoneLeashHelpers.sendToDestination(context, "PhoneLeash", notice, notice);
                PhoneLeashLogger.log("PhoneLeashService: " + notice + ": " + (error == null ? "sent" : error));
            }
        }).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tryRegisterCallLogObserver(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(PhoneLeashHelpers.NOTIFICATION_ID, PhoneLeashHelpers.buildNotification(this,
                PLApplication.getSettings().isAppPaused() ? "Paused: nothing is forwarded" : "Forwarding is on"));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

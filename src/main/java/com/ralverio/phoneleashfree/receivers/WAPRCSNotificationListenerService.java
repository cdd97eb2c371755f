package com.ralverio.phoneleashfree.receivers;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PLSettings;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

/**
 * The listener the user grants notification access to from the setup wizard. It forwards
 * WhatsApp's message notifications as the WhatsApp page's toggles say, under the same rules as
 * texts; other apps' notifications are left alone.
 */
public class WAPRCSNotificationListenerService extends NotificationListenerService {
    static final String WHATSAPP = "com.whatsapp";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (!WHATSAPP.equals(sbn.getPackageName()) || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        PLSettings settings = PLApplication.getSettings();
        Bundle extras = notification.extras;
        boolean group = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION);
        if (!settings.isWap_forwarding() || (group && !settings.isWapGroup_forwarding())) return;
        final String from = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));
        final String text = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT));
        String reason = PhoneLeashReceiver.whyNotForwarded(this, text, false);
        if (reason != null) {
            PhoneLeashLogger.log("WAPRCSNotificationListenerService: not forwarded: " + reason);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String error = PhoneLeashHelpers.sendToDestination(getApplicationContext(), from, "WhatsApp from " + from, text);
                PhoneLeashLogger.log("WAPRCSNotificationListenerService: WhatsApp from " + from + ": " + (error == null ? "forwarded" : error));
            }
        }).start();
    }
}

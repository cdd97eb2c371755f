package com.ralverio.phoneleashfree.receivers;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PLSettings;
import com.ralverio.phoneleashfree.helpers.PhoneLeashMessage;

/**
 * The listener the user grants notification access to from the setup wizard. It forwards
 * WhatsApp's message notifications as the WhatsApp page's toggles say, under the same rules as
 * texts; other apps' notifications are left alone.
 */
public class WAPRCSNotificationListenerService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (!"com.whatsapp".equals(sbn.getPackageName()) || (notification.flags & (Notification.FLAG_GROUP_SUMMARY | Notification.FLAG_ONGOING_EVENT)) != 0) return;
        PLSettings settings = PLApplication.getSettings();
        Bundle extras = notification.extras;
        boolean group = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION);
        if (!settings.isWap_forwarding() || (group && !settings.isWapGroup_forwarding())) return;
        String text = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT));
        PhoneLeashMessage message = new PhoneLeashMessage(String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)),
                sbn.getKey(), text, 0);
        PhoneLeashReceiver.forward(this, message, "WhatsApp from ", PhoneLeashReceiver.whyNotForwarded(this, text, false), false);
    }
}

package com.ralverio.phoneleashfree.receivers;

import android.service.notification.NotificationListenerService;

/**
 * The listener the user grants notification access to from the setup wizard.
 */
public class WAPRCSNotificationListenerService extends NotificationListenerService {
}

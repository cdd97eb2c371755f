package com.ralverio.phoneleashfree.receivers;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

import okhttp3.Response;

/**
 * Receives the push token from Firebase Cloud Messaging and registers it with the server.
 */
public class PLFcmListenerService extends FirebaseMessagingService {

    public static void getFcmToken(final Context context) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    PhoneLeashLogger.log("PLFcmListenerService.getFcmToken(): " + task.getException());
                    return;
                }
                final String token = task.getResult();
                new Thread(new Runnable() {
                    public void run() {
                        register(context, token);
                    }
                }).start();
            });
        } catch (Exception e) {
            PhoneLeashLogger.log("PLFcmListenerService.getFcmToken(): " + e);
        }
    }

    @Override
    public void onNewToken(String token) {
        register(getApplicationContext(), token);
    }

    /**
     * Stores the token as the registration id and posts it to the server; a 200 answer marks the
     * device registered. Blocks, so call it off the main thread.
     */
    static void register(Context context, String token) {
        PLApplication.getSettings().setTrialRegistrationId(token);
        Response response = PhoneLeashHelpers.postFormToUrl(context.getString(R.string.appengine_url) + "/pr",
                PhoneLeashHelpers.getBaseJson(context));
        if (response != null) {
            if (response.code() == 200) PLApplication.getSettings().setRegisteredWithC2DM(true);
            response.close();
        }
        PhoneLeashLogger.log("PLFcmListenerService.register(): " + (response != null ? response.code() : "null"));
    }
}

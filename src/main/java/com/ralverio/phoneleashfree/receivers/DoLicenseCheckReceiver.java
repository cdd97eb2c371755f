package com.ralverio.phoneleashfree.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

import okhttp3.Response;

/**
 * Asks the server whether this phone holds a licence, on ACTION_DO_LICENSE_CHECK.
 */
public class DoLicenseCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!PLConstants.ACTION_DO_LICENSE_CHECK.equals(intent.getAction())) return;
        new Thread(new Runnable() {
            public void run() {
                getLicenseFromServer(context.getApplicationContext());
            }
        }).start();
    }

    /**
     * Stores the server's answer: licensed only on a 200 answer that says so. When the server
     * can't be reached the stored answer stays. Blocks, so call it off the main thread.
     */
    public static void getLicenseFromServer(Context context) {
        Response response = PhoneLeashHelpers.postFormToUrl(context.getString(R.string.appengine_url) + "/license",
                PhoneLeashHelpers.getBaseJson(context));
        if (response == null) return;
        try {
            PLApplication.getSettings().setLicensed(response.code() == 200
                    && response.body().string().trim().equals("licensed"));
        } catch (Exception e) {
            PhoneLeashLogger.log("DoLicenseCheckReceiver.getLicenseFromServer(): " + e);
        } finally {
            response.close();
        }
    }
}

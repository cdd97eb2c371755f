package com.ralverio.phoneleashfree;

import android.app.Application;

import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

/**
 * Holds the one PLSettings instance and points the logger at the files directory.
 */
public class PLApplication extends Application {
    private static PLSettings settings;

    public static PLSettings getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new PLSettings(this);
        PhoneLeashLogger.LOGGER_ROOT = getFilesDir().getAbsolutePath();
        PhoneLeashService.appVersion = PhoneLeashHelpers.getAppVersionName(this);
    }
}

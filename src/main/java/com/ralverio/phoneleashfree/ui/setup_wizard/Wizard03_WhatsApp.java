/*
 * Setup wizard page for WhatsApp notification forwarding. Two checkboxes mirror the primary and
 * group-chat forwarding settings: onFormInit loads them and onSaveChanges writes them back.
 * onCreateView binds the checkboxes. On Android 12 and later, when the Android System Intelligence
 * package is present, it also wires a button that walks a chain of settings screens through
 * tryLaunch and stops at the first one that opens. Otherwise the button and its reminder text are
 * hidden. onFormInit reads the fields bound in onCreateView, so the view must be created first.
 * Under OTP-only forwarding the group checkbox is forced off and locked.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.widget.CheckBox;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.R;

public class Wizard03_WhatsApp extends WizardFragmentBase {

    /**
     * Bound in onCreateView; mirrors the primary WhatsApp forwarding setting and stays editable in
     * every mode.
     */
    private CheckBox wapForwarding;
    /**
     * Mirrors the group-chat forwarding setting; onFormInit forces it unchecked and disabled while
     * OTP-only forwarding is on.
     */
    private CheckBox wapGroupForwarding;

    // Android System Intelligence package.
    private static final String ASI_PACKAGE = "com.google.android.as";

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.wizard_03_notif2_whatsapp, null);

        com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_whatsapp_screen_viewed");

        wapForwarding = (CheckBox) view.findViewById(R.id.wapForwarding);
        wapGroupForwarding = (CheckBox) view.findViewById(R.id.wapGroupForwarding);

        // The notifications shortcut is only offered on Android 12+ with Android System Intelligence installed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && isAsiInstalled()) {
            view.findViewById(R.id.open_notifications_button).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Try the notification assistant screen first, then fall back to broader settings screens.
                    com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03_WhatsApp: Open Notifications clicked");
                    com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_open_notifications_clicked");
                    // tryLaunch returns false only on ActivityNotFoundException, so each fallback
                    // runs only when the screen before it has no handler. For example, a device
                    // without the assistant screen but with NOTIFICATION_SETTINGS opens the latter
                    // and never reaches ACTION_SETTINGS.
                    if (!tryLaunch("android.settings.NOTIFICATION_ASSISTANT_SETTINGS")) {
                        com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03_WhatsApp: ASSISTANT settings unavailable, trying general NOTIFICATION_SETTINGS");
                        if (!tryLaunch("android.settings.NOTIFICATION_SETTINGS")) {
                            com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03_WhatsApp: NOTIFICATION_SETTINGS unavailable, falling back to ACTION_SETTINGS");
                            // Last resort; its result is ignored, so if even the main settings
                            // screen has no handler the tap only logs.
                            tryLaunch(android.provider.Settings.ACTION_SETTINGS);
                        }
                    }
                }
            });
        } else {
            // Below Android 12, or without the package, both the reminder and the button are
            // hidden, so no click listener is ever attached.
            view.findViewById(R.id.wap_otp_reminder).setVisibility(android.view.View.GONE);
            view.findViewById(R.id.open_notifications_button).setVisibility(android.view.View.GONE);
        }

        return view;
    }

    // Returns true if the Android System Intelligence package is installed.
    private boolean isAsiInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false; flags of 0 ask for no extra info.
            getContext().getPackageManager().getPackageInfo(ASI_PACKAGE, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Launches an intent; returns false instead of crashing when the device has no
    // handler for it.
    private boolean tryLaunch(String action) {
        try {
            startActivity(new android.content.Intent(action));
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03_WhatsApp: " + action + " not available: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onFormInit() {
        wapForwarding.setChecked(PLApplication.getSettings().isWap_forwarding());
        wapGroupForwarding.setChecked(PLApplication.getSettings().isWapGroup_forwarding());

        // OTP-only forwarding lockdown on the secondary WhatsApp group-chat toggle (primary toggle untouched).
        if(PLApplication.getSettings().otpOnlyForwarding()) {
            // Unchecking before disabling means onSaveChanges will store false for group
            // forwarding, overriding whatever was saved before.
            wapGroupForwarding.setChecked(false);
            wapGroupForwarding.setEnabled(false);
        }
    }

    @Override
    protected void onSaveChanges() {
        // Writes the checkbox states as displayed; under OTP-only the group value saved is the
        // false forced in onFormInit.
        PLApplication.getSettings().setWap_forwarding(wapForwarding.isChecked());
        PLApplication.getSettings().setWapGroup_forwarding(wapGroupForwarding.isChecked());
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Nothing on this page can be invalid, so it never blocks moving on.
        return true;
    }

}

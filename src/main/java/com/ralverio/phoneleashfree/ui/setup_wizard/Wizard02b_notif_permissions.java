/*
 * Setup wizard page with two optional steps: exempting the app from battery optimization, shown
 * only on API 29 and up, and granting READ_CONTACTS. Each button opens the matching system
 * settings screen or permission request. updateCheckmarks then re-reads the real state from the
 * system on resume, after any permission result and on form init, and shows a checkmark for each
 * item that is in place. Two flags limit each grant analytics event to one per fragment instance.
 * Nothing is saved from this page.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.AnalyticsHelper;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

public class Wizard02b_notif_permissions extends WizardFragmentBase {

    /**
     * Results are not filtered by this code; any permission result triggers a full recheck.
     */
    private static final int REQ_CODE_CONTACTS = 20;
    /**
     * Null until onCreateView runs; updateCheckmarks returns early while it is null, so calling it
     * before the view exists is harmless.
     */
    private View rootView;
    // Log each permission grant only once per fragment instance.
    private boolean batteryOptGrantedLogged = false;
    private boolean contactsGrantedLogged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_02b_notif_permission, null);
        AnalyticsHelper.logEvent(getContext(), "setup_battery_screen_viewed");

        // Battery optimization section (API 29+ only)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 both the section and its message are hidden, and updateCheckmarks also
            // skips the battery checkmark on those versions.
            rootView.findViewById(R.id.battery_section).setVisibility(View.GONE);
            rootView.findViewById(R.id.battery_optimization_message).setVisibility(View.GONE);
        } else {
            TextView batteryMessage = (TextView) rootView.findViewById(R.id.battery_optimization_message);
            // The string resource is parsed as HTML, so any markup it contains shows as styled
            // text.
            batteryMessage.setText(Html.fromHtml(getString(R.string.w02_battery_opt_perm_title), Html.FROM_HTML_MODE_LEGACY));
        }

        // Contacts permission section
        TextView contactsMessage = (TextView) rootView.findViewById(R.id.contacts_permission_message);
        contactsMessage.setText(Html.fromHtml(getString(R.string.w02b_contacts_perm_title), Html.FROM_HTML_MODE_LEGACY));

        Button batteryOptimizationButton = (Button) rootView.findViewById(R.id.battery_optimization_button);
        batteryOptimizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneLeashLogger.log("Wizard02b: Battery optimization clicked");
                // Opens the system list of battery optimization settings, where the user picks
                // this app. No result comes back, so the checkmark is refreshed by onResume when
                // the user returns.
                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            }
        });

        Button contactsButton = (Button) rootView.findViewById(R.id.contacts_permission_button);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneLeashLogger.log("Wizard02b: Show sender names clicked");
                AnalyticsHelper.logEvent(getContext(), "setup_contacts_clicked");
                // If the permission is already granted, no request is made and only the checkmark
                // is refreshed.
                if (PhoneLeashHelpers.isPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS)) {
                    updateCheckmarks();
                } else {
                    // The user's answer comes back through onRequestPermissionsResult below.
                    requestPermissions(PhoneLeashHelpers.getContactsRuntimePermissions(), REQ_CODE_CONTACTS);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores the result arrays and re-queries the permission itself, so a grant made any
        // other way is also shown.
        updateCheckmarks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is the only point that picks up a change made on the battery settings screen.
        updateCheckmarks();
    }

    private void updateCheckmarks() {
        if (rootView == null) return;

        // Battery optimization (API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Returns true once the app is exempt from battery optimization; the checkmark shows
            // in that case.
            boolean batteryOptDisabled = isBatteryOptimizationDisabled();
            TextView batteryCheck = (TextView) rootView.findViewById(R.id.battery_optimization_check);
            batteryCheck.setVisibility(batteryOptDisabled ? View.VISIBLE : View.GONE);
            // A later revoke and re-grant in the same fragment instance does not log the event
            // again, because the flag is never reset.
            if (batteryOptDisabled && !batteryOptGrantedLogged) {
                batteryOptGrantedLogged = true;
                AnalyticsHelper.logEvent(getContext(), "setup_battery_opt_granted");
            }
        }

        // Contacts
        boolean contactsGranted = PhoneLeashHelpers.isPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS);
        // The checkmark follows the current permission state both ways, hiding again if contacts
        // access is revoked.
        TextView contactsCheck = (TextView) rootView.findViewById(R.id.contacts_permission_check);
        contactsCheck.setVisibility(contactsGranted ? View.VISIBLE : View.GONE);
        if (contactsGranted && !contactsGrantedLogged) {
            contactsGrantedLogged = true;
            AnalyticsHelper.logEvent(getContext(), "setup_contacts_granted");
        }
    }

    private boolean isBatteryOptimizationDisabled() {
        // isIgnoringBatteryOptimizations is available from API 23; the callers here reach it only
        // on API 29 and up.
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // The checkmarks are informational only; this screen never
        // blocks the wizard.
        return true;
    }

    @Override
    protected void onFormInit() {
        // toggle checkmarks
        updateCheckmarks();
    }

    @Override
    protected void onSaveChanges() {
        // No settings to persist on this screen
    }
}

/*
 * Setup wizard page where the user picks which events to forward: incoming and outgoing messages,
 * missed, incoming and outgoing calls, boot-up and low battery. The three call checkboxes are
 * gated by READ_CALL_LOG through updateCallFeaturesState. That method runs from onFormInit,
 * onResume and the permission result, so their enabled and checked state is re-derived from the
 * current grant each time. The enable button requests the permission, and a grant also registers
 * the service's call-log observer. OTP-only forwarding locks the page down, and onSaveChanges
 * stores every checkbox and posts the settings to the server on a background thread.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashService;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.google.gson.JsonObject;

import okhttp3.Response;

public class Wizard03_select_notifs extends WizardFragmentBase {

    /**
     * Matched in onRequestPermissionsResult; results with any other request code fall through the
     * switch untouched.
     */
    private static final int REQ_CODE_CALL_LOG = 40;

    private CheckBox incomingMessages;
    private CheckBox outgoingMessages;
    private CheckBox missedCalls;
    private CheckBox incomingCalls;
    private CheckBox outgoingCalls;
    private CheckBox bootupNotifications;
    private CheckBox lowBattery;
    private TextView callPermissionCheck;
    /**
     * Kept so updateCallFeaturesState can tell whether the view has been built; it returns early
     * while this is null.
     */
    private View rootView;

    // The call-features granted analytics event is logged only once per fragment instance.
    private boolean callFeaturesGrantedLogged = false;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.wizard_03_select_notifs, null);
        rootView = view;

        com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_notifs_screen_viewed");

        incomingMessages = (android.widget.CheckBox) view.findViewById(R.id.incomingMessages);
        outgoingMessages = (android.widget.CheckBox) view.findViewById(R.id.outgoingMessages);
        missedCalls = (android.widget.CheckBox) view.findViewById(R.id.missedCalls);
        incomingCalls = (android.widget.CheckBox) view.findViewById(R.id.incomingCalls);
        outgoingCalls = (android.widget.CheckBox) view.findViewById(R.id.outgoingCalls);
        bootupNotifications = (android.widget.CheckBox) view.findViewById(R.id.bootupNotifications);
        lowBattery = (android.widget.CheckBox) view.findViewById(R.id.lowBattery);

        // Call-features section: READ_CALL_LOG is only requested from the user's tap on the enable button.
        android.widget.TextView callPermissionMessage = (android.widget.TextView) view.findViewById(R.id.call_permission_message);
        // The title string is parsed as HTML so markup inside it renders as styled text.
        callPermissionMessage.setText(android.text.Html.fromHtml(getString(R.string.w03_call_features_perm_title), android.text.Html.FROM_HTML_MODE_LEGACY));
        callPermissionCheck = (android.widget.TextView) view.findViewById(R.id.call_permission_check);
        android.widget.Button callEnableButton = (android.widget.Button) view.findViewById(R.id.call_permission_button);

        // OTP-only forwarding lockdown - disable call permission button when OTP only
        if(PLApplication.getSettings().otpOnlyForwarding()) {
            // Dimmed as well as disabled so the locked state is visible; the listener below is
            // still attached but cannot fire while the button is disabled.
            callEnableButton.setEnabled(false);
            callEnableButton.setAlpha(0.5f);
        }

        callEnableButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03: Enable call features clicked");
                com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_call_features_clicked");
                // Already granted: re-sync the rows instead of asking again.
                if (PhoneLeashHelpers.isPermissionGranted(getContext(), android.Manifest.permission.READ_CALL_LOG)) {
                    updateCallFeaturesState();
                    return;
                }
                // The permissions to request come from PhoneLeashHelpers; the answer is delivered
                // to onRequestPermissionsResult under REQ_CODE_CALL_LOG.
                requestPermissions(PhoneLeashHelpers.getCallLogRuntimePermissions(), REQ_CODE_CALL_LOG);
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_CODE_CALL_LOG: {
                // Re-checks READ_CALL_LOG directly rather than reading grantResults, so the
                // decision matches the live permission state.
                if (PhoneLeashHelpers.isPermissionGranted(getContext(), android.Manifest.permission.READ_CALL_LOG)) {
                    // Register the call-log observer as soon as the permission is granted.
                    PhoneLeashService.tryRegisterCallLogObserver(getContext().getApplicationContext());
                }
                // Runs whether the user granted or denied, so the call rows end up enabled or
                // locked to match.
                updateCallFeaturesState();
            } break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the call-features section on every resume, not only on a permission callback.
        updateCallFeaturesState();
    }

    // Single source of truth for the call-features section: enables the call rows iff
    // READ_CALL_LOG is granted, and keeps the on-screen check indicator in sync with the real
    // permission state.
    private void updateCallFeaturesState() {
        // Returns quietly if the views are not bound yet.
        if (rootView == null || missedCalls == null) {
            return;
        }

        // OTP-only forwarding: call options are forced unchecked and disabled.
        if (PLApplication.getSettings().otpOnlyForwarding()) {
            missedCalls.setChecked(false); incomingCalls.setChecked(false); outgoingCalls.setChecked(false);
            missedCalls.setEnabled(false); incomingCalls.setEnabled(false); outgoingCalls.setEnabled(false);
            if (callPermissionCheck != null) {
                callPermissionCheck.setVisibility(android.view.View.GONE);
            }
            // Returns before the permission is read, so OTP-only mode overrides a granted
            // permission entirely.
            return;
        }

        boolean granted = PhoneLeashHelpers.isPermissionGranted(getContext(), android.Manifest.permission.READ_CALL_LOG);

        // Check indicator shows only when the permission is granted.
        if (callPermissionCheck != null) {
            callPermissionCheck.setVisibility(granted ? android.view.View.VISIBLE : android.view.View.GONE);
        }

        // Example: if the permission was revoked in system settings, returning to this page
        // disables all three rows and clears them on resume.
        missedCalls.setEnabled(granted);
        incomingCalls.setEnabled(granted);
        outgoingCalls.setEnabled(granted);

        if (granted) {
            // Permission held: restore the call checkboxes from saved settings.
            missedCalls.setChecked(PLApplication.getSettings().isMissedCallNotification());
            incomingCalls.setChecked(PLApplication.getSettings().isIncomingCallNotification());
            outgoingCalls.setChecked(PLApplication.getSettings().isOutgoingCallNotification());
            // Guarded to once per fragment instance — see callFeaturesGrantedLogged.
            if (!callFeaturesGrantedLogged) {
                callFeaturesGrantedLogged = true;
                com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_call_features_granted");
            }
        } else {
            // Permission NOT granted: leave the call rows unchecked + disabled.
            missedCalls.setChecked(false);
            incomingCalls.setChecked(false);
            outgoingCalls.setChecked(false);
        }
    }

    // OTP-only forwarding: forces the non-OTP options unchecked and disabled.
    private void applyOtpOnlyLockdown() {
        // Incoming messages are forced on and locked.
        incomingMessages.setChecked(true); incomingMessages.setEnabled(false);
        // Outgoing messages are cleared and locked.
        outgoingMessages.setChecked(false);
        outgoingMessages.setEnabled(false);
        missedCalls.setChecked(false); incomingCalls.setChecked(false);
        outgoingCalls.setChecked(false);
        missedCalls.setEnabled(false); incomingCalls.setEnabled(false);
        outgoingCalls.setEnabled(false);
        if(callPermissionCheck != null) {
            // Hide the permission check indicator.
            callPermissionCheck.setVisibility(android.view.View.GONE);
        }
        // Low battery is also forced off; bootupNotifications is the only checkbox this lockdown
        // leaves as the user set it.
        lowBattery.setChecked(false); lowBattery.setEnabled(false);
    }

    @Override
    protected void onFormInit() {
        // Reads fields bound in onCreateView, so the view must exist before this runs.
        incomingMessages.setChecked(PLApplication.getSettings().incomingMessagesForwarding());
        outgoingMessages.setChecked(PLApplication.getSettings().outgoingMessagesForwarding());
        // Call rows (missedCalls/incoming/outgoing) are gated by READ_CALL_LOG — enabled + real
        // state are synced by updateCallFeaturesState.
        updateCallFeaturesState();

        bootupNotifications.setChecked(PLApplication.getSettings().isStartingUp());
        lowBattery.setChecked(PLApplication.getSettings().isBatteryAlerts());

        // Lockdown runs last so it overrides the values just loaded from settings.
        if(PLApplication.getSettings().otpOnlyForwarding()) {
            applyOtpOnlyLockdown();
        }
    }

    @Override
    protected void onSaveChanges() {
        // Saves every checkbox as displayed; call rows disabled for lack of permission are
        // unchecked, so their settings are saved as false.
        PLApplication.getSettings().setIncomingMessagesForwarding(incomingMessages.isChecked());
        PLApplication.getSettings().setOutgoingMessagesForwarding(outgoingMessages.isChecked());
        PLApplication.getSettings().setMissedCallNotification(missedCalls.isChecked());
        PLApplication.getSettings().setIncomingCallNotification(incomingCalls.isChecked());
        PLApplication.getSettings().setOutgoingCallNotification(outgoingCalls.isChecked());
        PLApplication.getSettings().setStartingUp(bootupNotifications.isChecked());
        PLApplication.getSettings().setBatteryAlerts(lowBattery.isChecked());

        final Context context = getContext();
        // The runnable captures context and url as finals; the request body itself is built on the
        // worker thread.
        final String url = context.getResources().getString(R.string.appengine_url);
        final Runnable run = new Runnable() {
            public void run() {
                JsonObject params = PhoneLeashHelpers.getBaseJson(context);
                Response response = PhoneLeashHelpers.postFormToUrl(url + "/pr", params);
                if (response != null && response.isSuccessful()) {
                    com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03_select_notifs.onSaveChanges(): OK response = " + response.code() + "; " + response.toString());
                } else {
                    com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03_select_notifs.onSaveChanges(): Not OK response = " + (response != null ? (response.code() + "; " + response.toString()) : "null"));
                }
            }
        };
        // Fire-and-forget: failures are only logged, and the method returns before the request
        // finishes.
        new Thread(run).start();
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Every combination is accepted, including all boxes unchecked.
        return true;
    }

}

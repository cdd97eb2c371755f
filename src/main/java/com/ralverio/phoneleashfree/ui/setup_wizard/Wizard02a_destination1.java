/*
 * Runs the setup-wizard page where the user enters a forwarding destination, either typed or
 * chosen from contacts, grants the core runtime permissions and notification-listener access, and
 * sends a test message. onCreateView wires the listeners. onResume and every permission result
 * call updateReadyState, which recomputes section visibility and checkmarks and, once per
 * instance, saves the destination and starts the foreground service. Each check, display and save
 * of the destination goes through getFormattedDestination, and committed values are posted to the
 * /pr endpoint on background threads behind a duplicate guard. checkFormValidityAndAlertIfNeeded
 * returns true only after passing its checks in a fixed order, and onSaveChanges then persists the
 * settings.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.PhoneLeashService;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.AnalyticsHelper;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashCommands;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.receivers.DoLicenseCheckReceiver;
import com.ralverio.phoneleashfree.receivers.PLFcmListenerService;
import com.ralverio.phoneleashfree.receivers.PhoneLeashReceiver;
import com.google.gson.JsonObject;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;

import okhttp3.Response;

/**
 * Overrides the base class hooks onFormInit, onSaveChanges and checkFormValidityAndAlertIfNeeded,
 * and uses the base class's alert helper for every user-facing error on this page.
 */
public class Wizard02a_destination1 extends WizardFragmentBase {
    /**
     * These request codes keep apart the results that arrive in onRequestPermissionsResult and
     * onActivityResult. Codes 1 and 2 are the chained SMS batch and the POST_NOTIFICATIONS
     * request, and 3 is the contact-pick activity.
     */
    private static final int REQ_CODE_SMS_PERMS = 1;
    private static final int REQ_CODE_POST_NOTIFICATIONS = 2;
    private static final int REQ_CODE_PICK_DESTINATION_CONTACT = 3;
    // Second recipient of the group test MMS
    private static final String TEST_SECOND_NUMBER = "+15555550100";
    /**
     * Used only for the READ_CONTACTS request made by the picker. onRequestPermissionsResult
     * handles this code before the core-permission logic, so a denial here never shows the
     * app-permissions error text.
     */
    private static final int REQ_CODE_READ_CONTACTS_FOR_PICKER = 4;

    private TextView forwarding_destination;
    private CheckBox otpOnlyCheckBox;
    private EditText testPhoneNumber;
    private Button testButton;
    private TextView testStatus;
    /**
     * Holds eight hex characters from generateRefCode. A new value is made for every test send and
     * embedded in the message as [ref:...].
     */
    private String testRefCode;
    /**
     * readyDialogShown and destinationSavedAndServiceStarted let their branches in
     * updateReadyState run at most once per fragment instance, however often onResume fires.
     */
    private boolean readyDialogShown = false;
    private boolean destinationSavedAndServiceStarted = false;
    /**
     * Each ...Logged flag makes its analytics event fire once per fragment instance, so repeated
     * resumes and permission results don't log duplicates.
     */
    private boolean notifAccessLogged = false;
    private boolean permsGrantedLogged = false;
    private boolean screen2ViewedLogged = false;
    /**
     * Set whenever the user is sent toward the listener settings, from the button or from the
     * validity check. updateReadyState logs "setup_notif_access_ungranted" only when this flag is
     * set.
     */
    private boolean notifAccessClicked = false;
    private boolean notifAccessUngrantedLogged = false;
    private boolean destinationTypedLogged = false;
    private boolean destinationFieldFocusedLogged = false;
    /**
     * Set true after a contact-picker choice and reset by any edit made while the field has focus.
     * Reported as the "source" parameter of setup_destination_entered.
     */
    private boolean destinationFromPicker = false;
    /**
     * Shows either the default pick icon or the chosen contact's avatar. It may be null when the
     * layout lacks the view, so every use checks for null first.
     */
    private ImageView pickContactButton;
    // Last destination posted to /pr, so the same value isn't posted twice.
    private String lastPostedDestination = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout params are not resolved against
        // the container.
        View root = inflater.inflate(R.layout.wizard_02a_destination1, null);

        // Hide destination_box GUI elements
        View titleView = root.findViewById(R.id.title);
        // The title, destination box and subtitle are hidden on this page. Each lookup is
        // null-checked before the visibility change.
        if( titleView != null )
            titleView.setVisibility(View.GONE);
        View destinationBoxView = root.findViewById(R.id.destination_box);
        if( destinationBoxView != null )
            destinationBoxView.setVisibility(View.GONE);
        View subtitleView = root.findViewById(R.id.subtitle);
        if( subtitleView != null )
            subtitleView.setVisibility(View.GONE);

        // Register with Firebase Cloud Service if needed for set up wizard
        if( !PLApplication.getSettings().isRegisteredWithC2DM() ) {
            // With no registration recorded yet, only the token fetch is started and nothing is
            // posted.
            PLFcmListenerService.getFcmToken(getContext());
        }
        else {
            // Get URL string
            final Context context = getContext();
            // The URL and context are captured as finals for the worker thread. Network calls are
            // kept off the main thread, where Android rejects them.
            final String urlString = context.getResources().getString(R.string.appengine_url);
            new Thread( new Runnable() {
                @Override
                public void run() {
                    JsonObject formData = PhoneLeashHelpers.getBaseJson(context);
                    PhoneLeashHelpers.postFormToUrl(urlString + "/pr", formData);
                }
            }).start();
        }

        forwarding_destination = (TextView)root.findViewById(R.id.forwarding_destination);
        // On focus loss the keyboard is hidden and the text is replaced by its normalized form. A
        // valid email stays as typed, while anything else becomes formatPhoneNumber's output.
        forwarding_destination.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Logs only the first time the field gains focus.
                    if( !destinationFieldFocusedLogged ) {
                        destinationFieldFocusedLogged = true;
                        AnalyticsHelper.logEvent(getContext(), "setup_destination_field_focused");
                    }
                } else {
                    // Hide keyboard when focus is lost
                    android.view.inputmethod.InputMethodManager imm =
                            (android.view.inputmethod.InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Normalize the destination and fill the box so the user sees what will be saved
                    String destinationRaw = forwarding_destination.getText().toString().trim();
                    if( !destinationRaw.isEmpty() )
                    {
                        String destinationFormatted = getFormattedDestination(destinationRaw);
                        // setText is skipped when normalization changes nothing. Because the field
                        // has already lost focus, this setText is ignored by the TextWatcher's
                        // focused-edit branch, so destinationFromPicker survives it.
                        if( !destinationFormatted.equals(destinationRaw) ) {
                            forwarding_destination.setText(destinationFormatted);
                        }
                    }
                }
            }
        });
        forwarding_destination.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only count edits made while the field has focus
                if (forwarding_destination.hasFocus()) {
                    // Text set while the field lacks focus does not count as a manual edit, for
                    // example the normalization on focus loss or the initial load in onFormInit.
                    String text = s.toString().trim();
                    // any manual edit means this is no longer a picker-chosen number
                    destinationFromPicker = false;
                    // A manual edit replaces any contact avatar with the plain pick icon, to match
                    // destinationFromPicker becoming false.
                    if (pickContactButton != null) pickContactButton.setImageResource(R.drawable.ic_pick_contact);
                    // Logs once, on the first focused edit that leaves non-blank text. Clearing
                    // the field does not count.
                    if (!destinationTypedLogged && !text.isEmpty()) {
                        destinationTypedLogged = true;
                        AnalyticsHelper.logEvent(getContext(), "setup_destination_typed");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needed
            }
        });
        // Add keyboard listener for Enter/Done button
        forwarding_destination.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Counts as a commit when the IME sends Done, Next or Go, or on a hardware Enter
            // key-down. Returning true consumes the action, and any other action falls through to
            // default handling.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Check if user pressed Enter, Done, Next or Go
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Same normalize + fill-box handling as losing focus
                    String destinationRaw = forwarding_destination.getText().toString().trim();
                    if( !destinationRaw.isEmpty() ) {
                        String destinationFormatted = getFormattedDestination(destinationRaw);
                        if( destinationFormatted != null && !destinationFormatted.equals(destinationRaw) ) {
                            forwarding_destination.setText(destinationFormatted);
                        }
                        // Committed a destination — post it now (dup-guarded).
                        postPrIfDestinationValid(forwarding_destination.getText().toString().trim());
                    }
                    // Remove focus from the field
                    forwarding_destination.clearFocus();
                    return true;
                }
                return false;
            }
        });

        TextView subtitle = (TextView)root.findViewById(R.id.subtitle);
        // LinkMovementMethod makes any links in these texts respond to taps.
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());

        otpOnlyCheckBox = (CheckBox)root.findViewById(R.id.otpOnlyCheckBox);
        TextView otpOnlyNote = (TextView)root.findViewById(R.id.otp_only_note);
        if( otpOnlyNote != null ) {
            otpOnlyNote.setMovementMethod(LinkMovementMethod.getInstance());
        }

        String feature_type = PLApplication.getSettings().getFeatureType();
        // A feature type equal to FEATURE_TYPE_OTP_ONLY, compared ignoring case, locks the box
        // checked and disabled. Otherwise the box mirrors the saved setting and stays editable.
        // The box is written back only in onSaveChanges.
        if( feature_type != null && feature_type.compareToIgnoreCase(PLConstants.FEATURE_TYPE_OTP_ONLY) == 0 ) {
            // Feature type allows OTP forwarding only
            otpOnlyCheckBox.setChecked(true);
            otpOnlyCheckBox.setEnabled(false);
        }
        else {
            otpOnlyCheckBox.setChecked(PLApplication.getSettings().otpOnlyForwarding());
            otpOnlyCheckBox.setEnabled(true);
        }

        // The listener is attached after the initial setChecked calls, so loading the saved state
        // does not log an enabled or disabled event.
        otpOnlyCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.logEvent(getContext(), isChecked ? "setup_otp_only_enabled" : "setup_otp_only_disabled");
            }
        });

        TextView appPermissionsMessage = (TextView)root.findViewById(R.id.app_permissions_message);
        appPermissionsMessage.setMovementMethod(LinkMovementMethod.getInstance());
        root.findViewById(R.id.app_permissions_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneLeashLogger.log("Wizard02a: App Permissions clicked");
                // A destination is required first, so the one-time save in updateReadyState, which
                // runs as soon as the grant arrives, finds a value to store.
                AnalyticsHelper.logEvent(getContext(), "setup_permissions_clicked");
                // Require a valid destination before asking for permissions
                if( !hasValidDestination() )
                {
                    alert("Please enter a destination");
                    return;
                }
                // Clear any stale error from a previous denial
                TextView errorMsg = (TextView)root.findViewById(R.id.app_permissions_error);
                if( errorMsg != null )
                    errorMsg.setVisibility(View.GONE);
                // Starts the SMS-then-POST_NOTIFICATIONS chain. The outcome returns through
                // onRequestPermissionsResult.
                requestCorePermissionsInOrder();
            }
        });

        TextView notifAccessMessage = (TextView)root.findViewById(R.id.notif_access_message);
        if( notifAccessMessage != null ) {
            notifAccessMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
        root.findViewById(R.id.notif_access_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneLeashLogger.log("Wizard02a: Notification Access clicked");
                AnalyticsHelper.logEvent(getContext(), "setup_notif_access_clicked");
                // The flag is set before the destination check, so a tap rejected for a missing
                // destination still counts toward the later ungranted event.
                notifAccessClicked = true;
                // Require a valid destination before going to Notification Access settings
                if( !hasValidDestination() )
                {
                    alert("Please enter a destination");
                    return;
                }
                openNotificationListenerSettings();
            }
        });

        testPhoneNumber = (EditText)root.findViewById(R.id.test_phone_number);
        testButton = (Button)root.findViewById(R.id.test_button);
        testStatus = (TextView)root.findViewById(R.id.test_status);

        // Try to fill in the phone number
        try {
            // Any exception from the lookup is swallowed and the field stays as it was.
            // updateReadyState tries again once permissions are granted and the field is still
            // empty.
            String myNumber = PhoneLeashHelpers.getPhoneNumber(getContext());
            if( myNumber != null && !myNumber.isEmpty() )
                testPhoneNumber.setText(myNumber);
        } catch (Exception ignored) {
        }

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until updateReadyState finds all core permissions
                // granted.
                onTestButtonClick();
            }
        });

        pickContactButton = root.findViewById(R.id.pick_contact_button);
        if( pickContactButton != null ) {
            pickContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPickContactClicked();
                }
            });
        }

        // The safety note button lives in the activity; it shows while this page shows
        View safetyButton = getActivity().findViewById(R.id.safety_note_button);
        safetyButton.setVisibility(View.VISIBLE);
        safetyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSafetyNoteDialog();
            }
        });

        return root;
    }

    @Override
    public void onResume()
    {
        // Runs updateReadyState on every resume. This is how grants made in the system settings
        // screens, such as listener access, show up when the user comes back.
        super.onResume();
        if( !screen2ViewedLogged ) {
            screen2ViewedLogged = true;
            AnalyticsHelper.logEvent(getContext(), "setup_screen2_viewed");
        }
        updateReadyState();
    }
    
    // Enables/disables steps based on current state
    private void updateReadyState()
    {
        // getView() is null before onCreateView returns and after the view is destroyed, and then
        // there is nothing to update.
        View root = getView();
        if( root == null )
            return;
        
        // Both grants are read from the system on every call rather than cached, so revoking a
        // permission in settings also takes effect here.
        boolean hasRequiredPermissions = PhoneLeashHelpers.isAllCoreRuntimePermissionsApproved(getContext());
        boolean hasNotificationAccess = isNotificationAccessGranted();
        
        // Show/hide Setup App Permissions container and status based on permission state
        View permissionsContainer = root.findViewById(R.id.app_permissions_section);
        if( permissionsContainer != null ) {
            // The permissions section disappears once everything is granted, and its checkmark
            // appears below.
            permissionsContainer.setVisibility(hasRequiredPermissions ? View.GONE : View.VISIBLE);
        }
        if( hasRequiredPermissions && !permsGrantedLogged ) {
            permsGrantedLogged = true;
            AnalyticsHelper.logEvent(getContext(), "setup_permissions_granted");
        }
        if( hasNotificationAccess && !notifAccessLogged ) {
            notifAccessLogged = true;
            AnalyticsHelper.logEvent(getContext(), "setup_notif_access_granted");
        }
        // Logs once, only when the user was sent to the listener settings and returned without
        // granting access.
        if( notifAccessClicked && !hasNotificationAccess && !notifAccessUngrantedLogged ) {
            notifAccessUngrantedLogged = true;
            AnalyticsHelper.logEvent(getContext(), "setup_notif_access_ungranted");
        }

        // Show/hide checkmarks based on permission state
        TextView appPermissionsCheck = (TextView)root.findViewById(R.id.app_permissions_check);
        if( appPermissionsCheck != null )
            appPermissionsCheck.setVisibility(hasRequiredPermissions ? View.VISIBLE : View.GONE);
        TextView notifAccessCheck = (TextView)root.findViewById(R.id.notif_access_check);
        if( notifAccessCheck != null )
            notifAccessCheck.setVisibility(hasNotificationAccess ? View.VISIBLE : View.GONE);
        
        // Enable/disable Test Forwarding based on Setup App Permissions
        if( testButton != null )
            testButton.setEnabled(hasRequiredPermissions);
        
        // Pre-fill phone number for test if Setup App Permissions granted
        if( hasRequiredPermissions && testPhoneNumber != null && testPhoneNumber.getText().toString().isEmpty() )
        {
            try {
                // Fills an empty test-number field once permissions allow the lookup. A number the
                // user typed is never overwritten.
                String myNumber = PhoneLeashHelpers.getPhoneNumber(getContext());
                if( myNumber != null && !myNumber.isEmpty() )
                    testPhoneNumber.setText(myNumber);
            } catch (Exception ignored) {
            }
        }
        
        // Save destination and start PhoneLeash service as soon as Setup App Permissions are granted
        if( hasRequiredPermissions && !destinationSavedAndServiceStarted )
        {
            // The flag is set before the save is attempted. If the destination is invalid at this
            // moment, this instance never retries; onSaveChanges and sendTestText store the
            // destination later instead.
            destinationSavedAndServiceStarted = true;
            // Save the destination ONLY if it's valid—never persist an empty/whitespace destination
            String destination = forwarding_destination.getText().toString().trim();
            String formattedDestination = getFormattedDestination(destination);
            if( formattedDestination != null && !formattedDestination.isEmpty() &&
                    (PhoneLeashHelpers.isEmailValid(formattedDestination) || PhoneLeashCommands.destinationIsSMS(formattedDestination)) )
            {
                PLApplication.getSettings().setForwardingDestination(formattedDestination);
                PhoneLeashLogger.log("Wizard02a: Saved destination on App Permissions granted: " + formattedDestination);
            }
            else
            {
                PhoneLeashLogger.log("Wizard02a: App Permissions granted but destination empty/invalid, not saving");
            }
            
            // Start the PhoneLeash service
            PhoneLeashLogger.log("Wizard02a: App Permissions granted, starting PhoneLeash service");
            try {
                // A failed service start is only logged. The flag above stays set, so it is not
                // retried from here.
                PhoneLeashService.startForeground(getContext());
            } catch (Exception e) {
                PhoneLeashLogger.log("Wizard02a: Failed to start service: " + e.getMessage());
            }
        }

        // Show "Ready to Forward Messages!" dialog when both Setup App Permissions and Enable Notification Access are granted
        // Only show on first run (wizard setup not yet completed)
        if( hasRequiredPermissions && hasNotificationAccess && !readyDialogShown ) {
            // The flag is set even when the dialog is skipped, so finishing setup or entering a
            // destination later in the same visit won't bring the dialog up.
            readyDialogShown = true;
            if( !PLApplication.getSettings().isWizardSetupCompleted() && hasValidDestination() ) {
                showReadyToForwardDialog();
            }
        }
    }

    private boolean isNotificationAccessGranted() {
        try {
            // Reads the secure setting that lists the enabled notification-listener components as
            // flattened names. A substring match on this package name counts as granted. A null or
            // empty setting, or any exception, reads as not granted.
            String enabledListeners = Settings.Secure.getString(
                    getContext().getContentResolver(),
                    "enabled_notification_listeners");
            if( enabledListeners == null || enabledListeners.isEmpty() )
                return false;
            return enabledListeners.contains(getContext().getPackageName());
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a.isNotificationAccessGranted(): " + e);
            return false;
        }
    }

    private void openNotificationListenerSettings() {
        if( getContext() == null ) return;

        // On API 30 and up, the page tries to open the detail screen for one listener component,
        // given by its flattened package/class name. If that throws, for example when no activity
        // handles it, control falls through to the generic list screen.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            // API 30+: try to deep-link directly to this app's notification listener detail page.
            try {
                String cn = new ComponentName(
                        getContext().getPackageName(),
                        "com.ralverio.phoneleashfree.receivers.WAPRCSNotificationListenerService"
                ).flattenToString();
                Intent detail = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
                detail.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", cn);
                startActivity(detail);
                // Returning here skips the list screen once the detail screen has opened.
                return;
            } catch (Exception e) {
                PhoneLeashLogger.log("Wizard02a: detail notif-listener deep-link failed, falling back to list: " + e.getMessage());
            }
        }

        // API 29 and below (or detail deep-link failed): open the notification listener list
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: Failed to open notification listener settings: " + e.getMessage());
        }
    }

    // Requests the SMS runtime permissions if any of them is not yet granted, then POST_NOTIFICATIONS
    private void requestCorePermissionsInOrder()
    {
        // One missing permission triggers a single request for the whole SMS set, already-granted
        // entries included. When all are granted, POST_NOTIFICATIONS is asked for if needed.
        for( String p : PhoneLeashHelpers.getSmsRuntimePermissions() ) {
            if( !PhoneLeashHelpers.isPermissionGranted(getContext(), p) ) {
                // Returning here defers POST_NOTIFICATIONS. onRequestPermissionsResult requests it
                // only after this batch comes back with every entry granted.
                requestPermissions(PhoneLeashHelpers.getSmsRuntimePermissions(), REQ_CODE_SMS_PERMS);
                return;
            }
        }
        // Reached only when every SMS permission is already granted, for example on a later tap
        // after an earlier grant.
        requestPostNotificationsIfNeeded();
    }

    // Requests POST_NOTIFICATIONS if it is a runtime permission here and not yet granted
    private void requestPostNotificationsIfNeeded()
    {
        String[] toCheck = PhoneLeashHelpers.getPostNotificationsRuntimePermission();
        // An empty array from the helper means there is nothing to request. Only the first entry
        // is checked before the array is requested.
        if( toCheck.length == 0 ) return;
        if( !PhoneLeashHelpers.isPermissionGranted(getContext(), toCheck[0]) ) {
            requestPermissions(toCheck, REQ_CODE_POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Contact-picker permission, kept separate from the core SMS batch
        if( requestCode == REQ_CODE_READ_CONTACTS_FOR_PICKER ) {
            // A grant opens the picker straight away. A denial or an empty result shows the
            // explanation string and skips the core-permission handling below.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                launchContactPicker();
            } else {
                alert(getString(R.string.w02_1_pick_contact_perm));
            }
            return;
        }
        boolean allGranted = true;
        String deniedPermission = "";
        // Keeps only the first denied entry for the rationale check and the analytics event. For
        // example, results [GRANTED, DENIED, DENIED] report permissions[1].
        for (int i = 0; i < grantResults.length; i++) {
            if( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                allGranted = false;
                deniedPermission = permissions[i];
                break;
            }
        }
        if( !allGranted )
        {
            // shouldShowRequestPermissionRationale returns true if the user denied once but hasn't permanently denied
            boolean canTryAgain = shouldShowRequestPermissionRationale(deniedPermission);
            // Log specific permission that triggered the denial, and whether it's permanent
            Bundle params = new Bundle();
            params.putString("permission", deniedPermission);
            params.putBoolean("permanent", !canTryAgain);
            AnalyticsHelper.logEvent(getContext(), "setup_permissions_denied", params);

            View root = getView();
            if( root != null ) {
                // A denial that can be asked again gets a retry hint. A permanent denial points
                // the user to the app's permission settings, because requestPermissions no longer
                // shows a prompt in that case.
                String msg = canTryAgain ?
                    "Some permissions not granted, please try again" :
                    "Permissions not granted. To try again, go to Android Settings > Apps > PhoneLeash > Permissions.";
                TextView errorMsg = (TextView)root.findViewById(R.id.app_permissions_error);
                errorMsg.setText(msg);
                errorMsg.setVisibility(View.VISIBLE);
            }
        }
        // Once the SMS set is granted, POST_NOTIFICATIONS comes next
        if( allGranted && requestCode == REQ_CODE_SMS_PERMS )
            requestPostNotificationsIfNeeded();
        // Re-evaluate state after each permission result
        updateReadyState();
    }

    private void onTestButtonClick() {
        String testNumber = testPhoneNumber.getText().toString().trim();
        String destination = forwarding_destination.getText().toString().trim();

        // Both fields must be non-blank before anything is sent or saved.
        if (testNumber.isEmpty()) {
            alert("Please enter this phone's number");
            return;
        }

        if (destination.isEmpty()) {
            alert("Please enter a forwarding destination first");
            return;
        }

        // Block forwarding to this phone's own number
        if( PhoneLeashCommands.destinationIsSMS(destination)
                && PhoneNumberUtils.compare(testNumber, getFormattedDestination(destination)))
        {
            // PhoneNumberUtils.compare is given the normalized destination, so formatting
            // differences between the two numbers don't hide a match. Email destinations skip this
            // check.
            alert("The forwarding destination and this phone's number cannot be the same.");
            return;
        }

        // Send the test text
        sendTestText(testNumber, destination);
    }

    private void sendTestText(final String testNumber, final String destination) {
        // A new reference code is made for every send, so each test message can be told apart.
        testRefCode = generateRefCode();
        // Include a ref code [ref:XXXXXXXX] identifying this test
        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("PhoneLeash test — this text was sent by PhoneLeash to verify forwarding works. [ref:");
        messageBuilder.append(testRefCode);
        messageBuilder.append("]");

        final boolean isAppPaused = PLApplication.getSettings().isAppPaused();
        // A paused app or an expired, unlicensed trial each add a note line. Both, one or neither
        // can appear.
        if( isAppPaused )
            messageBuilder.append("\nNote: PhoneLeash is paused.");
        final boolean isTrialExpired = PLApplication.getSettings().isTrialExpired(getContext()) && !PLApplication.getSettings().isLicensed();
        if( isTrialExpired )
            messageBuilder.append("\nNote: PhoneLeash trial has ended.");
        // The test text is not subject to keyword filters; say so in the message.
        messageBuilder.append("\nNote: This test text bypasses your keyword filters.");
        final String messageStr = messageBuilder.toString();
        final Context context = getContext();

        PhoneLeashLogger.log("Wizard02a: Sending test MMS to " + testNumber + " (group with " + TEST_SECOND_NUMBER + ") ref=" + testRefCode);
        // The status switches to a grey "Sending" line and the button is disabled. Every exit of
        // the worker thread re-enables it: result, timeout or exception.
        testStatus.setVisibility(View.VISIBLE);
        testStatus.setTextColor(Color.GRAY);
        testStatus.setText("Sending test...");
        testButton.setEnabled(false);

        final String formattedDest = getFormattedDestination(destination);
        // The normalized destination is stored now, ahead of onSaveChanges, and is the value named
        // in the success message.
        PLApplication.getSettings().setForwardingDestination(formattedDest);

        // Cleared before sending so that a result left over from an earlier test can't end this
        // wait at once.
        PhoneLeashReceiver.testForwardResult = null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Send through the system messaging path
                    com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                    // Uses the send_message library with system sending enabled. The message goes
                    // out on this worker thread, not the main thread.
                    sendSettings.setUseSystemSending(true);
                    Transaction sendTransaction = new Transaction(context, sendSettings);

                    Message message = new Message(messageStr, testNumber);
                    // Group MMS with the secondary test number
                    message.addAddress(TEST_SECOND_NUMBER);
                    PhoneLeashLogger.log("Wizard02a: Sending group MMS to " + testNumber + " and " + TEST_SECOND_NUMBER);
                    sendTransaction.sendNewMessage(message, 0L);
                    PhoneLeashLogger.log("Wizard02a: Group MMS sent");

                    // Wait up to 30s for the forwarding result
                    long startTime = System.currentTimeMillis();
                    // Polls every 500 ms for up to 30000 ms, which is at most about 60 checks. Any
                    // non-null result ends the wait.
                    while (System.currentTimeMillis() - startTime < 30000) {
                        final String result = PhoneLeashReceiver.testForwardResult;
                        if (result != null) {
                            PhoneLeashLogger.log("Wizard02a: Test result: " + result);
                            // View updates must run on the main thread, so results are posted to
                            // the main looper's handler.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.equals("SUCCESS")) {
                                        testStatus.setTextColor(Color.parseColor("#4CAF50"));
                                        testStatus.setText("✔ Test forwarded to " + formattedDest + "! Check your destination.");
                                    } else {
                                        // Anything other than "SUCCESS" counts as a failure. The
                                        // 8-character "FAILURE:" prefix is removed when present,
                                        // so "FAILURE:no signal" shows as "no signal".
                                        String errorMsg = result.startsWith("FAILURE:") ? result.substring(8) : result;
                                        testStatus.setTextColor(Color.RED);
                                        testStatus.setText("Test forwarding failed: " + errorMsg);
                                    }
                                    testButton.setEnabled(true);
                                    // The result is cleared after use so a later test starts from
                                    // null.
                                    PhoneLeashReceiver.testForwardResult = null;
                                }
                            });
                            // Returning ends the thread and skips the timeout message below.
                            return;
                        }
                        Thread.sleep(500);
                    }

                    // Timed out
                    PhoneLeashLogger.log("Wizard02a: Test timed out after 30s");
                    // After 30 s with no result, the user is told they can continue setup. The
                    // test is not retried automatically.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            testStatus.setTextColor(Color.DKGRAY);
                            testStatus.setText("Test timed out. You can continue setup and try again later.");
                            testButton.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    // Catches failures from the send and from an interrupted sleep alike, and
                    // shows the exception message in red.
                    PhoneLeashLogger.log("Wizard02a: Test failed: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            testStatus.setTextColor(Color.RED);
                            testStatus.setText("Test failed: " + e.getMessage());
                            testButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    private String generateRefCode() {
        try {
            // Hashes the device ID joined with the current milliseconds using SHA-256 and keeps
            // the first 4 digest bytes as 8 lowercase hex digits. For example, bytes 0a ff 10 3c
            // give "0aff103c".
            String deviceId = PhoneLeashHelpers.getDeviceID(getContext());
            long ts = System.currentTimeMillis();
            String input = deviceId + ts;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            // If hashing or the ID lookup throws, the fallback is the low 32 bits of the clock,
            // padded to 8 hex digits, so the code length stays 8 either way.
            return String.format("%08x", System.currentTimeMillis() & 0xFFFFFFFFL);
        }
    }

    @Override
    protected void onFormInit() {
        // Load the saved destination
        forwarding_destination.setText(PLApplication.getSettings().getForwardingDestination());
    }

    @Override
    protected void onSaveChanges() {
        // Saving this page also records the anti-spyware acceptance flag.
        PLApplication.getSettings().setAntiSpywareAccepted(true);
        String destination = forwarding_destination.getText().toString().trim();
        destination = getFormattedDestination(destination);  // clean up the destination phone number or get a valid email
        // Stores the normalized form, which is the same form the user saw after the last focus
        // loss or validity check.
        PLApplication.getSettings().setForwardingDestination(destination);
        if( otpOnlyCheckBox != null ) {
            PLApplication.getSettings().setOtpOnlyForwarding(otpOnlyCheckBox.isChecked());
        }
        final String urlString = getContext().getResources().getString(R.string.appengine_url);
        new Thread( new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread and is given the configured base URL.
                PLApplication.getSettings().setInstallDateMillis(urlString);
            }
        }).start();

        // Post the setup state and feature type to /pr
        final Context context = getContext();
        new Thread( new Runnable() {
            @Override
            public void run() {
                JsonObject formData = PhoneLeashHelpers.getBaseJson(context);
                // Posts with "docheck" set and a feature type taken from the OTP setting stored a
                // few lines above, so the posted type matches the checkbox as saved.
                formData.addProperty("docheck", true);
                if( PLApplication.getSettings().otpOnlyForwarding() )
                    formData.addProperty("feature_type", PLConstants.FEATURE_TYPE_OTP_ONLY);
                else
                    formData.addProperty("feature_type", PLConstants.FEATURE_TYPE_DEFAULT);
                Response response = PhoneLeashHelpers.postFormToUrl(urlString + "/pr", formData);
                // All three outcomes are logged: a success, a non-success code, or null from the
                // helper. Nothing is retried.
                if( response != null && response.isSuccessful() ) {
                    PhoneLeashLogger.log("Wizard02a_destination1.onSaveChanges(): OK response = " + response.code() + "; " + response.toString());
                }
                else if ( response != null  ) {
                    PhoneLeashLogger.log("Wizard02a_destination1.onSaveChanges(): Not OK response = " + response.code() + "; " + response.toString());
                }
                else {
                    PhoneLeashLogger.log("Wizard02a_destination1.onSaveChanges(): response = null");
                }
            }
        }).start();

        // Refreshes the start/stop notification so that it shows whether the app is running or
        // paused.
        PhoneLeashHelpers.createStartStopNotification(getContext(), !PLApplication.getSettings().isAppPaused());
        PhoneLeashLogger.log("Wizard02a_destination1.onSaveChanges(): usage: " + PLApplication.getSettings().getUsage());
    }

    // Removes formatting that the user applies to phone numbers
    String getFormattedDestination(String destination)
    {
        String formattedDestination = destination;
        // A valid email is returned unchanged. Everything else, including text that is neither an
        // email nor a phone number, goes through formatPhoneNumber, so callers still validate the
        // result.
        if( PhoneLeashHelpers.isEmailValid(destination) )
            return formattedDestination;

        // getActivity() must be non-null here, so this method is only usable while the fragment is
        // attached.
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getNetworkCountryIso().toUpperCase();
        formattedDestination = PhoneLeashHelpers.formatPhoneNumber(destination);
        return formattedDestination;
    }

    /** True when the destination box holds a valid email or SMS-capable phone number (non-empty). */
    private boolean hasValidDestination() {
        // Returns false before onCreateView has set the field, and also for blank text or a
        // normalization that yields null or empty. Otherwise it accepts a valid email or anything
        // destinationIsSMS accepts.
        if (forwarding_destination == null) return false;
        String destination = forwarding_destination.getText().toString().trim();
        if (destination.isEmpty()) return false;
        String formatted = getFormattedDestination(destination);
        if (formatted == null || formatted.isEmpty()) return false;
        return PhoneLeashHelpers.isEmailValid(formatted)
                || PhoneLeashCommands.destinationIsSMS(formatted);
    }

    // --- Pick-from-contact support for the destination field -----------------

    /** One selectable destination line in the contact chooser. */
    private static class PickOption {
        /**
         * value is what gets stored in the field and posted, for example a formatted number. label
         * is what the chooser shows, for example "Mobile · " followed by that number.
         */
        final String value;   // the number / email to store
        final String label;   // the chooser row text
        // Type sent to analytics (contact_picker_selected chosen_type): "phone" / "email"
        final String type;
        /**
         * Each picked row carries a type of "phone" or "email", which becomes chosen_type in the
         * analytics event.
         */
        PickOption(String value, String label, String type) {
            this.value = value;
            this.label = label;
            this.type = type;
        }
    }

    /** A picked contact: its display name, avatar, and destination options. */
    private static class PickedContact {
        /**
         * name stays empty when the provider gives none. options are filled with phones first and
         * then emails.
         */
        String name = "";
        /**
         * A null photo makes applyAvatar draw a letter avatar instead.
         */
        android.graphics.Bitmap photo = null; // contact photo (may be null — we draw a letter avatar)
        final java.util.List<PickOption> options = new java.util.ArrayList<>();
    }

    private void onPickContactClicked() {
        AnalyticsHelper.logEvent(getContext(), "contact_picker_opened");
        // Reading a contact's numbers and emails needs READ_CONTACTS. Without it the request goes
        // out, and its result either opens the picker or shows an explanation.
        if (PhoneLeashHelpers.isPermissionGranted(getContext(), android.Manifest.permission.READ_CONTACTS)) {
            launchContactPicker();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                    REQ_CODE_READ_CONTACTS_FOR_PICKER);
        }
    }

    private void launchContactPicker() {
        try {
            // ACTION_PICK on the contacts URI returns the chosen contact's URI to
            // onActivityResult. If no activity can handle it, the user is told to type the
            // destination.
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI),
                    REQ_CODE_PICK_DESTINATION_CONTACT);
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: failed to open contact picker: " + e.toString());
            alert("Could not open contacts. You can type the destination instead.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other request codes, and treats a non-OK result or missing data as a
        // cancellation.
        if (requestCode != REQ_CODE_PICK_DESTINATION_CONTACT) return;
        if (resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            AnalyticsHelper.logEvent(getContext(), "contact_picker_cancelled");
            return;
        }
        final PickedContact picked = readPickedContact(data.getData());
        final java.util.List<PickOption> options = picked.options;
        // A contact with no usable phone number or valid email gets the "none" message, and
        // nothing is changed.
        if (options.isEmpty()) {
            Bundle p = new Bundle(); p.putInt("option_count", 0);
            AnalyticsHelper.logEvent(getContext(), "contact_picker_no_data", p);
            alert(getString(R.string.w02_1_pick_contact_none));
            return;
        }
        // A single option is applied directly with no chooser, and its option_count is reported as
        // 1.
        if (options.size() == 1) {
            applyPickedDestination(picked, options.get(0), 1);
            return;
        }
        // Multiple options: let the user pick one below the contact name.
        String[] labels = new String[options.size()];
        // Label positions match option indexes, so the tapped index "which" selects the matching
        // PickOption.
        for (int i = 0; i < options.size(); i++) labels[i] = options.get(i).label;
        new AlertDialog.Builder(getContext())
                .setCustomTitle(buildContactChooserTitle(picked))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyPickedDestination(picked, options.get(which), options.size());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.logEvent(getContext(), "contact_picker_cancelled");
                    }
                })
                .show();
    }

    /** Reads the picked contact: display name, avatar, and one option per phone/email (labeled). */
    private PickedContact readPickedContact(Uri contactUri) {
        // Runs three provider queries in sequence: name and id, then phones, then emails. Each
        // query's failure is logged and leaves the result as filled so far, so a failed lookup
        // gives fewer options instead of an exception.
        PickedContact result = new PickedContact();
        // Keys are prefixed "p:" or "e:", so phone and email keys can never collide, and two
        // spellings of the same number that format to the same string give one option.
        java.util.Set<String> seen = new java.util.HashSet<>(); // dedupe by "type:value"
        Context ctx = getContext();
        if (ctx == null) return result;
        String contactId = null;
        android.database.Cursor idCursor = null;
        try {
            idCursor = ctx.getContentResolver().query(contactUri,
                    new String[]{android.provider.ContactsContract.Contacts._ID,
                            android.provider.ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (idCursor != null && idCursor.moveToFirst()) {
                contactId = idCursor.getString(idCursor.getColumnIndexOrThrow(
                        android.provider.ContactsContract.Contacts._ID));
                String name = idCursor.getString(idCursor.getColumnIndexOrThrow(
                        android.provider.ContactsContract.Contacts.DISPLAY_NAME));
                if (name != null) result.name = name;
            }
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: readPickedContact id lookup failed: " + e.toString());
        } finally {
            if (idCursor != null) idCursor.close();
        }
        // Without an id there is nothing to query further, and the empty options list leads
        // onActivityResult to show the "none" message.
        if (contactId == null) return result;

        // Contact photo (or null → letter avatar), preferring the high-res photo.
        java.io.InputStream pis = null;
        try {
            // Passing true asks for the high-resolution photo when one exists. A missing photo or
            // a decode failure leaves photo null.
            pis = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(
                    ctx.getContentResolver(), contactUri, true);
            if (pis != null) result.photo = android.graphics.BitmapFactory.decodeStream(pis);
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: readPickedContact photo load failed: " + e.toString());
        } finally {
            if (pis != null) { try { pis.close(); } catch (Exception ignored) {} }
        }

        final java.util.List<PickOption> out = result.options;
        android.database.Cursor c = null;
        // Phones, in the order the provider returns them.
        try {
            c = ctx.getContentResolver().query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
                            android.provider.ContactsContract.CommonDataKinds.Phone.LABEL},
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId}, null);
            while (c != null && c.moveToNext()) {
                String raw = c.getString(0);
                if (raw == null || raw.trim().isEmpty()) continue;
                raw = raw.trim();
                // If formatting gives null or empty, the trimmed raw number is used, so a number
                // is still offered.
                String formatted = PhoneLeashHelpers.formatPhoneNumber(raw);
                if (formatted == null || formatted.isEmpty()) formatted = raw;
                String key = "p:" + formatted;
                if (!seen.add(key)) continue; // drop duplicate numbers
                int type = c.getInt(1);
                // getTypeLabel turns the stored type into a localized name such as "Mobile". For a
                // custom type it uses the stored label string instead.
                CharSequence kind = android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        ctx.getResources(), type, c.getString(2));
                out.add(new PickOption(formatted, kind + " · " + formatted, "phone"));
            }
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: readContactOptions phone query failed: " + e.toString());
        } finally {
            if (c != null) c.close();
        }
        // Emails, in the order the provider returns them.
        try {
            // The same cursor variable is reused here. The phone cursor was already closed in the
            // finally block above.
            c = ctx.getContentResolver().query(
                    android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS},
                    android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId}, null);
            while (c != null && c.moveToNext()) {
                String raw = c.getString(0);
                if (raw == null || raw.trim().isEmpty()) continue;
                raw = raw.trim();
                // Emails that fail isEmailValid are skipped, so every email option can be stored
                // as a destination.
                if (!PhoneLeashHelpers.isEmailValid(raw)) continue; // skip invalid emails
                String key = "e:" + raw;
                if (!seen.add(key)) continue;
                out.add(new PickOption(raw, "Email · " + raw, "email"));
            }
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: readContactOptions email query failed: " + e.toString());
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    /** Builds the chooser title: avatar + the picked contact's name. */
    private View buildContactChooserTitle(PickedContact contact) {
        // Inflated with a null parent and used as the dialog's custom title, showing the avatar
        // beside the contact name.
        View title = LayoutInflater.from(getContext()).inflate(R.layout.contact_picker_title, null);
        TextView nameView = (TextView) title.findViewById(R.id.contact_name);
        ImageView avatar = (ImageView) title.findViewById(R.id.contact_photo);
        nameView.setText(contact.name != null ? contact.name : "");
        applyAvatar(avatar, contact);
        return title;
    }

    /** Sets a picked contact's avatar — its photo if it has one, else a colored-initial letter. */
    private void applyAvatar(ImageView avatar, PickedContact contact) {
        if (avatar == null || contact == null) return;
        // A photo is shown as a circular RoundedBitmapDrawable. Otherwise a letter avatar is drawn
        // at 44 dp converted to pixels, for example 132 px at a density of 3.0.
        if (contact.photo != null) {
            androidx.core.graphics.drawable.RoundedBitmapDrawable round =
                    androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), contact.photo);
            round.setCircular(true);
            avatar.setImageDrawable(round);
        } else {
            int sizePx = Math.round(44 * getResources().getDisplayMetrics().density);
            avatar.setImageBitmap(createLetterAvatar(contact.name, sizePx));
        }
    }

    /** A simple circular avatar with the contact's initial on a color derived from the name. */
    private android.graphics.Bitmap createLetterAvatar(String name, int sizePx) {
        String n = (name == null) ? "" : name.trim();
        final int[] palette = {0xFFEB6B00, 0xFF00796B, 0xFF3949AB, 0xFFC2185B,
                0xFF5D4037, 0xFF455A64, 0xFF6A1B9A, 0xFF00838F};
        // The color is picked from the 8-entry palette by the name's hash code, so the same name
        // always gets the same color.
        int color = palette[Math.abs(n.hashCode()) % palette.length];
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
        android.graphics.Paint bg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        bg.setColor(color);
        float cx = sizePx / 2f;
        canvas.drawCircle(cx, cx, sizePx / 2f, bg);
        // Uses the upper-cased first character of the trimmed name, or "?" for an empty or null
        // name.
        String initial = n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase();
        android.graphics.Paint fg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fg.setColor(0xFFFFFFFF);
        fg.setTextSize(sizePx * 0.50f);
        fg.setTextAlign(android.graphics.Paint.Align.CENTER);
        android.graphics.Paint.FontMetrics fm = fg.getFontMetrics();
        // Centers the text vertically. ascent is negative, so with ascent −56 and descent 15 the
        // baseline lands 20.5 px below the center.
        canvas.drawText(initial, cx, cx - (fm.ascent + fm.descent) / 2f, fg);
        return bmp;
    }

    /** Commits a chosen option into the destination field, swaps in the contact's avatar, and logs the pick. */
    private void applyPickedDestination(PickedContact contact, PickOption option, int optionCount) {
        if (forwarding_destination == null || option == null) return;
        // destinationFromPicker is set after setText. If the field has focus, setText runs the
        // TextWatcher, which clears the flag, and setting it afterwards keeps it true.
        forwarding_destination.setText(option.value);
        destinationFromPicker = true;
        // The contact's avatar replaces the pick icon until the next focused edit restores the
        // icon.
        applyAvatar(pickContactButton, contact);
        Bundle p = new Bundle();
        p.putString("chosen_type", option.type);
        p.putInt("option_count", optionCount);
        AnalyticsHelper.logEvent(getContext(), "contact_picker_selected", p);
        // User explicitly committed a destination — post it now (dup-guarded).
        postPrIfDestinationValid(option.value);
    }

    /** Fire-and-forget /pr post of an explicitly committed destination, on a
     *  background thread. Skipped for invalid destinations, phone numbers with
     *  fewer than 5 digits, and a destination that was already posted. */
    private void postPrIfDestinationValid(String destination) {
        try {
            if (destination == null || destination.isEmpty()) return;
            // Only the application context is captured for the worker thread, and the method
            // returns early when the fragment is detached.
            Context applicationContext = getContext() != null
                    ? getContext().getApplicationContext() : null;
            if (applicationContext == null) return;
            final String destinationToPost = getFormattedDestination(destination);
            if (destinationToPost == null || destinationToPost.isEmpty()) return;
            boolean isEmail = PhoneLeashHelpers.isEmailValid(destinationToPost);
            // A value is treated as a phone only when it is not a valid email. It must pass one of
            // the two tests to be posted.
            boolean isPhone = !isEmail
                    && PhoneLeashCommands.destinationIsSMS(destinationToPost);
            if (!isEmail && !isPhone) return;
            if (isPhone) {
                // Counts digits anywhere in the formatted value. For example, "+1 55" has 3 digits
                // and is skipped as a partial entry.
                int digitCount = 0;
                for (int i = 0; i < destinationToPost.length(); i++) {
                    if (Character.isDigit(destinationToPost.charAt(i))) digitCount++;
                }
                if (digitCount < 5) return; // partial entry — wait
            }
            // lastPostedDestination is updated before the thread starts. A repeat of the same
            // value is skipped even if the earlier post failed, while a different value is posted
            // and becomes the new guard.
            if (destinationToPost.equals(lastPostedDestination)) return; // already posted
            lastPostedDestination = destinationToPost;
            final String urlString = applicationContext.getResources().getString(R.string.appengine_url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JsonObject formData = PhoneLeashHelpers.getBaseJson(applicationContext);
                        formData.addProperty("destination", destinationToPost);
                        Response response = PhoneLeashHelpers.postFormToUrl(
                                urlString + "/pr", formData);
                        PhoneLeashLogger.log("Wizard02a: /pr on explicit destination commit; response = "
                                + (response != null ? response.code() : "null"));
                    } catch (Exception e) {
                        PhoneLeashLogger.log("Wizard02a: early /pr post failed: " + e.toString());
                    }
                }
            }).start();
        } catch (Exception e) {
            PhoneLeashLogger.log("Wizard02a: postPrIfDestinationValid failed: " + e.toString());
        }
    }

    // Require a valid destination, the core permissions and notification access before continuing.
    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Logged on every attempt, including attempts rejected by the checks below.
        AnalyticsHelper.logEvent(getContext(), "setup_screen2_next_clicked");
        if( !hasValidDestination() )
        {
            alert("Please enter a destination");
            return false;
        }
        String destination = forwarding_destination.getText().toString().trim();
        // Normalizes before the self-number comparison and writes the result back into the field,
        // so the saved value and the value shown agree.
        destination = getFormattedDestination(destination);
        // Show the normalized destination so the user sees exactly what will be saved.
        forwarding_destination.setText(destination);
        // Reject an SMS destination that is this phone's own number
        boolean destinationIsSMS = PhoneLeashCommands.destinationIsSMS(destination);
        String origin = PhoneLeashHelpers.getPhoneNumber(getActivity());
        // PhoneNumberUtils.compare is a loose match, so different spellings of this phone's own
        // number still count as the same number. Only SMS destinations are rejected on this basis.
        boolean destinationIsOrigin = PhoneNumberUtils.compare(origin, destination);
        if( destinationIsSMS && destinationIsOrigin )
        {
            String s = getString(R.string.err_invalid_phone_self);
            s += "\n" + destination + "\n\n" + "Tap PREV and correct your destination.";
            alert(s);
            return false;
        }
        // Prompt for any missing core runtime permissions
        if( !PhoneLeashHelpers.isAllCoreRuntimePermissionsApproved(getContext()) ) {
            // Starts the permission prompts and returns false, so the user must try again after
            // granting.
            requestCorePermissionsInOrder();
            return false;
        }
        // Notification Access is required before continuing
        if( !isNotificationAccessGranted() )
        {
            // Sends the user to listener settings as the button does, setting the same flag, and
            // blocks continuing until access is granted.
            AnalyticsHelper.logEvent(getContext(), "setup_notif_access_clicked");
            notifAccessClicked = true;
            openNotificationListenerSettings();
            return false;
        }
        Bundle destParams = new Bundle();
        destParams.putString("source", destinationFromPicker ? "contact_picker" : "typed");
        AnalyticsHelper.logEvent(getContext(), "setup_destination_entered", destParams);
        // Refresh the license from the server on a background thread
        final Context appCtx = getContext() != null ? getContext().getApplicationContext() : null;
        // The license refresh runs off the main thread, and only when a context is available,
        // without delaying the return value.
        if (appCtx != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DoLicenseCheckReceiver.getLicenseFromServer(appCtx);
                }
            }).start();
        }
        return true;
    }

    private void showReadyToForwardDialog() {
        // Returns early when the fragment is detached, since a dialog needs a context.
        if( getContext() == null ) return;
        AnalyticsHelper.logEvent(getContext(), "setup_ready_to_forward");

        // Dismiss any open keyboard (e.g. if the user is still typing their destination)
        if( forwarding_destination != null ) {
            // Clearing focus runs the focus-loss listener first, which normalizes the text read
            // below.
            forwarding_destination.clearFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if( imm != null )
                imm.hideSoftInputFromWindow(forwarding_destination.getWindowToken(), 0);
        }

        String destination = forwarding_destination.getText().toString().trim();
        // Only email destinations get the spam-folder hint.
        boolean isEmail = PhoneLeashHelpers.isEmailValid(destination);
        boolean isOtpOnly = otpOnlyCheckBox != null && otpOnlyCheckBox.isChecked();

        String forwardingMessage;
        String tryItMessage;
        // The OTP-only wording promises codes only and suggests triggering a verification code.
        // The default wording suggests having a friend send a text.
        if( isOtpOnly ) {
            forwardingMessage = "Your OTP/2FA codes (and nothing else) will be forwarded to ";
            tryItMessage = ". Try it now: trigger a verification code (for example, request a login code from any app), then check ";
        } else {
            forwardingMessage = "Your texts will be forwarded to ";
            tryItMessage = ". Try it now: just have a friend text you, then check ";
        }
        String spamWarning = isEmail ? " If you don't see it, check the spam folder." : "";
        String completeSetupSuggestion = "<br><br>Continue setup to improve reliability and usability.";

        // Highlight the destination so it's easy to spot in the dialog
        String styledDest = "<b><font color=\"#EB6B00\">" + android.text.Html.escapeHtml(destination) + "</font></b>";
        // escapeHtml shows characters such as "<" in the destination literally. The destination
        // appears twice, in the forwarding line and in the "check" line.
        String msg = forwardingMessage + styledDest + tryItMessage + styledDest + "." + spamWarning + completeSetupSuggestion;
        if( !isOtpOnly ) {
            // Recommend completing the rest of the wizard. The WhatsApp callout
            // appears only when WhatsApp is installed on this device.
            int enabledFeatures = 4;
            // The count starts at 4 and reaches 5 only when the install check passes, and 5
            // selects the longer feature list.
            if( PhoneLeashHelpers.isWhatsAppInstalled(getContext()) )
                enabledFeatures++;
            msg += " Also enable more features such as " + ((enabledFeatures == 5) ? "dual-SIM, keyword and contact filtering, call notifications, and WhatsApp forwarding" : "dual-SIM, keyword and contact filtering, call notifications") + ".";
        }

        // Build custom-styled dialog
        int paddingPx = 56;
        android.widget.LinearLayout dialogLayout = new android.widget.LinearLayout(getContext());
        dialogLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp. The top is 56/2 + 16 = 44 px.
        dialogLayout.setPadding(paddingPx, paddingPx / 2 + 16, paddingPx, 8);

        TextView titleView = new TextView(getContext());
        titleView.setText("PhoneLeash is ready!");
        titleView.setTextColor(0xFFEB6B00);
        titleView.setTextSize(19);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
        titleView.setGravity(android.view.Gravity.CENTER);
        dialogLayout.addView(titleView);

        TextView msgView = new TextView(getContext());
        // FROM_HTML_MODE_LEGACY renders the <br>, <b> and <font> markup built above.
        msgView.setText(android.text.Html.fromHtml(msg, android.text.Html.FROM_HTML_MODE_LEGACY));
        msgView.setTextSize(15);
        msgView.setGravity(android.view.Gravity.START);
        msgView.setLineSpacing(6, 1.0f);
        android.widget.LinearLayout.LayoutParams msgParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = 28;
        msgView.setLayoutParams(msgParams);
        dialogLayout.addView(msgView);

        new AlertDialog.Builder(getContext())
                .setView(dialogLayout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User wants to complete the wizard—click Next 
                            View root = getView();
                            // OK taps the page's next_button, which runs the validity check. If
                            // the button is not found, the dialog simply closes.
                            View nextButton = root != null ? root.findViewById(R.id.next_button) : null;
                            if( nextButton != null ) {
                                nextButton.performClick();
                            }
                        }
                    })
                .show();
    }

    private void showSafetyNoteDialog() {
        if( getContext() == null ) return;
        AnalyticsHelper.logEvent(getContext(), "safety_note_viewed");

        String title = "<h3><font color='#FF0000'><b>⚠ SAFETY NOTE</b></font></h3>";
        // Rewrites the text of the w01b_title string resource. Each replacement applies only if
        // its exact wording is present; otherwise that part of the text is left unchanged.
        String message = getString(R.string.w01b_title);
        // Add paragraph breaks...
        message = message.replace(". Your texts may contain", ".<br><br>Your texts may contain");
        message = message.replace("you specify. Make sure", "you specify.<br><br>Make sure");
        // ...and rephrase or drop some sentences
        message = message.replaceAll("\\s*None of this information is ever sold or used for any other commercial purpose\\.\\s*", " ");
        // The all-caps sentence is swapped for a red sentence-case version, separated from the
        // preceding text by a paragraph break.
        message = message.replaceAll("\\s*DO NOT INSTALL THIS APP IF SOMEONE YOU DO NOT TRUST ASKS YOU\\.\\s*",
                "<br><br><font color='#FF0000'>Do not install this app if someone you do not trust asks you to.</font>");
        // The optional <b> groups match AGREE and QUIT with or without bold tags. The closing
        // instruction names OK, to match this dialog's only button.
        message = message.replaceAll("\\s*Click\\s+(<b>)?AGREE(</b>)?\\s+if you understand and are OK to proceed\\.\\s+Otherwise please click\\s+(<b>)?QUIT(</b>)?\\s+and uninstall this app\\.",
                "<br><br>Click <b>OK</b> to continue. If not, please uninstall the app.");
        message = title + message;

        TextView tv = new TextView(getContext());
        // The HTML title and the inserted breaks are rendered here. The scroll view keeps long
        // text reachable.
        tv.setText(Html.fromHtml(message));
        tv.setPadding(48, 32, 48, 32);
        tv.setTextSize(15);
        tv.setLineSpacing(6, 1.0f);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // Wrap in ScrollView in case the message is long
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(tv);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(scrollView)
               .setPositiveButton("OK", null)
               .show();
    }

    @Override
    public void onDestroyView() {
        // Hides the activity's safety button that onCreateView made visible, so it shows only
        // while this page's view exists. The check covers a fragment that is already detached.
        if( getActivity() != null ) {
            TextView safetyButton = (TextView)getActivity().findViewById(R.id.safety_note_button);
            if( safetyButton != null )
                safetyButton.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }
}

/*
 * Setup wizard page that detects the active SIM subscriptions and lets the user choose which SIM
 * slots are used for forwarding. Reading subscriptions needs READ_PHONE_STATE, so a button
 * requests it. updateSimSelectionState runs on view creation, on resume, from the button and after
 * the permission result; it keeps both slot checkboxes disabled until the permission is present.
 * On its first run with the permission for a view, it stores the dual-SIM flag, the subscription
 * count and each slot's subscription ID in the shared settings. It then fills the boxes from the
 * saved per-slot forwarding choices and the SIM numbers. onSaveChanges writes the two checkbox
 * states back to the settings.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.AnalyticsHelper;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

import java.util.List;

public class Wizard02c_sim_selection extends WizardFragmentBase {

/**
 * Results carrying any other request code are ignored by onRequestPermissionsResult.
 */
private static final int REQ_CODE_PHONE = 50;

    /**
     * Indexed by SIM slot: 0 is the first slot and 1 the second.
     */
    private final CheckBox sim[] = new CheckBox[2];
    private boolean phonePermGrantedLogged = false;
    /**
     * Reset for every new view and set on the first attempt made with the permission, so the
     * subscription query runs at most once per view.
     */
    private boolean simSelectionConfigured = false;
    private View rootView;
    private TextView simStatusText;
    private TextView simPermCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizard_02c_sim_selection, null);

        // Kept so updateSimSelectionState() can tell whether the view exists.
        rootView = view;
        // A recreated view has fresh checkbox objects, so clearing the flag lets them be filled
        // again.
        simSelectionConfigured = false;

        AnalyticsHelper.logEvent(getContext(), "setup_sim_screen_viewed");

        sim[0] = (CheckBox) view.findViewById(R.id.sim1);
        sim[1] = (CheckBox) view.findViewById(R.id.sim2);

        simStatusText = (TextView) view.findViewById(R.id.simStatus);
        simPermCheck = (TextView) view.findViewById(R.id.sim_permission_check);

        // Make links in the subtitle clickable.
        TextView simSubtitle = (TextView) view.findViewById(R.id.simSubtitle);
        if (simSubtitle != null) {
            simSubtitle.setMovementMethod(
                LinkMovementMethod.getInstance());
        }

        // Disable both SIM checkboxes until updateSimSelectionState()
        // populates them from the subscription info list.
        sim[0].setEnabled(false);
        sim[1].setEnabled(false);

        Button simPermButton = (Button) view.findViewById(R.id.sim_permission_button);
        simPermButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneLeashLogger.log("Wizard02c: Detect SIMs clicked");
                AnalyticsHelper.logEvent(getContext(), "setup_detect_sims_clicked");
                // If the permission is already there, the page skips the request and refreshes
                // directly.
                if (hasPhonePermission()) {
                    updateSimSelectionState();
                } else {
                    requestPermissions(PhoneLeashHelpers.getPhoneRuntimePermissions(), REQ_CODE_PHONE);
                }
            }
        });

        // The checkbox population only runs once per view
        // (guarded by simSelectionConfigured).
        updateSimSelectionState();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the phone request made by this page triggers a refresh.
        if (requestCode != REQ_CODE_PHONE) return;
        updateSimSelectionState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also picks up a permission granted elsewhere, such as in the system settings, when the
        // user comes back.
        updateSimSelectionState();
    }

    private boolean hasPhonePermission() {
        return PhoneLeashHelpers.isPermissionGranted(getContext(), Manifest.permission.READ_PHONE_STATE);
    }

    private void updateSimSelectionState() {
        if (rootView == null) return;

        boolean phonePermGranted = hasPhonePermission();

        if (simPermCheck != null) {
            simPermCheck.setVisibility(phonePermGranted ? View.VISIBLE : View.GONE);
        }

        // Without the permission, simSelectionConfigured is left false, so the boxes are filled on
        // a later call once the permission is granted.
        if (!phonePermGranted) {
            sim[0].setEnabled(false);
            sim[1].setEnabled(false);
            if (simStatusText != null) simStatusText.setText("");
            return;
        }

        // Log the grant once per fragment instance.
        if (phonePermGranted && !phonePermGrantedLogged) {
            phonePermGrantedLogged = true;
            AnalyticsHelper.logEvent(getContext(), "setup_phone_perm_granted");
        }

        // populate the SIM settings and checkboxes from the active subscriptions
        if (!simSelectionConfigured) {
            // Set before querying, so a null manager, SecurityException or null list is not
            // retried for this view.
            simSelectionConfigured = true;

            SubscriptionManager subscriptionManager = (SubscriptionManager) rootView.getContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager == null) {
                PhoneLeashLogger.log("Wizard02c: SubscriptionManager null after perm grant");
                return;
            }

            final List<SubscriptionInfo> subscriptionInfoList;
            try {
                subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            } catch (SecurityException e) {
                // Should not happen after the grant, but guard anyway.
                PhoneLeashLogger.log("Wizard02c: SecurityException on getActiveSubscriptionInfoList: " + e.getMessage());
                return;
            }
            if (subscriptionInfoList == null) {
                PhoneLeashLogger.log("Wizard02c: subscriptionInfoList null");
                return;
            }

            // getActiveSubscriptionInfoCountMax is only logged; the list size drives everything
            // below.
            PhoneLeashLogger.log("Wizard02c: getActiveSubscriptionInfoCountMax() = " + subscriptionManager.getActiveSubscriptionInfoCountMax() + ", subscriptionInfoList.size() = " + subscriptionInfoList.size());

            // Two active subscriptions give dual-SIM true and a count of 2. Zero or one
            // subscription gives false.
            PLApplication.getSettings().setDualSim(subscriptionInfoList.size() > 1);
            PLApplication.getSettings().setActiveSubscriptionCount(subscriptionInfoList.size());

            for (SubscriptionInfo info : subscriptionInfoList) {
                int simId = info.getSimSlotIndex();
                int subscriptionId = info.getSubscriptionId();
                String carrierName = info.getCarrierName().toString();
                String phoneNumber = info.getNumber();
                // A SIM that reports no number is labelled with the unknown-number constant, so
                // its box never takes an empty label.
                if (phoneNumber == null || phoneNumber.length() == 0) phoneNumber = PLConstants.UNKNOWN_MOBILE_NO;

                PhoneLeashLogger.log("Wizard02c: SIM slot index: " + simId + ", subscription ID: " + subscriptionId + ", carrier: " + carrierName + ", phone number: " + phoneNumber);
                // Stored before the bounds check below, so a slot index that has no box is still
                // recorded in the settings.
                PLApplication.getSettings().setSubscriptionIdForSimSlot(simId, subscriptionId);
                // simId indexes sim[]: a slot without a box (a third slot, an invalid index) shows none
                if (simId < 0 || simId >= sim.length) continue;
                sim[simId].setEnabled(true);
                // The checked state comes from the saved per-slot forwarding setting, not from the
                // detected SIM.
                sim[simId].setChecked(PLApplication.getSettings().getForwardingSettingForSimSlot(simId));
                sim[simId].setText(PhoneLeashHelpers.formatPhoneNumber(phoneNumber));
            }

            // The listeners in the else branch are attached only after the loop has set the
            // checked states, so loading fires no change events. An empty list also takes the else
            // branch, and its boxes stay disabled.
            if (subscriptionInfoList.size() == 1) {
                // Only single SIM present
                if (simStatusText != null) {
                    simStatusText.setText("Only one active SIM detected — no SIM selection needed.");
                }
                // With one SIM both boxes are locked in their loaded states, apart from the label
                // check below.
                sim[0].setEnabled(false);
                sim[1].setEnabled(false);

                String checkString;

                // uncheck a SIM whose label is neither a phone number nor "Unknown"
                checkString = sim[0].getText().toString().trim();
                // A box whose trimmed label is neither a global phone number nor the
                // unknown-number constant (compared ignoring case) is unchecked. An unused slot's
                // box keeps the text set by the layout, because the loop never sets it, so it is
                // unchecked unless that text passes this check.
                if (!PhoneNumberUtils.isGlobalPhoneNumber(checkString) && checkString.compareToIgnoreCase(PLConstants.UNKNOWN_MOBILE_NO) != 0) {
                    sim[0].setChecked(false);
                }

                checkString = sim[1].getText().toString().trim();
                if (!PhoneNumberUtils.isGlobalPhoneNumber(checkString) && checkString.compareToIgnoreCase(PLConstants.UNKNOWN_MOBILE_NO) != 0) {
                    sim[1].setChecked(false);
                }

            } else {
                // handle checked/enabled for dual SIM
                sim[0].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking SIM1 disables SIM2, so SIM2 cannot then also be unchecked;
                        // checking SIM1 again re-enables SIM2. The SIM2 listener does the same for
                        // SIM1.
                        sim[1].setEnabled(isChecked);
                        AnalyticsHelper.logEvent(getContext(), "setup_sim_choice_changed");
                    }
                });

                sim[1].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        sim[0].setEnabled(isChecked);
                        AnalyticsHelper.logEvent(getContext(), "setup_sim_choice_changed");
                    }
                });
            } // if /else dual SIM
        } // if !simSelectionConfigured
    }

    @Override
    protected void onFormInit() {
        // nothing to do, all done in updateSimSelectionState()
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Any current state is a valid save state.
        return true;
    }

    @Override
    protected void onSaveChanges() {
        // Disabled boxes are saved too, so a single-SIM page saves exactly what the boxes show.
        PLApplication.getSettings().setSim1Forwarding(sim[0].isChecked());
        PLApplication.getSettings().setSim2Forwarding(sim[1].isChecked());
        PhoneLeashLogger.log("Wizard02c: Saved SIM forwarding - SIM1=" + sim[0].isChecked() + ", SIM2=" + sim[1].isChecked());
    }

    /**
     * Returns true only when more than one subscription is active; a null manager, a null list or
     * a missing permission all give false. Being static, it can be called without an instance of
     * this page.
     */
    public static boolean hasDualSim(Context context)
    {
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager == null) return false;

            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            return subscriptionInfoList != null && subscriptionInfoList.size() > 1;
        } catch (SecurityException e) {
            // getActiveSubscriptionInfoList() can throw if
            // READ_PHONE_STATE isn't granted.
            PhoneLeashLogger.log("Wizard02c.hasDualSim(): SecurityException: " + e.getMessage());
            return false;
        }
    }
}

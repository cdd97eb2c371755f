package com.ralverio.phoneleashfree;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashCommands;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.Response;

/**
 * The app's settings, kept in SharedPreferences. A fresh install is paused.
 */
public class PLSettings {
    private final Context context;
    private final SharedPreferences prefs;

    PLSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("phoneleash_settings", Context.MODE_PRIVATE);
    }

    private boolean get(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getForwardingDestination() { return get("forwarding_destination"); }
    public void setForwardingDestination(String value) { put("forwarding_destination", value); }
    public String getRemoteControlPassword() { return get("remote_control_password"); }
    public void setRemoteControlPassword(String value) { put("remote_control_password", value); }
    public String getDeviceName() { return get("device_name"); }
    public void setDeviceName(String value) { put("device_name", value); }
    public String getTrialRegistrationId() { return get("trial_registration_id"); }
    public void setTrialRegistrationId(String value) { put("trial_registration_id", value); }
    public String getKeywordsExternal() { return get("keywords"); }
    public void setKeywords(String value) { put("keywords", value); }
    public String getFeatureType() { return prefs.getString(PLConstants.FEATURE_TYPE_KEY, PLConstants.FEATURE_TYPE_DEFAULT); }
    public String getUsage() { return prefs.getString(PLConstants.USAGE_TYPE_KEY, PLConstants.USAGE_TYPE_NONE); }

    public boolean isApp_is_paused() { return get("app_is_paused", true); }
    public boolean isAppPaused() { return isApp_is_paused(); }
    public void setApp_is_paused(boolean value) { put("app_is_paused", value); }
    public boolean isSms_forwarding() { return get("sms_forwarding", true); }
    public boolean incomingMessagesForwarding() { return isSms_forwarding(); }
    public void setSms_forwarding(boolean value) { put("sms_forwarding", value); }
    public void setIncomingMessagesForwarding(boolean value) { setSms_forwarding(value); }
    public boolean isOutgoingSms() { return get("outgoing_sms", false); }
    public boolean outgoingMessagesForwarding() { return isOutgoingSms(); }
    public void setOutgoingSms(boolean value) { put("outgoing_sms", value); }
    public void setOutgoingMessagesForwarding(boolean value) { setOutgoingSms(value); }
    public boolean isSendConfirmation() { return get("send_confirmation", false); }
    public void setSendConfirmation(boolean value) { put("send_confirmation", value); }
    public boolean isDeleteOnForward() { return get("delete_on_forward", false); }
    public void setDeleteOnForward(boolean value) { put("delete_on_forward", value); }
    public boolean isStoreReplies() { return get("store_replies", false); }
    public void setStoreReplies(boolean value) { put("store_replies", value); }
    public boolean isMms_forwarding() { return get("mms_forwarding", false); }
    public void setMms_forwarding(boolean value) { put("mms_forwarding", value); }
    public boolean isOutgoingMms() { return get("outgoing_mms", false); }
    public void setOutgoingMms(boolean value) { put("outgoing_mms", value); }
    public boolean isMissedCallNotification() { return get("missed_call_notification", false); }
    public void setMissedCallNotification(boolean value) { put("missed_call_notification", value); }
    public boolean isIncomingCallNotification() { return get("incoming_call_notification", false); }
    public void setIncomingCallNotification(boolean value) { put("incoming_call_notification", value); }
    public boolean isOutgoingCallNotification() { return get("outgoing_call_notification", false); }
    public void setOutgoingCallNotification(boolean value) { put("outgoing_call_notification", value); }
    public boolean isMessageWaitingNotification() { return get("message_waiting_notification", false); }
    public void setMessageWaitingNotification(boolean value) { put("message_waiting_notification", value); }
    public boolean isStartingUp() { return get("starting_up", false); }
    public void setStartingUp(boolean value) { put("starting_up", value); }
    public boolean isShuttingDown() { return get("shutting_down", false); }
    public void setShuttingDown(boolean value) { put("shutting_down", value); }
    public boolean isBatteryAlerts() { return get("battery_alerts", false); }
    public void setBatteryAlerts(boolean value) { put("battery_alerts", value); }
    public boolean isQuietMode() { return get("quiet_mode", false); }
    public void setQuietMode(boolean value) { put("quiet_mode", value); }
    public boolean isDebugLog() { return get("debug_log", false); }
    public boolean isWap_forwarding() { return get("wap_forwarding", false); }
    public void setWap_forwarding(boolean value) { put("wap_forwarding", value); }
    public boolean isWapGroup_forwarding() { return get("wap_group_forwarding", false); }
    public void setWapGroup_forwarding(boolean value) { put("wap_group_forwarding", value); }
    public boolean otpOnlyForwarding() { return get("otp_only_forwarding", false); }
    public void setOtpOnlyForwarding(boolean value) { put("otp_only_forwarding", value); }
    public boolean isRegisteredWithC2DM() { return get("registered_with_c2dm", false); }
    public void setRegisteredWithC2DM(boolean value) { put("registered_with_c2dm", value); }
    public boolean isWizardSetupCompleted() { return get("wizard_setup_completed", false); }
    public void setWizardSetupCompleted(boolean value) { put("wizard_setup_completed", value); }
    public boolean isLicensed() { return get("licensed", false); }
    public void setLicensed(boolean value) { put("licensed", value); }
    public void setAntiSpywareAccepted(boolean value) { put("anti_spyware_accepted", value); }
    public void setDualSim(boolean value) { put("dual_sim", value); }
    public void setActiveSubscriptionCount(int value) { prefs.edit().putInt("active_subscription_count", value).apply(); }
    public void setSubscriptionIdForSimSlot(int slot, int subscriptionId) { prefs.edit().putInt("subscription_id_" + slot, subscriptionId).apply(); }
    public int getSubscriptionIdForSimSlot(int slot) { return prefs.getInt("subscription_id_" + slot, -1); }
    public boolean getForwardingSettingForSimSlot(int slot) { return get("sim" + (slot + 1) + "_forwarding", true); }
    public void setSim1Forwarding(boolean value) { put("sim1_forwarding", value); }
    public void setSim2Forwarding(boolean value) { put("sim2_forwarding", value); }
    public void setLastPasswordAt(long millis) { prefs.edit().putLong("last_password_at", millis).apply(); }
    public void setFilteredNumbersHashSet(HashSet<String> numbers) { prefs.edit().putStringSet("filtered_numbers", numbers).apply(); }

    public List<String> getSelectedContactsList() {
        List<String> contacts = new Gson().fromJson(prefs.getString("selected_contacts", "[]"),
                new TypeToken<ArrayList<String>>() {}.getType());
        return contacts;
    }

    public void setSelectedContactsList(List<String> contacts) {
        put("selected_contacts", new Gson().toJson(contacts));
    }

    /**
     * True when the destination is a valid email or SMS number and the password has at least 4
     * characters.
     */
    public boolean settingsOK(Context context) {
        String destination = getForwardingDestination();
        return (PhoneLeashHelpers.isEmailValid(destination) || PhoneLeashCommands.destinationIsSMS(destination))
                && getRemoteControlPassword().length() >= 4;
    }

    /**
     * Asks the server when it first saw this phone and stores that date. Blocks, so call it off the
     * main thread. A failed request leaves the stored date as it was.
     */
    public void setInstallDateMillis(String url) {
        Response response = PhoneLeashHelpers.postFormToUrl(url + "/installdate", PhoneLeashHelpers.getBaseJson(context));
        try {
            if (response != null && response.isSuccessful()) {
                prefs.edit().putLong("install_date_millis", Long.parseLong(response.body().string().trim())).apply();
            }
        } catch (Exception e) {
            PhoneLeashLogger.log("PLSettings.setInstallDateMillis(): " + e);
        } finally {
            if (response != null) response.close();
        }
    }

    /**
     * True once the trial period has passed since the install date the server gave. Until the
     * server has given one, the trial counts from the first time this is asked (stored then).
     */
    public boolean isTrialExpired(Context context) {
        long installDate = prefs.getLong("install_date_millis", 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            prefs.edit().putLong("install_date_millis", installDate).apply();
        }
        long trialMillis = context.getResources().getInteger(R.integer.trial_period_secs) * 1000L;
        return System.currentTimeMillis() > installDate + trialMillis;
    }
}

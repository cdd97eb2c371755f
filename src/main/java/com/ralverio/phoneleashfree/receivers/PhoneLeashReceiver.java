package com.ralverio.phoneleashfree.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PLSettings;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.OtpFilter;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.helpers.PhoneLeashMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards incoming texts and MMS to the forwarding destination while forwarding is on. The setup
 * wizard's test text (it holds "[ref:") skips the keyword and contact filters and the paused flag,
 * and its outcome is left in testForwardResult for the wizard to show.
 */
public class PhoneLeashReceiver extends BroadcastReceiver {
    public static volatile String testForwardResult = null;
    private static OtpFilter otpFilter = null;
    private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");
    /** The message type of an MMS that the messaging app has downloaded (m-retrieve-conf). */
    private static final int MMS_RETRIEVE_CONF = 132;
    /** The address type of an MMS sender (PduHeaders.FROM). */
    private static final int MMS_FROM = 137;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction())) {
            final long pushedAt = System.currentTimeMillis();
            new Thread(new Runnable() {
                public void run() {
                    forwardNewMms(context, intent, pushedAt);
                }
            }).start();
            return;
        }
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) body.append(part.getMessageBody());
        final PhoneLeashMessage message = new PhoneLeashMessage(parts[0].getOriginatingAddress(),
                String.valueOf(parts[0].getTimestampMillis()), body.toString(), 0);
        final boolean isTest = message.getMessageBody().contains("[ref:");
        String reason = PLApplication.getSettings().incomingMessagesForwarding()
                ? whyNotForwarded(context, message.getFrom(), message.getMessageBody(), simSlot(intent), isTest)
                : "incoming SMS forwarding is off";
        forward(context, message, "SMS from ", reason, isTest);
    }

    /**
     * Sends the message to the destination, off the main thread, unless there is a reason not to.
     * The outcome of the wizard's test goes into testForwardResult.
     */
    static void forward(final Context context, final PhoneLeashMessage message, final String subject,
                        String reason, final boolean isTest) {
        if (reason != null) {
            PhoneLeashLogger.log("PhoneLeashReceiver: not forwarded: " + reason);
            if (isTest) testForwardResult = "FAILURE:" + reason;
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String error = PhoneLeashHelpers.sendToDestination(context, message.getFrom(),
                        subject + message.getFrom(), message.getMessageBody(), message.getAttachmentsArray());
                PhoneLeashLogger.log("PhoneLeashReceiver: " + message + ": " + (error == null ? "forwarded" : error));
                if (isTest) testForwardResult = error == null ? "SUCCESS" : "FAILURE:" + error;
            }
        }).start();
    }

    /**
     * The SIM slot a text came in on, from the slot the broadcast names or the subscription id the
     * SIM page stored for it; -1 when the broadcast does not say.
     */
    static int simSlot(Intent intent) {
        int slot = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1);
        int subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        for (int i = 0; slot < 0 && subscriptionId >= 0 && i < 2; i++) {
            if (PLApplication.getSettings().getSubscriptionIdForSimSlot(i) == subscriptionId) slot = i;
        }
        return slot;
    }

    /**
     * Null when a text from the sender, on the SIM slot (-1: not known), is to be forwarded, else
     * why not. When contacts are picked, only their texts go.
     */
    static String whyNotForwarded(Context context, String from, String body, int slot, boolean isTest) {
        PLSettings settings = PLApplication.getSettings();
        if (slot >= 0 && !settings.getForwardingSettingForSimSlot(slot)) return "SIM " + (slot + 1) + " forwarding is off";
        List<String> contacts = settings.getSelectedContactsList();
        if (!isTest && !contacts.isEmpty() && !contacts.contains(contactName(context, from))) {
            return "the sender is not one of the picked contacts";
        }
        return whyNotForwarded(context, body, isTest);
    }

    /**
     * The rules every forwarded message follows: null when it is to be forwarded, else why not.
     */
    static String whyNotForwarded(Context context, String body, boolean isTest) {
        PLSettings settings = PLApplication.getSettings();
        if (!isTest && settings.isAppPaused()) return "PhoneLeash is paused";
        if (settings.isTrialExpired(context) && !settings.isLicensed()) return "the trial has ended";
        if (!isTest && !matchesKeywords(settings.getKeywordsExternal(), body)) return "no keyword matched";
        if (settings.otpOnlyForwarding() && !getOtpFilter(context).isOtp(body)) return "not an OTP code";
        return null;
    }

    /**
     * The name the phone's contacts give the number, or null when it is none of theirs.
     */
    private static String contactName(Context context, String number) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(lookup,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * True when no keywords are set, or the body holds one of the comma-separated keywords,
     * ignoring case.
     */
    static boolean matchesKeywords(String keywords, String body) {
        boolean anyKeyword = false;
        for (String keyword : keywords.split(",")) {
            keyword = keyword.trim().toLowerCase();
            if (keyword.isEmpty()) continue;
            if (body.toLowerCase().contains(keyword)) return true;
            anyKeyword = true;
        }
        return !anyKeyword;
    }

    private static synchronized OtpFilter getOtpFilter(Context context) {
        if (otpFilter == null) {
            try (InputStream in = context.getResources().openRawResource(R.raw.otp_filter_params)) {
                otpFilter = OtpFilter.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return otpFilter;
    }

    /**
     * After an MMS push: waits for the messaging app to download the new MMS into the phone's MMS
     * store, then forwards it once. Blocks, so call it off the main thread.
     */
    private static void forwardNewMms(Context context, Intent intent, long pushedAt) {
        // The messaging app dates the downloaded message (in seconds) when it stores it, after the
        // push; it is looked for from MMS_BROADCAST_RECEIVER_DELAY before the push on
        String since = String.valueOf((pushedAt - PLConstants.MMS_BROADCAST_RECEIVER_DELAY) / 1000);
        try {
            for (int attempt = 0; attempt <= PLConstants.MMS_MAX_RETRIES; attempt++) {
                if (attempt > 0) Thread.sleep(PLConstants.MMS_RETRY_DELAY_MS);
                try (Cursor c = context.getContentResolver().query(MMS_INBOX, new String[] { "_id" },
                        "m_type = ? AND date >= ?", new String[] { String.valueOf(MMS_RETRIEVE_CONF), since }, "date DESC")) {
                    while (c != null && c.moveToNext()) {
                        String mid = c.getString(0);
                        if (PLConstants.midQueue.add(mid)) {
                            forwardMms(context, intent, mid);
                            return;
                        }
                    }
                }
            }
            PhoneLeashLogger.log("PhoneLeashReceiver: no new MMS found after the push");
        } catch (Exception e) {
            PhoneLeashLogger.log("PhoneLeashReceiver: MMS: " + e);
        }
    }

    /**
     * Reads the MMS from the store (sender, text parts, other parts saved under the files dir as
     * attachments) and forwards it under the incoming MMS option.
     */
    private static void forwardMms(Context context, Intent intent, String mid) throws Exception {
        String from = PLConstants.UNKNOWN_MOBILE_NO;
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://mms/" + mid + "/addr"),
                new String[] { "address" }, "type = ?", new String[] { String.valueOf(MMS_FROM) }, null)) {
            if (c != null && c.moveToFirst()) from = c.getString(0);
        }
        StringBuilder text = new StringBuilder();
        List<String> attachments = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://mms/part"),
                new String[] { "_id", "ct", "text", "cl" }, "mid = ?", new String[] { mid }, "_id")) {
            while (c != null && c.moveToNext()) {
                String type = c.getString(1);
                if ("text/plain".equals(type)) {
                    text.append(text.length() == 0 ? "" : "\n").append(c.getString(2));
                } else if (!"application/smil".equals(type)) {
                    String name = c.getString(0) + "_" + (c.getString(3) == null ? "part" : new File(c.getString(3)).getName());
                    try (InputStream in = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + c.getString(0)))) {
                        Files.write(new File(context.getFilesDir(), name).toPath(), in.readAllBytes());
                    }
                    attachments.add(name);
                }
            }
        }
        PhoneLeashMessage message = new PhoneLeashMessage(from, mid, text.toString(), 0);
        message.setAttachmentsArray(attachments.toArray(new String[0]));
        boolean isTest = message.getMessageBody().contains("[ref:");
        String reason = isTest || PLApplication.getSettings().isMms_forwarding()
                ? whyNotForwarded(context, message.getFrom(), message.getMessageBody(), simSlot(intent), isTest)
                : "incoming MMS forwarding is off";
        forward(context, message, "MMS from ", reason, isTest);
    }
}

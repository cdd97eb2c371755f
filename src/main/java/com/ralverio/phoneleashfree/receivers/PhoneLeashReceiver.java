package com.ralverio.phoneleashfree.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PLSettings;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.OtpFilter;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.helpers.PhoneLeashMessage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Forwards incoming texts to the forwarding destination while forwarding is on. The setup
 * wizard's test text (it holds "[ref:") skips the keyword filter, and its outcome is left in
 * testForwardResult for the wizard to show.
 */
public class PhoneLeashReceiver extends BroadcastReceiver {
    public static volatile String testForwardResult = null;
    private static OtpFilter otpFilter = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) body.append(part.getMessageBody());
        final PhoneLeashMessage message = new PhoneLeashMessage(parts[0].getOriginatingAddress(),
                String.valueOf(parts[0].getTimestampMillis()), body.toString(), 0);
        final boolean isTest = message.getMessageBody().contains("[ref:");
        String reason = whyNotForwarded(context, message.getMessageBody(), isTest);
        if (reason != null) {
            PhoneLeashLogger.log("PhoneLeashReceiver: not forwarded: " + reason);
            if (isTest) testForwardResult = "FAILURE:" + reason;
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String error = PhoneLeashHelpers.sendToDestination(context, message.getFrom(),
                        "SMS from " + message.getFrom(), message.getMessageBody());
                PhoneLeashLogger.log("PhoneLeashReceiver: " + message + ": " + (error == null ? "forwarded" : error));
                if (isTest) testForwardResult = error == null ? "SUCCESS" : "FAILURE:" + error;
            }
        }).start();
    }

    /**
     * Null when the text is to be forwarded, else why it is not.
     */
    static String whyNotForwarded(Context context, String body, boolean isTest) {
        PLSettings settings = PLApplication.getSettings();
        if (settings.isAppPaused()) return "PhoneLeash is paused";
        if (!settings.incomingMessagesForwarding()) return "incoming SMS forwarding is off";
        if (settings.isTrialExpired(context) && !settings.isLicensed()) return "the trial has ended";
        if (!isTest && !matchesKeywords(settings.getKeywordsExternal(), body)) return "no keyword matched";
        if (settings.otpOnlyForwarding() && !getOtpFilter(context).isOtp(body)) return "not an OTP code";
        return null;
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
}

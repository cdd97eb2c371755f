package com.ralverio.phoneleashfree.helpers;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PLSettings;
import com.ralverio.phoneleashfree.PhoneLeashEmailListener;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.model.Email;
import com.ralverio.phoneleashfree.model.EmailMessage;
import com.ralverio.phoneleashfree.model.EmailQueue;
import com.ralverio.phoneleashfree.receivers.PLFcmListenerService;
import com.ralverio.phoneleashfree.ui.PhoneLeashMain;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.mail.smtp.SMTPTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PhoneLeashHelpers {
    public static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "phoneleash";
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Strips the separators people type into phone numbers. Anything that is then not a number,
     * such as "Unknown" or an email address, is returned unchanged.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) return null;
        String stripped = number.replaceAll("[\\s\\-().]", "");
        return stripped.matches("\\+?\\d+") ? stripped : number;
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getSmsRuntimePermissions() {
        return new String[] { Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_MMS };
    }

    public static String[] getContactsRuntimePermissions() {
        return new String[] { Manifest.permission.READ_CONTACTS };
    }

    public static String[] getPhoneRuntimePermissions() {
        return new String[] { Manifest.permission.READ_PHONE_STATE };
    }

    public static String[] getCallLogRuntimePermissions() {
        return new String[] { Manifest.permission.READ_CALL_LOG };
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33 on; below that the array is empty.
     */
    public static String[] getPostNotificationsRuntimePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] { Manifest.permission.POST_NOTIFICATIONS };
        }
        return new String[0];
    }

    public static boolean isAllCoreRuntimePermissionsApproved(Context context) {
        List<String> core = new ArrayList<>(java.util.Arrays.asList(getSmsRuntimePermissions()));
        core.addAll(java.util.Arrays.asList(getPostNotificationsRuntimePermission()));
        for (String permission : core) {
            if (!isPermissionGranted(context, permission)) return false;
        }
        return true;
    }

    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "unknown";
    }

    /**
     * This phone's own number, or "" when it is not known or may not be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            String number = context.getSystemService(TelephonyManager.class).getLine1Number();
            return number != null ? number : "";
        } catch (Exception e) {
            PhoneLeashLogger.log("getPhoneNumber(): " + e);
            return "";
        }
    }

    public static String getSimOperator(Context context) {
        return context.getSystemService(TelephonyManager.class).getSimOperator();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getAppVersionCode(Context context) {
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context));
    }

    public static String getAppVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    public static boolean isWhatsAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The fields every post to the server carries: phone id, registration id, app version and the
     * settings the wizard saves.
     */
    public static JsonObject getBaseJson(Context context) {
        PLSettings settings = PLApplication.getSettings();
        JsonObject json = new JsonObject();
        json.addProperty("phone_id", getDeviceID(context));
        json.addProperty(PLConstants.REGID_PARAM, settings.getTrialRegistrationId());
        json.addProperty("app_version", getAppVersionName(context));
        json.addProperty("destination", settings.getForwardingDestination());
        json.addProperty("device_name", settings.getDeviceName());
        json.addProperty("otp_only", settings.otpOnlyForwarding());
        json.addProperty("incoming_sms", settings.incomingMessagesForwarding());
        json.addProperty("outgoing_sms", settings.outgoingMessagesForwarding());
        json.addProperty("missed_calls", settings.isMissedCallNotification());
        json.addProperty("incoming_calls", settings.isIncomingCallNotification());
        json.addProperty("outgoing_calls", settings.isOutgoingCallNotification());
        json.addProperty("boot_up", settings.isStartingUp());
        json.addProperty("low_battery", settings.isBatteryAlerts());
        json.addProperty("keywords", settings.getKeywordsExternal());
        json.addProperty("contacts", String.join(",", settings.getSelectedContactsList()));
        json.addProperty("whatsapp", settings.isWap_forwarding());
        json.addProperty("whatsapp_groups", settings.isWapGroup_forwarding());
        return json;
    }

    /**
     * Posts the fields as a form. Blocks, so call it off the main thread. Returns null when the
     * server can't be reached.
     */
    public static Response postFormToUrl(String url, JsonObject json) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            JsonElement value = field.getValue();
            form.add(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        try {
            return httpClient.newCall(new Request.Builder().url(url).post(form.build()).build()).execute();
        } catch (Exception e) {
            PhoneLeashLogger.log("postFormToUrl(" + url + "): " + e);
            return null;
        }
    }

    public static Notification buildNotification(Context context, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, PhoneLeashMain.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .build();
    }

    public static void createStartStopNotification(Context context, boolean started) {
        String text = started
                ? "Forwarding to " + PLApplication.getSettings().getForwardingDestination()
                : "Paused: nothing is forwarded";
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(context, text));
    }

    public static void registerWithGCM(Context context) {
        PLFcmListenerService.getFcmToken(context);
    }

    /**
     * The device's email accounts plus "Other (or phone no.)", or null when it has none.
     */
    public static CharSequence[] getForwardingEmails(Context context) {
        List<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (isEmailValid(account.name) && !emails.contains(account.name)) emails.add(account.name);
        }
        if (emails.isEmpty()) return null;
        emails.add("Other (or phone no.)");
        return emails.toArray(new CharSequence[0]);
    }

    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void sendQuickHelp(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                String error = sendToDestination(context, "PhoneLeash", "PhoneLeash quick help",
                        "PhoneLeash forwards the texts and call notices of your phone to this address."
                                + "\n\nTo reply from another phone, start your text with tolastsender (or tls)"
                                + " to answer the last sender, or with @xxxyyyzzzz to text that number.");
                PhoneLeashLogger.log("sendQuickHelp(): " + (error == null ? "sent" : error));
            }
        }).start();
    }

    public static String sendToDestination(Context context, String from, String subject, String text) {
        return sendToDestination(context, from, subject, text, null);
    }

    /**
     * Sends the text to the forwarding destination: by SMS to a number (the subject before it,
     * unless the text is its own subject), by email with the attachments (names under the files
     * dir) to an address. Blocks, so call it off the main thread. Returns null once sent, else
     * why it was not.
     */
    public static String sendToDestination(Context context, String from, String subject, String text, String[] attachments) {
        String destination = PLApplication.getSettings().getForwardingDestination();
        try {
            if (PhoneLeashCommands.destinationIsSMS(destination)) {
                SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
                String sms = text.equals(subject) ? text : subject + ": " + text;
                smsManager.sendMultipartTextMessage(destination, null, smsManager.divideMessage(sms), null, null);
                return null;
            }
            if (!isEmailValid(destination)) return "no valid destination";
            String messageId = UUID.randomUUID().toString();
            // The sender, such as "Acme Inc.", becomes the address part of the From (no dots, which
            // the mail library refuses at its ends or doubled); its own text stays the name
            String fromAddress = from.replaceAll("[^A-Za-z0-9+@-]+", "_");
            EmailQueue.newInstance(context).add(new Email(destination, fromAddress, from, subject, text,
                    String.format(EmailMessage.getBaseHtml(), TextUtils.htmlEncode(text)), messageId, attachments));
            return sendQueuedEmails(context, messageId);
        } catch (Exception e) {
            PhoneLeashLogger.log("sendToDestination(): " + e);
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * One pass over the email queue: each email not already being sent goes out over SMTP, and its
     * PhoneLeashEmailListener takes it off the queue once delivered. Returns why the email with
     * the given key was not sent, or null.
     */
    static String sendQueuedEmails(Context context, String key) {
        Resources res = context.getResources();
        Properties props = new Properties();
        props.put("mail.smtp.host", res.getString(R.string.default_server_1));
        props.put("mail.smtp.port", String.valueOf(res.getInteger(R.integer.default_port_1)));
        props.put("mail.smtp.starttls.enable", String.valueOf(res.getBoolean(R.bool.default_tls_1)));
        Session session = Session.getInstance(props);
        String result = null;
        for (Email email : EmailQueue.newInstance(context).takePending()) {
            PhoneLeashEmailListener listener = new PhoneLeashEmailListener(email.getEmailMessageId(), context);
            SMTPTransport transport = null;
            try {
                EmailMessage message = new EmailMessage(context, session, email);
                transport = (SMTPTransport) session.getTransport("smtp");
                transport.addConnectionListener(listener);
                transport.addTransportListener(listener);
                transport.connect();
                transport.sendMessage(message, message.getAllRecipients());
            } catch (Exception e) {
                PhoneLeashLogger.log("sendQueuedEmails(): " + e);
                EmailQueue.newInstance(context).setEmailProcessing(email.getEmailMessageId(), false);
                if (email.getEmailMessageId().equals(key)) result = String.valueOf(e.getMessage());
            } finally {
                try {
                    if (transport != null) transport.close();
                } catch (MessagingException e) {
                    PhoneLeashLogger.log("sendQueuedEmails(): close: " + e);
                }
            }
        }
        return result;
    }
}

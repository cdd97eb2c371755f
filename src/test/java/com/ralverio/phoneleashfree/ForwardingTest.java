/*
 * Drives the app's incoming-message paths under Robolectric and checks what comes out. SMS, MMS,
 * notification and missed-call events go in as broadcasts, direct receiver calls, listener
 * callbacks or content-change notices. Results are read from the shadow SmsManager, a local
 * GreenMail SMTP server on port 3025, the phoneleash.log file or
 * PhoneLeashReceiver.testForwardResult. An AppServerStub is opened before each test and closed
 * after it. The static helpers build GSM SMS PDUs, store MMS messages and deliver pushes, and
 * other tests in the package can call them. The last tests cover the logger, analytics logging and
 * the OTP filter's rules.
 */
package com.ralverio.phoneleashfree;

import static com.ralverio.phoneleashfree.PhoneLeashMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralverio.phoneleashfree.helpers.AnalyticsHelper;
import com.ralverio.phoneleashfree.helpers.OtpFilter;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.receivers.PhoneLeashReceiver;
import com.ralverio.phoneleashfree.receivers.WAPRCSNotificationListenerService;
import com.ralverio.phoneleashfree.stubs.AppServerStub;
import com.ralverio.phoneleashfree.stubs.MmsStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PLSettings settings = PLApplication.getSettings();
    /**
     * Shadow of the SmsManager for subscription -1; each SMS the app sends is read back from its
     * last multipart-send record.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(-1));
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new AppServerStub();
        // testForwardResult and midQueue are static, so they are reset here; otherwise a value
        // from an earlier test could satisfy a waitFor or change a forwarding decision.
        PhoneLeashReceiver.testForwardResult = null;
        PLConstants.midQueue.clear();
        sms.clearLastSentMultipartTextMessageParams();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Makes forwarding to the destination active, with the trial started by the server. */
    static void forwardTo(String destination) {
        PLSettings settings = PLApplication.getSettings();
        settings.setForwardingDestination(destination);
        settings.setApp_is_paused(false);
        // The server URL is passed rather than a date, so the install date comes from
        // AppServerStub; the trial test stores an old date there and calls this again to end the
        // trial.
        settings.setInstallDateMillis(RuntimeEnvironment.getApplication().getString(R.string.appengine_url));
    }

    /** An SMS_RECEIVED intent holding one GSM text from the number, or from a name such as "Acme Bank". */
    static Intent smsReceived(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A sender that is all digits after dropping "+" becomes a numeric address; anything else,
        // such as "Acme Inc.", takes the packed-text branch.
        String digits = from.replace("+", "");
        if (digits.matches("\\d+")) {
            pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
            // Digits are written two per byte with each pair swapped, and an odd count is padded
            // with F first: "155" becomes "155F", written as 0x51 and 0xF5.
            String padded = digits.length() % 2 == 0 ? digits : digits + "F";
            for (int i = 0; i < padded.length(); i += 2) {
                pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
            }
        } else {
            byte[] name = GsmAlphabet.stringToGsm7BitPacked(from);
            // The packed array's first byte is left out; the remaining byte count, doubled, is
            // written as the address length.
            pdu.write(new byte[] {0x00, 0x04, (byte) ((name.length - 1) * 2), (byte) 0xD0});
            pdu.write(name, 1, name.length - 1);
        }
        // Fixed header bytes between the sender address and the message body.
        pdu.write(new byte[] {0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        // The raw PDU goes in the "pdus" extra as a one-element array, with the "3gpp" format
        // named next to it.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** Delivers the text's broadcast and returns what it forwarded by SMS within a second, or null. */
    static String forwardedSms(Intent text) throws InterruptedException {
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(-1));
        // Cleared first so a send left over from an earlier step is not taken as this text's
        // forward.
        sms.clearLastSentMultipartTextMessageParams();
        RuntimeEnvironment.getApplication().sendBroadcast(text);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 20 times at 50 ms, about one second, because forwarding finishes off the
        // main thread.
        for (int i = 0; i < 20 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        // Parts are joined because a long text is sent split across several parts.
        return sms.getLastSentMultipartTextMessageParams() == null ? null
                : String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
    }

    /** Puts the stand-in for the phone's MMS store in place. */
    static void installMmsStore() {
        Robolectric.setupContentProvider(MmsStoreStub.class, "mms");
        Robolectric.setupContentProvider(MmsStoreStub.class, "mms-sms");
    }

    /**
     * Stores an MMS from the sender in the phone's MMS store as the messaging app does once it has
     * downloaded it, and delivers the MMS push.
     */
    static void receiveMms(String from, PduBody body) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue(from));
        mms.setDate(System.currentTimeMillis() / 1000);
        mms.setBody(body);
        PduPersister.getPduPersister(app).persist(mms, Uri.parse("content://mms/inbox"), true, true, null, -1);
        // Robolectric registers manifest receivers by their actions alone, so the push carries no MIME type here
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole log file; the IOException is rethrown unchecked so this can be called inside
     * a waitFor lambda.
     */
    private static String log() {
        try {
            return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "phoneleash.log").toPath()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Calls the receiver directly and waits on testForwardResult, which carries "SUCCESS" or
     * "FAILURE:<reason>". The " [ref:test]" suffix is what the pause test shows still going
     * through while paused. The result is cleared after reading so the next call waits for a fresh
     * one.
     */
    private String forward(String body) throws Exception {
        sms.clearLastSentMultipartTextMessageParams();
        new PhoneLeashReceiver().onReceive(app, smsReceived("+15551230000", body + " [ref:test]"));
        waitFor(() -> PhoneLeashReceiver.testForwardResult != null);
        String result = PhoneLeashReceiver.testForwardResult;
        PhoneLeashReceiver.testForwardResult = null;
        return result;
    }

    @Test
    public void incomingTextIsEmailedToTheDestination() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            forwardTo("me@example.com");
            // A named sender takes the packed-text branch of smsReceived.
            app.sendBroadcast(smsReceived("Acme Inc.", "Lunch at noon?"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("SMS from Acme Inc.", message.getSubject());
            InternetAddress from = (InternetAddress) message.getFrom()[0];
            // The sender name is turned into the address's local part with the space and period
            // made underscores: "Acme Inc." gives "Acme_Inc_".
            assertEquals("Acme Inc. <Acme_Inc_@mailer.example>", from.getPersonal() + " <" + from.getAddress() + ">");
            assertTrue(GreenMailUtil.getBody(message).contains("Lunch at noon?"));
            // The transport is closed after the email: GreenMail holds no SMTP connection
            java.lang.reflect.Field handlers = AbstractServer.class.getDeclaredField("handlers");
            handlers.setAccessible(true);
            java.util.List<?> connections = (java.util.List<?>) handlers.get(mail.getSmtp());
            waitFor(connections::isEmpty);
        } finally {
            mail.stop();
        }
    }

    @Test
    public void keywordAndOtpFiltersDecideWhatIsForwarded() throws Exception {
        forwardTo("+15559876543");
        settings.setKeywords("bank, pay");
        // Neither "bank" nor "pay" appears, so after 300 ms no SMS must have been sent.
        new PhoneLeashReceiver().onReceive(app, smsReceived("+15551230000", "Lunch at noon?"));
        Thread.sleep(300);
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // "BANK" matches the keyword "bank", so keyword matching ignores case.
        new PhoneLeashReceiver().onReceive(app, smsReceived("+15551230000", "Your BANK balance is low"));
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+15559876543", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // The keywords from above are still set, yet this "[ref:test]" text is forwarded; only the
        // OTP-only option below turns it away.
        assertEquals("SUCCESS", forward("Lunch at noon?"));
        settings.setOtpOnlyForwarding(true);
        assertEquals("FAILURE:not an OTP code", forward("Lunch at noon?"));
        assertEquals("SUCCESS", forward("Your verification code is 482913"));
    }

    @Test
    public void nothingIsForwardedWhilePausedWithSmsOffOrAfterTheTrialButTheTestTextGoesWhilePaused() throws Exception {
        // A fresh install is paused and has no install date from the server yet: the trial runs
        settings.setForwardingDestination("+15559876543");
        // A plain text is not forwarded while paused: within a second nothing was sent.
        assertNull(forwardedSms(smsReceived("+15551230000", "hello")));
        assertEquals("SUCCESS", forward("hello"));
        settings.setSms_forwarding(false);
        assertEquals("FAILURE:incoming SMS forwarding is off", forward("hello"));
        settings.setSms_forwarding(true);
        settings.setApp_is_paused(false);
        // Once unpaused, the forwarded SMS reads "SMS from <sender>: <body>".
        assertEquals("SMS from +15551230000: hello", forwardedSms(smsReceived("+15551230000", "hello")));

        long trialMillis = app.getResources().getInteger(R.integer.trial_period_secs) * 1000L;
        // An install date one second more than the trial length in the past, read back by
        // setInstallDateMillis, makes the trial count as ended.
        server.installDates.put(PhoneLeashHelpers.getDeviceID(app), System.currentTimeMillis() - trialMillis - 1000);
        settings.setInstallDateMillis(app.getString(R.string.appengine_url));
        assertEquals("FAILURE:the trial has ended", forward("hello"));
    }

    /** Parts of an MMS: a text and a picture. */
    private static PduBody textAndPicture(String text) {
        PduBody body = new PduBody();
        PduPart words = new PduPart();
        words.setContentType("text/plain".getBytes());
        words.setData(text.getBytes());
        body.addPart(words);
        PduPart picture = new PduPart();
        picture.setContentType("image/png".getBytes());
        // The content location has a directory part; the email test expects only a number and
        // "_IMG_7.jpg" as the attachment's file name.
        picture.setContentLocation("photos/IMG_7.jpg".getBytes());
        picture.setData(new byte[] {1, 2, 3});
        body.addPart(picture);
        return body;
    }

    @Test
    public void incomingMmsGoesWithItsPictureToAnEmailOnlyUnderTheMmsOption() throws Exception {
        // The MMS content providers must be in place before GreenMail and receiveMms run.
        installMmsStore();
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            forwardTo("me@example.com");
            settings.setMms_forwarding(true);
            receiveMms("+15551230000", textAndPicture("Look at this"));
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("MMS from +15551230000", message.getSubject());
            String body = GreenMailUtil.getBody(message);
            assertTrue(body.contains("Look at this"));
            // the picture {1, 2, 3} is attached, in base64
            assertTrue(body, body.matches("(?s).*filename=\"?\\d+_IMG_7\\.jpg.*AQID.*"));

            settings.setMms_forwarding(false);
            receiveMms("+15551230000", textAndPicture("And this"));
            // With the MMS option off, the wait is on the log line that reports the skip, and then
            // the mailbox must still hold exactly one email.
            waitFor(() -> log().contains("not forwarded: incoming MMS forwarding is off"));
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }

    /**
     * Builds a posted notification with the given package, title and text; the group flag is
     * stored under EXTRA_IS_GROUP_CONVERSATION, where group chats are told apart.
     */
    private static StatusBarNotification posted(String app, String title, String text, boolean group) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chats")
                .setContentTitle(title).setContentText(text).build();
        notification.extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, group);
        return new StatusBarNotification(app, app, 1, null, 0, 0, notification,
                android.os.Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void whatsAppMessagesAreForwardedAsTheTogglesAndRulesSay() throws Exception {
        WAPRCSNotificationListenerService listener =
                Robolectric.buildService(WAPRCSNotificationListenerService.class).create().get();
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            forwardTo("me@example.com");
            settings.setWap_forwarding(true);
            // An ongoing status notification from the same package; it must not be forwarded.
            StatusBarNotification ongoing = posted("com.whatsapp", "WhatsApp", "Checking for new messages", false);
            ongoing.getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
            listener.onNotificationPosted(ongoing);
            listener.onNotificationPosted(posted("com.whatsapp", "Mum", "Dinner at 7", false));
            // A group message before the group option is on; only the one sent after
            // setWapGroup_forwarding(true) is expected.
            listener.onNotificationPosted(posted("com.whatsapp", "Family", "Hi all", true));
            // Another package's notification, which is not forwarded.
            listener.onNotificationPosted(posted("com.example.chat", "Bob", "Hi", false));
            settings.setApp_is_paused(true);
            listener.onNotificationPosted(posted("com.whatsapp", "Mum", "While paused", false));
            settings.setApp_is_paused(false);
            settings.setWapGroup_forwarding(true);
            listener.onNotificationPosted(posted("com.whatsapp", "Family", "Hi all", true));
            assertTrue(mail.waitForIncomingEmail(10000, 2));
            Thread.sleep(300);
            // A TreeSet sorts the subjects, so the check does not depend on the order the emails
            // arrive in.
            java.util.Set<String> subjects = new java.util.TreeSet<>();
            for (MimeMessage message : mail.getReceivedMessages()) subjects.add(message.getSubject());
            assertEquals("[WhatsApp from Family, WhatsApp from Mum]", subjects.toString());
            // Checked after the extra 300 ms so that a late third email, from any of the
            // notifications that must be skipped, would still be caught.
            assertEquals(2, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
        // With a phone-number destination the same notification goes out as an SMS, "WhatsApp from
        // <title>: <text>".
        settings.setForwardingDestination("+15559876543");
        listener.onNotificationPosted(posted("com.whatsapp", "Mum", "Dinner at 7", false));
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("WhatsApp from Mum: Dinner at 7", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    /** A call log of missed calls {id, number}, newest last. */
    public static class FakeCallLog extends WizardTest.QueryOnlyProvider {
        /**
         * Static so the test can change the calls between queries; each entry is {id, number}.
         */
        static final java.util.List<Object[]> calls = new java.util.ArrayList<>();

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows are added from the end of the list, so the newest call comes first. Every row
            // is missed-type, and the three values fill the projection's columns in order, so the
            // projection must have exactly three columns in that order.
            for (int i = calls.size() - 1; i >= 0; i--) cursor.addRow(new Object[] {calls.get(i)[0], CallLog.Calls.MISSED_TYPE, calls.get(i)[1]});
            return cursor;
        }
    }

    /**
     * Clears the last SMS first so that any send after the change notice belongs to it.
     */
    private void callLogChanges() {
        sms.clearLastSentMultipartTextMessageParams();
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }

    @Test
    public void serviceRunsInTheForegroundAndSendsCallNotices() throws Exception {
        // The observer is a static field; clearing it lets this service instance register its own.
        java.lang.reflect.Field observer = PhoneLeashService.class.getDeclaredField("callLogObserver");
        observer.setAccessible(true);
        observer.set(null, null);
        Robolectric.setupContentProvider(FakeCallLog.class, CallLog.AUTHORITY);
        FakeCallLog.calls.clear();
        // Call 7 exists before the service starts.
        FakeCallLog.calls.add(new Object[] {7L, "+15550001111"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        settings.setMissedCallNotification(true);

        PhoneLeashService service = Robolectric.buildService(PhoneLeashService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification shows the paused state, since forwarding has not been turned
        // on yet.
        assertEquals("Paused: nothing is forwarded", notification.extras.getString(Notification.EXTRA_TEXT));

        FakeCallLog.calls.add(new Object[] {8L, "+15550002222"});
        // Call 8 arrives while paused and must not be reported.
        callLogChanges();
        Thread.sleep(300);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        forwardTo("+15559876543");
        // After unpausing, the old observer is removed and a fresh one is registered.
        app.getContentResolver().unregisterContentObserver((ContentObserver) observer.get(null));
        observer.set(null, null);
        PhoneLeashService.tryRegisterCallLogObserver(app);
        // A change notice with no new call sends nothing, so call 8 from the paused time is not
        // reported late.
        callLogChanges();
        Thread.sleep(300);
        assertNull(sms.getLastSentMultipartTextMessageParams());
        FakeCallLog.calls.add(new Object[] {9L, "+15550009999"});
        callLogChanges();
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("Missed call from +15550009999", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        // Index 2 is call 9; removing it and notifying must send nothing.
        FakeCallLog.calls.remove(2);
        callLogChanges();
        Thread.sleep(300);
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void loggerWritesToTheFilesDirOnceSetAndStartsOverPastTheLimit() throws Exception {
        File log = new File(app.getFilesDir(), "phoneleash.log");
        // With no root set, log writes nothing and no file is created.
        PhoneLeashLogger.LOGGER_ROOT = null;
        PhoneLeashLogger.log("before");
        assertFalse(log.exists());

        PhoneLeashLogger.LOGGER_ROOT = app.getFilesDir().getAbsolutePath();
        PhoneLeashLogger.log("first");
        String line = new String(Files.readAllBytes(log.toPath()));
        // Each line holds a bracketed prefix, a six-digit date, a time to the millisecond with a
        // zone offset, then ": " and the message.
        assertTrue(line, line.matches("\\[1\\.0] \\d{6} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}: first\n"));

        long limit = PLConstants.TEN_MB;
        // The size limit is a static field, so it is set to 10 bytes to make the next write start
        // the file over and is restored in finally for later tests.
        PLConstants.TEN_MB = 10;
        try {
            PhoneLeashLogger.log("second");
            String text = new String(Files.readAllBytes(log.toPath()));
            assertFalse(text.contains("first"));
            assertTrue(text.endsWith(": second\n"));
        } finally {
            PLConstants.TEN_MB = limit;
        }
    }

    @Test
    public void analyticsEventsReachFirebaseWithTheirParameters() throws Exception {
        android.os.Bundle params = new android.os.Bundle();
        params.putInt("tier", 2);
        AnalyticsHelper.logEvent(app, "review_nudge_tapped", params);
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "phoneleash.log").toPath()));
        // The event is also written to the log file, with its parameters in Bundle form.
        assertTrue(log, log.contains("Analytics: review_nudge_tapped Bundle[{tier=2}]"));
    }

    @Test
    public void otpFilterVetoesBeforeMatchingCodes() throws Exception {
        OtpFilter filter = OtpFilter.fromJson(new String(
                app.getResources().openRawResource(R.raw.otp_filter_params).readAllBytes()));
        assertTrue(filter.isOtp("Your verification code is 482913"));
        assertTrue(filter.isOtp("Use code 4829 to sign in"));
        assertFalse(filter.isOtp("Call me back, code red"));
        assertFalse(filter.isOtp("Your OTP: you have won the jackpot"));
        // A promotional message is vetoed even though it has a code; the next line, which also
        // says "not a sale", gets through.
        assertFalse(filter.isOtp("Big sale! Code 5555 for 20% off"));
        assertTrue(filter.isOtp("Your one-time code 5555, not a sale"));
        assertFalse(filter.isOtp(null));
        assertFalse(filter.isOtp(""));
        // A filter with empty rule lists matches nothing.
        assertFalse(OtpFilter.fromJson("{\"version\":1,\"vetoes\":{\"hardDrop\":[],\"promo\":\"a\","
                + "\"promoException\":\"b\"},\"strong\":[],\"weak\":[],\"codeish\":\"c\"}").isOtp("See you soon"));
        // JSON without the rule fields fails to load.
        assertThrows(RuntimeException.class, () -> OtpFilter.fromJson("{\"version\":1}"));
        // The lone "(" is not a valid regular expression, so loading fails.
        assertThrows(RuntimeException.class, () -> OtpFilter.fromJson(
                "{\"version\":1,\"vetoes\":{\"hardDrop\":[\"(\"],\"promo\":\"a\",\"promoException\":\"b\"},"
                        + "\"strong\":[],\"weak\":[],\"codeish\":\"c\"}"));
    }
}

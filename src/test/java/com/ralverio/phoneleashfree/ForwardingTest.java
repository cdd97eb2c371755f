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
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralverio.phoneleashfree.helpers.AnalyticsHelper;
import com.ralverio.phoneleashfree.helpers.OtpFilter;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.receivers.PhoneLeashReceiver;
import com.ralverio.phoneleashfree.stubs.AppServerStub;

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

import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PLSettings settings = PLApplication.getSettings();
    private final ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(-1));
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new AppServerStub();
        PhoneLeashReceiver.testForwardResult = null;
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
        settings.setInstallDateMillis(RuntimeEnvironment.getApplication().getString(R.string.appengine_url));
    }

    /** An SMS_RECEIVED intent holding one GSM text from the number. */
    static Intent smsReceived(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(new byte[] {0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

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
            app.sendBroadcast(smsReceived("+15551230000", "Lunch at noon?"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("SMS from +15551230000", message.getSubject());
            assertEquals("+15551230000 <+15551230000@mailer.example>", message.getFrom()[0].toString());
            assertTrue(GreenMailUtil.getBody(message).contains("Lunch at noon?"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void keywordAndOtpFiltersDecideWhatIsForwarded() throws Exception {
        forwardTo("+15559876543");
        settings.setKeywords("bank, pay");
        new PhoneLeashReceiver().onReceive(app, smsReceived("+15551230000", "Lunch at noon?"));
        Thread.sleep(300);
        assertNull(sms.getLastSentMultipartTextMessageParams());
        new PhoneLeashReceiver().onReceive(app, smsReceived("+15551230000", "Your BANK balance is low"));
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+15559876543", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        assertEquals("SUCCESS", forward("Lunch at noon?"));
        settings.setOtpOnlyForwarding(true);
        assertEquals("FAILURE:not an OTP code", forward("Lunch at noon?"));
        assertEquals("SUCCESS", forward("Your verification code is 482913"));
    }

    @Test
    public void nothingIsForwardedWhilePausedWithSmsOffOrAfterTheTrial() throws Exception {
        settings.setForwardingDestination("+15559876543");
        settings.setApp_is_paused(false);
        assertEquals("FAILURE:the trial has ended", forward("hello"));
        forwardTo("+15559876543");
        settings.setSms_forwarding(false);
        assertEquals("FAILURE:incoming SMS forwarding is off", forward("hello"));
        settings.setSms_forwarding(true);
        settings.setApp_is_paused(true);
        assertEquals("FAILURE:PhoneLeash is paused", forward("hello"));
        settings.setApp_is_paused(false);
        assertEquals("SUCCESS", forward("hello"));
    }

    /** A call log whose newest call is one missed call from +15550009999. */
    public static class FakeCallLog extends WizardTest.QueryOnlyProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {7L, CallLog.Calls.MISSED_TYPE, "+15550009999"});
            return cursor;
        }
    }

    @Test
    public void serviceRunsInTheForegroundAndSendsCallNotices() throws Exception {
        java.lang.reflect.Field observer = PhoneLeashService.class.getDeclaredField("callLogObserver");
        observer.setAccessible(true);
        observer.set(null, null);
        Robolectric.setupContentProvider(FakeCallLog.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        settings.setMissedCallNotification(true);

        PhoneLeashService service = Robolectric.buildService(PhoneLeashService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Paused: nothing is forwarded", notification.extras.getString(Notification.EXTRA_TEXT));

        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        Thread.sleep(300);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        forwardTo("+15559876543");
        observer.set(null, null);
        PhoneLeashService.tryRegisterCallLogObserver(app);
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts())
                .contains("Missed call from +15550009999"));
    }

    @Test
    public void loggerWritesToTheFilesDirOnceSetAndStartsOverPastTheLimit() throws Exception {
        File log = new File(app.getFilesDir(), "phoneleash.log");
        PhoneLeashLogger.LOGGER_ROOT = null;
        PhoneLeashLogger.log("before");
        assertFalse(log.exists());

        PhoneLeashLogger.LOGGER_ROOT = app.getFilesDir().getAbsolutePath();
        PhoneLeashLogger.log("first");
        String line = new String(Files.readAllBytes(log.toPath()));
        assertTrue(line, line.matches("\\[1\\.0] \\d{6} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}: first\n"));

        long limit = PLConstants.TEN_MB;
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
        assertFalse(filter.isOtp("Big sale! Code 5555 for 20% off"));
        assertTrue(filter.isOtp("Your one-time code 5555, not a sale"));
        assertFalse(filter.isOtp(null));
        assertFalse(filter.isOtp(""));
        assertThrows(RuntimeException.class, () -> OtpFilter.fromJson("{\"version\":1}"));
        assertThrows(RuntimeException.class, () -> OtpFilter.fromJson(
                "{\"version\":1,\"vetoes\":{\"hardDrop\":[\"(\"],\"promo\":\"a\",\"promoException\":\"b\"},"
                        + "\"strong\":[],\"weak\":[],\"codeish\":\"c\"}"));
    }
}

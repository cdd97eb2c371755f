/*
 * Checks the app's server and email plumbing against an AppServerStub that is opened for each test
 * and closed after it. Settings sync, the trial and licence checks, push-token registration and
 * review-nudge reporting are read back from the stub's recorded maps and lists. Email building is
 * checked on EmailMessage's headers and MIME parts. The send queue is checked in the "email_queue"
 * preferences before and after a GreenMail SMTP server on port 3025 comes up.
 */
package com.ralverio.phoneleashfree;

import static com.ralverio.phoneleashfree.PhoneLeashMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.model.Email;
import com.ralverio.phoneleashfree.model.EmailMessage;
import com.ralverio.phoneleashfree.receivers.PLFcmListenerService;
import com.ralverio.phoneleashfree.stubs.AppServerStub;
import com.ralverio.phoneleashfree.ui.PhoneLeashMain;
import com.ralverio.phoneleashfree.ui.ReviewNudgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMultipart;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PLSettings settings = PLApplication.getSettings();
    private final String url = app.getString(R.string.appengine_url);
    /**
     * The device ID under which the stub records this phone's posts.
     */
    private final String phoneId = PhoneLeashHelpers.getDeviceID(app);
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new AppServerStub();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void prSyncPostsTheSettingsAndADownServerGivesNull() {
        settings.setForwardingDestination("me@example.com");
        settings.setKeywords("bank");
        Response response = PhoneLeashHelpers.postFormToUrl(url + "/pr", PhoneLeashHelpers.getBaseJson(app));
        assertEquals(200, response.code());
        // The stub keeps each posted form under the device ID, so the synced fields are read back
        // from there.
        assertEquals("me@example.com", server.phones.get(phoneId).get("destination"));
        assertEquals("bank", server.phones.get(phoneId).get("keywords"));
        assertEquals("1.0", server.phones.get(phoneId).get("app_version"));

        server.close();
        // With the stub closed, postFormToUrl returns null rather than throwing.
        assertNull(PhoneLeashHelpers.postFormToUrl(url + "/pr", PhoneLeashHelpers.getBaseJson(app)));
    }

    @Test
    public void trialRunsFromTheFirstCheckUntilTheServersInstallDateAndTheLicenceIsRefused() throws Exception {
        // The first trial check stores an install date, which the next line finds in the
        // "phoneleash_settings" preferences.
        assertFalse(settings.isTrialExpired(app));
        assertTrue(app.getSharedPreferences("phoneleash_settings", 0).getLong("install_date_millis", 0) > 0);

        long trialMillis = app.getResources().getInteger(R.integer.trial_period_secs) * 1000L;
        // One second more than the trial length in the past, so the trial counts as ended.
        server.installDates.put(phoneId, System.currentTimeMillis() - trialMillis - 1000);
        settings.setInstallDateMillis(url);
        assertTrue(settings.isTrialExpired(app));

        settings.setLicensed(true);
        // The broadcast is addressed to the app's package; the wait passes once the check has
        // cleared the licensed flag.
        app.sendBroadcast(new Intent(PLConstants.ACTION_DO_LICENSE_CHECK).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !settings.isLicensed());
    }

    @Test
    public void newPushTokenIsRegisteredAndTheMainScreenStopsWarning() {
        PLFcmListenerService service = Robolectric.buildService(PLFcmListenerService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", settings.getTrialRegistrationId());
        // The token is also sent to the server, under REGID_PARAM.
        assertEquals("token-1", server.phones.get(phoneId).get(PLConstants.REGID_PARAM));
        assertTrue(settings.isRegisteredWithC2DM());

        settings.setApp_is_paused(false);
        Robolectric.buildActivity(PhoneLeashMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With the token registered and the app unpaused, the main screen opens without an alert
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emailMessageCarriesHeadersPartsAndAttachments() throws Exception {
        Files.write(new File(app.getFilesDir(), "photo.jpg").toPath(), new byte[] {1, 2, 3});
        Session session = Session.getInstance(new Properties());
        Email email = new Email("me@example.com", "+15551230000", "Alice", "SMS from Alice", "hi", "<p>hi</p>",
                "m1", new String[] {"photo.jpg"});

        EmailMessage message = new EmailMessage(app, session, email);
        assertEquals("Alice <+15551230000@mailer.example>", message.getFrom()[0].toString());
        // The message ID joins the device ID and the email's ID, here "m1".
        assertEquals("<" + phoneId + ".m1@mailer.example>", message.getHeader("X-PhoneLeash")[0]);
        // No device header is added until a device name is set.
        assertNull(message.getHeader("X-PhoneLeash-Device"));
        Multipart mixed = (Multipart) message.getContent();
        assertEquals(2, mixed.getCount());
        // The first part of the mixed body holds both the text and the HTML; the second is the
        // attachment from the files dir.
        assertEquals(2, ((MimeMultipart) mixed.getBodyPart(0).getContent()).getCount());
        assertEquals("photo.jpg", mixed.getBodyPart(1).getFileName());

        settings.setDeviceName("phone1");
        Email plain = new Email("me@example.com", "a@b.com", "A", "Hello", "hi", "", "m2", null);
        message = new EmailMessage(app, session, plain);
        assertEquals("phone1", message.getHeader("X-PhoneLeash-Device")[0]);
        // An email-address sender is replaced by "sender"; a plain name like "Bob" on the next
        // line is kept as the local part.
        assertEquals("A <sender@mailer.example>", message.getFrom()[0].toString());
        // With empty HTML, only the text part is left in the first part.
        assertEquals(1, ((MimeMultipart) ((Multipart) message.getContent()).getBodyPart(0).getContent()).getCount());
        Email meeting = new Email("me@example.com", "Bob", "Bob", "Meet @ 5", "hi", "", "m3", null);
        assertEquals("Bob <Bob@mailer.example>", new EmailMessage(app, session, meeting).getFrom()[0].toString());
    }

    @Test
    public void undeliveredEmailStaysQueuedAndGoesOutOnTheNextPass() throws Exception {
        settings.setForwardingDestination("me@example.com");
        // No SMTP server is running yet, so the send returns non-null and the email stays queued,
        // not marked as processing.
        assertTrue(PhoneLeashHelpers.sendToDestination(app, "PhoneLeash", "first", "first") != null);
        String queue = app.getSharedPreferences("email_queue", 0).getString("queue", "");
        assertTrue(queue.contains("\"emailSubject\":\"first\"") && queue.contains("\"processing\":false"));

        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            // Now the send succeeds, returning null, and the queued "first" goes out too: two
            // emails arrive and the queue empties to "{}".
            assertNull(PhoneLeashHelpers.sendToDestination(app, "PhoneLeash", "second", "second"));
            assertTrue(mail.waitForIncomingEmail(10000, 2));
            waitFor(() -> app.getSharedPreferences("email_queue", 0).getString("queue", "").equals("{}"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void reviewNudgeReportsTheTapAndOpensTheListing() throws Exception {
        ReviewNudgeActivity nudge = Robolectric.buildActivity(ReviewNudgeActivity.class,
                new Intent(app, ReviewNudgeActivity.class).putExtra("tier", 2)).setup().get();
        assertEquals("market://details?id=com.ralverio.phoneleashfree",
                shadowOf(nudge).getNextStartedActivity().getDataString());
        assertTrue(nudge.isFinishing());
        // The tap is reported to the server with the phone ID, tier, platform and "device_tap".
        waitFor(() -> !server.reviewEngagements.isEmpty());
        assertEquals("{\"phoneId\":\"" + phoneId + "\",\"tier\":2,\"platform\":\"android\",\"via\":\"device_tap\"}",
                server.reviewEngagements.get(0));
    }

    @Test
    public void playInstallGoesThroughTheReviewFlowAndFallsBackToTheListing() throws Exception {
        // Marks the app as installed through com.android.vending, which sends the nudge through
        // the review flow first.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        ReviewNudgeActivity nudge = Robolectric.buildActivity(ReviewNudgeActivity.class).setup().get();
        waitFor(() -> {
            // The main looper is idled on every poll, because the flow only finishes once its
            // main-thread callbacks run.
            shadowOf(Looper.getMainLooper()).idle();
            return nudge.isFinishing();
        });
        assertEquals("market://details?id=com.ralverio.phoneleashfree",
                shadowOf(nudge).getNextStartedActivity().getDataString());
    }
}

/*
 * Drives the main activity under Robolectric and checks what each control writes to the shared
 * settings, and which dialogs, toasts, notifications, services or activities it produces. Each
 * test seeds settings first, usually through storeValidSettings, then calls launch so the activity
 * loads those values during setup, then clicks views and reads back settings or shadow state.
 * Dialogs and work posted by a click only exist once the main looper has idled, which
 * latestDialog, click and answerPermissions do before returning. The static helpers waitFor, click
 * and answerPermissions are also used by the wizard tests.
 */
package com.ralverio.phoneleashfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralverio.phoneleashfree.ui.PhoneLeashFilters;
import com.ralverio.phoneleashfree.ui.PhoneLeashMain;
import com.ralverio.phoneleashfree.ui.setup_wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneLeashMainTest {
    /**
     * The Robolectric application the launched activities run in; its shadow records the services
     * they start and the permissions granted to them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same settings object the activity reads and writes, so values stored here before launch
     * are what the screen loads, and assertions on it see the activity's own writes.
     */
    private final PLSettings settings = PLApplication.getSettings();

    /**
     * Polls the condition at most 100 times with 100 ms sleeps between tries, so it waits up to
     * about 10 seconds for work that finishes after the caller's click, and stops as soon as the
     * condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The counter is tested before the supplier, so once i reaches 100 the loop ends without
        // another call; the assertion below then evaluates the condition one final time and fails
        // the test if it is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setup() runs create, start, resume and makes the window visible, so the fields are already
     * filled from settings and the resume-time checks have run; settings must therefore be stored
     * before this is called.
     */
    private PhoneLeashMain launch() {
        return Robolectric.buildActivity(PhoneLeashMain.class).setup().get();
    }

    private static EditText field(PhoneLeashMain main, int id) {
        return (EditText) main.findViewById(id);
    }

    /**
     * Idles the looper first because a dialog shown through posted work does not exist until then;
     * returns the most recent dialog of the test, which is an older one if the action raised none.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets handlers posted by it, such as dismissing a dialog or replacing
     * a fragment, run before the caller asserts.
     */
    static void click(android.view.View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's last permission request as the system does, through its activity result. */
    static void answerPermissions(Activity activity, int... results) {
        // Results are matched to requestedPermissions by position, so callers pass one result per
        // requested permission in the order they were requested; if nothing was requested, request
        // is null and the loop throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // Granting in the shadow application makes later permission checks agree with the
                // answer; denied entries are left in whatever state they already had.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // Sends the answer through the activity-result path under the platform's
        // permission-request key and result extras, which is how the framework reaches the
        // onRequestPermissionsResult of the activity or fragment that asked.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Idled so the page's reaction to the permission result has run before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A six-character password passes the length check that shorter ones fail, and the registered
     * flag is set so resume shows no warning; paused chooses whether the app starts stopped or
     * active.
     */
    private void storeValidSettings(boolean paused) {
        settings.setForwardingDestination("me@example.com");
        settings.setRemoteControlPassword("secret");
        settings.setApp_is_paused(paused);
        settings.setRegisteredWithC2DM(true);
    }

    @Test
    public void launchShowsStoredSettingsAndStartsService() {
        storeValidSettings(true);
        settings.setDeviceName("phone1");

        PhoneLeashMain main = launch();

        assertEquals("me@example.com", field(main, R.id.to_email_address).getText().toString());
        assertEquals("secret", field(main, R.id.remote_control_password).getText().toString());
        assertEquals("phone1", field(main, R.id.device_name).getText().toString());
        // Stored as paused, so the start/stop toggle loads unchecked.
        assertFalse(((ToggleButton) main.findViewById(R.id.startstop)).isChecked());
        // The service is started at launch even though the app is paused.
        assertEquals(PhoneLeashService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchWithoutDestinationOffersTheDeviceAccounts() {
        // One device account plus the fixed "Other" entry is why the chooser below has two items.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        PhoneLeashMain main = launch();

        // No destination is stored in this test, so the account chooser opens by itself during
        // launch.
        AlertDialog chooser = latestDialog();
        assertEquals(2, shadowOf(chooser).getItems().length);
        assertEquals("Other (or phone no.)", shadowOf(chooser).getItems()[1]);
        // Item 1 ("Other") leaves the destination empty and moves focus to the address field so
        // the user can type one.
        shadowOf(chooser).clickOnItem(1);
        assertEquals("", settings.getForwardingDestination());
        assertTrue(field(main, R.id.to_email_address).hasFocus());

        // The chooser button reopens the same list; item 0 is the account, whose name becomes both
        // the stored destination and the field text.
        main.findViewById(R.id.chooser_button).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("me@example.com", settings.getForwardingDestination());
        assertEquals("me@example.com", field(main, R.id.to_email_address).getText().toString());
    }

    @Test
    public void startWithShortPasswordAsksForOneAndPauses() {
        storeValidSettings(true);
        // Two characters is below the accepted length, so pressing start must refuse and ask for a
        // password.
        settings.setRemoteControlPassword("12");
        PhoneLeashMain main = launch();

        main.findViewById(R.id.startstop).performClick();

        assertEquals("Some inputs need to be corrected. Can you please recheck?", ShadowToast.getTextOfLatestToast());
        AlertDialog noPassword = latestDialog();
        assertEquals("No password!", shadowOf(noPassword).getTitle());
        // The neutral button closes the dialog without starting; the app stays paused and the
        // cursor is placed in the password field.
        click(noPassword.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(settings.isAppPaused());
        assertTrue(field(main, R.id.remote_control_password).hasFocus());
    }

    @Test
    public void startWithInvalidDestinationUntogglesAndStaysPaused() {
        storeValidSettings(true);
        // Neither an email address nor a phone number, so the destination check rejects it.
        settings.setForwardingDestination("not a destination");
        PhoneLeashMain main = launch();

        main.findViewById(R.id.startstop).performClick();

        assertEquals("Some inputs need to be corrected. Can you please recheck?", ShadowToast.getTextOfLatestToast());
        // The toggle is switched back to unchecked after the refused start, so the button does not
        // show a running state.
        assertFalse(((ToggleButton) main.findViewById(R.id.startstop)).isChecked());
        assertTrue(settings.isAppPaused());
    }

    @Test
    public void startWithValidSettingsMakesTheAppActive() {
        storeValidSettings(true);
        PhoneLeashMain main = launch();

        main.findViewById(R.id.startstop).performClick();

        // One click from the paused state makes the app active with valid settings.
        assertFalse(settings.isAppPaused());
        // While active the destination field and chooser are disabled, so the destination cannot
        // change during forwarding.
        assertFalse(field(main, R.id.to_email_address).isEnabled());
        assertFalse(main.findViewById(R.id.chooser_button).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PhoneLeash will send notifications to me@example.com"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Index 0 is the first notification posted; its text names the current destination.
        assertEquals("Forwarding to me@example.com", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void pauseUnlocksTheInputs() {
        storeValidSettings(false);
        PhoneLeashMain main = launch();
        // Launched active, so the inputs start locked; the toggle click below pauses and unlocks
        // them.
        assertFalse(field(main, R.id.remote_control_password).isEnabled());

        main.findViewById(R.id.startstop).performClick();

        assertTrue(settings.isAppPaused());
        assertTrue(field(main, R.id.remote_control_password).isEnabled());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Paused: nothing is forwarded", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void typingStoresTrimmedInputsAndDeviceNameTakesOnlyLettersAndDigits() {
        storeValidSettings(true);
        PhoneLeashMain main = launch();

        // Each edit is stored through the fields' text listeners at once and trimmed, with no
        // separate save step.
        field(main, R.id.to_email_address).setText("  you@example.com ");
        field(main, R.id.remote_control_password).setText(" pass1 ");
        field(main, R.id.device_name).setText("my phone");
        assertEquals("you@example.com", settings.getForwardingDestination());
        assertEquals("pass1", settings.getRemoteControlPassword());
        // The space makes the whole entry invalid, so the field ends up empty rather than keeping
        // only the letters.
        assertEquals("", field(main, R.id.device_name).getText().toString());
        field(main, R.id.device_name).setText("phone2");
        assertEquals("phone2", field(main, R.id.device_name).getText().toString());
    }

    @Test
    public void optionDialogsWriteEachTappedOption() {
        storeValidSettings(true);
        PhoneLeashMain main = launch();

        main.findViewById(R.id.sms_options).performClick();
        AlertDialog sms = latestDialog();
        assertEquals(3, shadowOf(sms).getItems().length);
        // Each tapped option is written to settings immediately, without an OK button.
        shadowOf(sms).clickOnItem(0);
        shadowOf(sms).clickOnItem(2);
        assertFalse(settings.isSms_forwarding());
        assertTrue(settings.isSendConfirmation());

        main.findViewById(R.id.mms_options).performClick();
        shadowOf(latestDialog()).clickOnItem(1);
        assertTrue(settings.isOutgoingMms());

        main.findViewById(R.id.calls_options).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(settings.isMissedCallNotification());
        assertTrue(settings.isMessageWaitingNotification());

        main.findViewById(R.id.status_options).performClick();
        shadowOf(latestDialog()).clickOnItem(2);
        assertTrue(settings.isBatteryAlerts());

        main.findViewById(R.id.more_options).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        assertTrue(settings.isQuietMode());
    }

    @Test
    public void supportDonateAndRateUsOpenTheirPages() {
        storeValidSettings(true);
        // The registration id is included in the support mail body, checked below.
        settings.setTrialRegistrationId("reg-1");
        PhoneLeashMain main = launch();
        shadowOf(app).clearStartedServices();

        main.findViewById(R.id.support).performClick();
        // Support opens a chooser that wraps a send intent; the mail body inside it carries the
        // status lines asserted next.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String mail = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail.contains("Forwarding to me@example.com"));
        assertTrue(mail.contains("Registered as reg-1"));
        // The version line joins the version code and version name of the package the test runs
        // as.
        assertTrue(mail.contains("App version: 1 | 1.0"));

        main.findViewById(R.id.donate_button).performClick();
        assertEquals("http://app-vendor.example/donate.html", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.rateus).performClick();
        assertEquals("market://details?id=com.ralverio.phoneleashfree", shadowOf(main).getNextStartedActivity().getDataString());
        // Opening the store page also finishes the main activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void filtersEditTheKeywordFilter() {
        settings.setKeywords("bank");
        PhoneLeashMain main = launch();
        main.findViewById(R.id.filters).performClick();
        Intent filters = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneLeashFilters.class.getName(), filters.getComponent().getClassName());

        // Starting the filter screen from the exact intent the main screen sent keeps any extras
        // it carries.
        ActivityController<PhoneLeashFilters> controller = Robolectric.buildActivity(PhoneLeashFilters.class, filters).setup();
        // The keyword box is reached by position, as the first child of the content view.
        EditText keywords = (EditText) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("bank", keywords.getText().toString());
        keywords.setText(" bank, otp ");
        // Pausing the filter screen is what saves the text, trimmed of its outer spaces.
        controller.pause();
        assertEquals("bank, otp", settings.getKeywordsExternal());
    }

    @Test
    public void settingsStartsTheWizardAndOnlyOkKeepsTheScreen() {
        storeValidSettings(true);
        PhoneLeashMain main = launch();

        main.findViewById(R.id.settings_button).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        // A RESULT_OK from the wizard keeps the main screen open; the cancel result is sent second
        // because it finishes the activity.
        shadowOf(main).receiveResult(wizard, android.app.Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(wizard, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void quickHelpSendsTheHelpTextBySmsOrEmail() throws Exception {
        storeValidSettings(true);
        // A phone-number destination sends the help text by SMS, and the negative button's label
        // names that number.
        settings.setForwardingDestination("+15551234567");
        PhoneLeashMain main = launch();
        main.findViewById(R.id.quickhelp).performClick();
        AlertDialog help = latestDialog();
        assertEquals("Send help to +15551234567", help.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(help.getButton(DialogInterface.BUTTON_NEGATIVE));
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(-1));
        // Polled because the message may not be sent yet when the click returns.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+15551234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // The email branch needs an SMTP server to deliver to; GreenMail listens on the loopback
        // interface at port 3025.
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            // Typing an address also stores it as the destination, which switches quick help from
            // SMS to email.
            field(main, R.id.to_email_address).setText("me@example.com");
            main.findViewById(R.id.quickhelp).performClick();
            click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
            // Waits up to 10 seconds for exactly one message to arrive.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            assertEquals("PhoneLeash quick help", mail.getReceivedMessages()[0].getSubject());
            assertEquals("me@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            // Stopped in finally so port 3025 is released even when an assertion fails, leaving it
            // free for the next server started on it.
            mail.stop();
        }
    }

    @Test
    public void menuKeyShowsTheVersionDialog() {
        storeValidSettings(true);
        PhoneLeashMain main = launch();

        // onKeyDown is called directly instead of dispatching a key event; true means the menu key
        // was handled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        AlertDialog version = latestDialog();
        assertEquals("PhoneLeash version 1.0", shadowOf(version).getTitle());
        String message = shadowOf(version).getMessage().toString();
        // No device name is stored in this test, so the dialog shows "Not set".
        assertTrue(message.startsWith("Your device name: Not set"));
        assertTrue(message.contains("Debug logging is turned OFF"));
    }

    @Test
    public void resumeWhileActiveAndUnregisteredWarns() {
        storeValidSettings(false);
        // Active but not registered: resume shows the "Device not registered" warning as soon as
        // the activity is launched.
        settings.setRegisteredWithC2DM(false);
        launch();
        assertEquals("Device not registered", shadowOf(latestDialog()).getTitle());
    }
}

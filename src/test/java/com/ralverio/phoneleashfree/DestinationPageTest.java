package com.ralverio.phoneleashfree;

import static com.ralverio.phoneleashfree.PhoneLeashMainTest.answerPermissions;
import static com.ralverio.phoneleashfree.PhoneLeashMainTest.click;
import static com.ralverio.phoneleashfree.PhoneLeashMainTest.waitFor;
import static com.ralverio.phoneleashfree.WizardTest.DESTINATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendReq;
import com.ralverio.phoneleashfree.helpers.PLConstants;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.receivers.PhoneLeashReceiver;
import com.ralverio.phoneleashfree.stubs.AppServerStub;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard02_destination2;
import com.ralverio.phoneleashfree.ui.setup_wizard.WizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class DestinationPageTest {
    private static final String[] SMS = PhoneLeashHelpers.getSmsRuntimePermissions();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PLSettings settings = PLApplication.getSettings();
    private AppServerStub server;
    private WizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        server = new AppServerStub();
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Fragment page() throws Exception {
        WizardTest.showPage(wizard, DESTINATION);
        return WizardTest.current(wizard);
    }

    private static <T extends View> T view(Fragment page, int id) {
        return page.requireView().findViewById(id);
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String latestAlert() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private void grantCorePermissionsAndNotificationAccess() {
        shadowOf(app).grantPermissions(SMS);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.ralverio.phoneleashfree/com.ralverio.phoneleashfree.receivers.WAPRCSNotificationListenerService");
    }

    @Test
    public void typedPhoneNumbersAreFormattedAndAnExplicitCommitPostsOnce() throws Exception {
        Fragment page = page();
        EditText destination = view(page, R.id.forwarding_destination);
        destination.requestFocus();
        destination.setText("+1 555-000-1111");
        view(page, R.id.test_phone_number).requestFocus();
        assertEquals("+15550001111", destination.getText().toString());
        destination.requestFocus();
        destination.setText("me@example.com");
        view(page, R.id.test_phone_number).requestFocus();
        assertEquals("me@example.com", destination.getText().toString());

        destination.requestFocus();
        destination.setText("(555) 1");
        destination.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("5551", destination.getText().toString());
        destination.requestFocus();
        destination.setText("+1 (555) 123-4567");
        destination.onEditorAction(EditorInfo.IME_ACTION_DONE);
        destination.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("+15551234567", destination.getText().toString());

        waitFor(() -> server.requests.contains("/pr"));
        Thread.sleep(300);
        assertEquals(1, server.requests.stream().filter("/pr"::equals).count());
        assertEquals("+15551234567", server.phones.get(PhoneLeashHelpers.getDeviceID(app)).get("destination"));
    }

    @Test
    public void permissionsButtonNeedsADestinationThenAsksSmsThenNotifications() throws Exception {
        Fragment page = page();
        click(view(page, R.id.app_permissions_button));
        assertEquals("Please enter a destination", latestAlert());

        ((EditText) view(page, R.id.forwarding_destination)).setText("me@example.com");
        click(view(page, R.id.app_permissions_button));
        assertEquals(SMS.length, shadowOf(wizard).getLastRequestedPermission().requestedPermissions.length);

        int denied = PackageManager.PERMISSION_DENIED;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SMS[0], true);
        answerPermissions(wizard, denied, 0, 0, 0);
        TextView error = view(page, R.id.app_permissions_error);
        assertEquals("Some permissions not granted, please try again", error.getText().toString());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SMS[0], false);
        click(view(page, R.id.app_permissions_button));
        answerPermissions(wizard, denied, 0, 0, 0);
        assertTrue(error.getText().toString().startsWith("Permissions not granted. To try again"));

        click(view(page, R.id.app_permissions_button));
        answerPermissions(wizard, 0, 0, 0, 0);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(wizard).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(wizard, 0);
        assertEquals("me@example.com", settings.getForwardingDestination());
        assertEquals(PhoneLeashService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationAccessButtonOpensThisAppsListenerPage() throws Exception {
        Fragment page = page();
        ((EditText) view(page, R.id.forwarding_destination)).setText("me@example.com");
        click(view(page, R.id.notif_access_button));
        Intent detail = shadowOf(wizard).getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", detail.getAction());
        assertEquals("com.ralverio.phoneleashfree/com.ralverio.phoneleashfree.receivers.WAPRCSNotificationListenerService",
                detail.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
    }

    @Test
    public void readyDialogShowsOnceAndItsOkRunsNext() throws Exception {
        settings.setForwardingDestination("me@example.com");
        settings.setOtpOnlyForwarding(true);
        grantCorePermissionsAndNotificationAccess();
        page();

        AlertDialog ready = latestDialog();
        ViewGroup content = (ViewGroup) shadowOf(ready).getView();
        assertEquals("PhoneLeash is ready!", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(((TextView) content.getChildAt(1)).getText().toString().startsWith("Your OTP/2FA codes (and nothing else)"));
        click(ready.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(WizardTest.current(wizard) instanceof Wizard02_destination2);
        ShadowAlertDialog.reset();
        WizardTest.current(wizard).onResume();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nextRefusesUntilAllStepsPassThenSavesAndSyncs() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15551234567");
        Fragment page = page();
        EditText destination = view(page, R.id.forwarding_destination);
        destination.setText("nonsense");
        click(view(page, R.id.next_button));
        assertEquals("Please enter a destination", latestAlert());

        destination.setText("+1 555 123 4567");
        click(view(page, R.id.next_button));
        assertTrue(latestAlert().startsWith(wizard.getString(R.string.err_invalid_phone_self)));

        destination.setText("+1 555 987 6543");
        click(view(page, R.id.next_button));
        assertEquals(SMS.length, shadowOf(wizard).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(wizard, 0, 0, 0, 0);
        answerPermissions(wizard, 0);
        click(view(page, R.id.next_button));
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
                shadowOf(wizard).getNextStartedActivity().getAction());

        grantCorePermissionsAndNotificationAccess();
        ((CheckBox) view(page, R.id.otpOnlyCheckBox)).setChecked(true);
        click(view(page, R.id.next_button));
        assertTrue(WizardTest.current(wizard) instanceof Wizard02_destination2);
        assertEquals("+15559876543", settings.getForwardingDestination());
        assertTrue(settings.otpOnlyForwarding());
        waitFor(() -> server.requests.contains("/license") && server.requests.contains("/installdate"));
        assertFalse(settings.isLicensed());
        waitFor(() -> !settings.isTrialExpired(app));
        java.util.Map<String, String> posted = server.phones.get(PhoneLeashHelpers.getDeviceID(app));
        waitFor(() -> posted != null && posted.containsKey("docheck"));
        assertEquals("otpOnly", posted.get("feature_type"));
    }

    @Test
    public void otpOnlyCheckboxIsLockedForTheOtpOnlyFeatureType() throws Exception {
        settings.setOtpOnlyForwarding(true);
        assertTrue(((CheckBox) view(page(), R.id.otpOnlyCheckBox)).isEnabled());
        assertTrue(((CheckBox) view(page(), R.id.otpOnlyCheckBox)).isChecked());

        settings.setOtpOnlyForwarding(false);
        app.getSharedPreferences("phoneleash_settings", 0).edit()
                .putString(PLConstants.FEATURE_TYPE_KEY, PLConstants.FEATURE_TYPE_OTP_ONLY).commit();
        CheckBox otpOnly = view(page(), R.id.otpOnlyCheckBox);
        assertTrue(otpOnly.isChecked());
        assertFalse(otpOnly.isEnabled());
    }

    /** Contacts 1 (Alice: one number), 2 (Bob: a number and an email) and 3 (Carol: nothing). */
    public static class FakeContacts extends WizardTest.QueryOnlyProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            if (path.startsWith("/contacts/")) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                String id = uri.getLastPathSegment();
                cursor.addRow(new Object[] {id, id.equals("1") ? "Alice" : id.equals("2") ? "Bob" : "Carol"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path.contains("phones") && !args[0].equals("3")) cursor.addRow(new Object[] {"+1 555 000 111" + args[0], 2, null});
            if (path.contains("emails") && args[0].equals("2")) cursor.addRow(new Object[] {"bob@example.com"});
            return cursor;
        }
    }

    private static void pick(Fragment page, int contactId) {
        page.onActivityResult(3, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickContactAsksPermissionAndAppliesOrOffersTheContactsDestinations() throws Exception {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        Fragment page = page();
        ImageView pickButton = view(page, R.id.pick_contact_button);
        EditText destination = view(page, R.id.forwarding_destination);

        click(pickButton);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(wizard, PackageManager.PERMISSION_DENIED);
        assertEquals(wizard.getString(R.string.w02_1_pick_contact_perm), latestAlert());
        click(pickButton);
        answerPermissions(wizard, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_PICK, shadowOf(wizard).getNextStartedActivity().getAction());

        pick(page, 3);
        assertEquals(wizard.getString(R.string.w02_1_pick_contact_none), latestAlert());
        pick(page, 1);
        assertEquals("+15550001111", destination.getText().toString());

        pick(page, 2);
        AlertDialog chooser = latestDialog();
        assertEquals("Bob", ((TextView) shadowOf(chooser).getCustomTitleView().findViewById(R.id.contact_name)).getText().toString());
        assertEquals(2, shadowOf(chooser).getItems().length);
        shadowOf(chooser).clickOnItem(1);
        assertEquals("bob@example.com", destination.getText().toString());
        assertNotEquals(R.drawable.ic_pick_contact, shadowOf(pickButton.getDrawable()).getCreatedFromResId());
        destination.requestFocus();
        destination.setText("bob@example.org");
        assertEquals(R.drawable.ic_pick_contact, shadowOf(pickButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void testForwardingChecksInputsAndShowsTheReceiversResult() throws Exception {
        Fragment page = page();
        EditText testNumber = view(page, R.id.test_phone_number);
        EditText destination = view(page, R.id.forwarding_destination);
        Button test = view(page, R.id.test_button);
        test.setEnabled(true);
        click(test);
        assertEquals("Please enter this phone's number", latestAlert());
        testNumber.setText("+15551234567");
        click(test);
        assertEquals("Please enter a forwarding destination first", latestAlert());
        destination.setText("+1 555 123 4567");
        click(test);
        assertEquals("The forwarding destination and this phone's number cannot be the same.", latestAlert());

        // The test text goes out as a group MMS and comes back to this phone as an incoming MMS
        destination.setText("+15559876543");
        TextView status = view(page, R.id.test_status);
        ForwardingTest.installMmsStore();
        ShadowSmsManager sent = shadowOf(SmsManager.getDefault());
        click(test);
        assertFalse(test.isEnabled());
        waitFor(() -> sent.getLastSentMultimediaMessageParams() != null);
        byte[] pdu = app.getContentResolver().openInputStream(sent.getLastSentMultimediaMessageParams().getContentUri()).readAllBytes();
        ForwardingTest.receiveMms("+15551234567", ((SendReq) new PduParser(pdu).parse()).getBody());
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return test.isEnabled();
        });
        assertEquals("✔ Test forwarded to +15559876543! Check your destination.", status.getText().toString());
        String forwarded = String.join("", shadowOf(SmsManager.getSmsManagerForSubscriptionId(-1))
                .getLastSentMultipartTextMessageParams().getParts());
        assertTrue(forwarded, forwarded.startsWith("MMS from +15551234567: PhoneLeash test") && forwarded.contains("Note: PhoneLeash is paused."));
    }

    @Test
    public void safetyNoteButtonShowsWithThePageAndOpensTheNote() throws Exception {
        View safety = wizard.findViewById(R.id.safety_note_button);
        assertEquals(View.GONE, safety.getVisibility());
        page();
        assertEquals(View.VISIBLE, safety.getVisibility());
        click(safety);
        TextView note = (TextView) ((ViewGroup) shadowOf(latestDialog()).getView()).getChildAt(0);
        String text = note.getText().toString();
        assertTrue(text.startsWith("⚠ SAFETY NOTE"));
        assertTrue(text.contains("Do not install this app if someone you do not trust asks you to."));
        assertTrue(text.endsWith("Click OK to continue. If not, please uninstall the app."));
        assertFalse(text.contains("ever sold"));

        WizardTest.showPage(wizard, DESTINATION + 1);
        assertEquals(View.GONE, safety.getVisibility());
    }
}

/*
 * Drives WizardActivity page by page under Robolectric. Before each test a stub app server is
 * started and a fresh wizard is set up; after the test the server is closed. Tests jump to a page
 * by calling the private showPage through reflection with the index constants, then inspect the
 * fragment in fragment_holder and press its own next or prev button. They check what each page
 * stores in settings or shared preferences, what reaches server.phones, and in a few cases,
 * through the ForwardingTest helpers, that forwarding follows the saved choice.
 */
package com.ralverio.phoneleashfree;

import static com.ralverio.phoneleashfree.PhoneLeashMainTest.answerPermissions;
import static com.ralverio.phoneleashfree.PhoneLeashMainTest.click;
import static com.ralverio.phoneleashfree.PhoneLeashMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralverio.phoneleashfree.stubs.AppServerStub;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard01a_permissions;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard02a_destination1;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard03_WhatsApp;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard03_select_notifs;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard04_password;
import com.ralverio.phoneleashfree.ui.setup_wizard.WizardActivity;
import com.ralverio.phoneleashfree.ui.setup_wizard.Wizard_01a_welcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Page indices passed to showPage; the tests depend on them matching the wizard's order, e.g.
     * next from WHATSAPP (9) lands on PASSWORD (10), and with OTP-only forwarding NOTIFICATIONS
     * (6) skips KEYWORDS and CONTACTS to reach WHATSAPP.
     */
    static final int WELCOME = 0, PERMISSIONS = 1, DESTINATION = 2, CONFIRM_DESTINATION = 3, BATTERY_CONTACTS = 4,
            SIM = 5, NOTIFICATIONS = 6, KEYWORDS = 7, CONTACTS = 8, WHATSAPP = 9, PASSWORD = 10;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PLSettings settings = PLApplication.getSettings();
    /**
     * Receives what the wizard posts; server.phones maps a device id to the fields posted for it,
     * which posted() waits on.
     */
    private AppServerStub server;
    private WizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        // The server exists before the wizard is set up, so anything posted during launch already
        // has a receiver.
        server = new AppServerStub();
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closed after each test; setUp builds a new one for the next.
        server.close();
    }

    /**
     * getDeclaredMethod finds only methods declared on WizardActivity itself, and any exception
     * showPage throws reaches the caller wrapped in InvocationTargetException.
     */
    static void showPage(WizardActivity wizard, int index) throws Exception {
        java.lang.reflect.Method showPage = WizardActivity.class.getDeclaredMethod("showPage", int.class);
        showPage.setAccessible(true);
        showPage.invoke(wizard, index);
        // Idled so the fragment transaction showPage starts has committed before the caller looks
        // for the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment current(WizardActivity wizard) {
        // Idles first so a pending page change has committed; the result is null when no fragment
        // occupies fragment_holder.
        shadowOf(Looper.getMainLooper()).idle();
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    private Fragment page(int index) throws Exception {
        showPage(wizard, index);
        return current(wizard);
    }

    private void next() {
        // Each page has its own next button, so it is looked up in the current fragment's view
        // rather than the activity's.
        click(current(wizard).requireView().findViewById(R.id.next_button));
    }

    private static String latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws a NullPointerException if no dialog has been shown in this test.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Map<String, String> posted(String field) throws InterruptedException {
        // The server stores posts under the device id, so the same id is computed here to find
        // them.
        String phoneId = com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers.getDeviceID(app);
        // Waits, up to about 10 seconds through waitFor, until this device has posted the given
        // field, and returns every field posted for it so far.
        waitFor(() -> server.phones.containsKey(phoneId) && server.phones.get(phoneId).containsKey(field));
        return server.phones.get(phoneId);
    }

    @Test
    public void nextPrevAndTheLastPageReturnResults() throws Exception {
        assertTrue(current(wizard) instanceof Wizard_01a_welcome);
        next();
        assertTrue(current(wizard) instanceof Wizard01a_permissions);
        // Prev on the permissions page returns to the welcome page.
        click(current(wizard).requireView().findViewById(R.id.prev_button));
        assertTrue(current(wizard) instanceof Wizard_01a_welcome);

        // Jumps straight to the WHATSAPP page; its next leads to the password page, the last one.
        page(WHATSAPP);
        next();
        assertTrue(current(wizard) instanceof Wizard04_password);
        ((EditText) current(wizard).requireView().findViewById(R.id.password)).setText("secret");
        // A four-or-more-character password on the last page finishes the wizard with RESULT_OK
        // and marks setup as completed.
        next();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(settings.isWizardSetupCompleted());

        // A new wizard starts on the welcome page, where prev finishes it with RESULT_CANCELED
        // instead of moving back.
        WizardActivity second = Robolectric.buildActivity(WizardActivity.class).setup().get();
        click(current(second).requireView().findViewById(R.id.prev_button));
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }

    @Test
    public void otpOnlySkipsKeywordAndContactPagesButNotAShortPassword() throws Exception {
        // With OTP-only forwarding, next from the notifications page skips the keyword and contact
        // pages, and prev from the following page skips them the other way too.
        settings.setOtpOnlyForwarding(true);
        page(NOTIFICATIONS);
        next();
        assertTrue(current(wizard) instanceof Wizard03_WhatsApp);
        click(current(wizard).requireView().findViewById(R.id.prev_button));
        assertTrue(current(wizard) instanceof Wizard03_select_notifs);
        next();
        assertTrue(current(wizard) instanceof Wizard03_WhatsApp);
        // Going on to the password page with no valid password stored raises the short-password
        // alert and leaves the wizard open rather than finishing it.
        next();
        assertTrue(current(wizard) instanceof Wizard04_password);
        assertEquals(wizard.getString(R.string.err_must_set_valid_password), latestAlert());
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void smsPermissionsPageMovesOnOnlyWhenAllAreGranted() throws Exception {
        Fragment permissions = page(PERMISSIONS);
        TextView message = permissions.requireView().findViewById(R.id.msgTextView);
        View button = permissions.requireView().findViewById(R.id.permissions_button);
        // Each answer below lists four results because the page requests four permissions; the
        // second one, at index 1, is the one denied.
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;

        // With a rationale available for READ_SMS, a partial grant yields the short retry message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
        click(button);
        answerPermissions(wizard, granted, denied, granted, granted);
        assertEquals("Some permissions not granted, please try again", message.getText().toString());

        // Without a rationale, the same partial grant yields the longer message telling the user
        // not all required permissions were allowed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, false);
        click(button);
        answerPermissions(wizard, granted, denied, granted, granted);
        assertTrue(message.getText().toString().startsWith("You did not allow all required permissions"));

        click(button);
        // Granting all four moves the wizard on to the destination page without a next click.
        answerPermissions(wizard, granted, granted, granted, granted);
        assertTrue(current(wizard) instanceof Wizard02a_destination1);
    }

    @Test
    public void confirmationPageShowsTheStoredDestination() throws Exception {
        settings.setForwardingDestination("me@example.com");
        // The subtitle is built from the destination already stored in settings.
        TextView subtitle = page(CONFIRM_DESTINATION).requireView().findViewById(R.id.subtitle);
        assertEquals("Your texts will be forwarded to me@example.com", subtitle.getText().toString());
    }

    @Test
    public void contactsCheckmarkFollowsTheGrantAndTheButtonAsksOnlyWithoutIt() throws Exception {
        View view = page(BATTERY_CONTACTS).requireView();
        // Hidden while READ_CONTACTS is not granted.
        assertEquals(View.GONE, view.findViewById(R.id.contacts_permission_check).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(view.findViewById(R.id.contacts_permission_button));
        // Already granted, so the button requests nothing and only shows the check mark.
        assertNull(shadowOf(wizard).getLastRequestedPermission());
        assertEquals(View.VISIBLE, view.findViewById(R.id.contacts_permission_check).getVisibility());

        // After revoking, the same button requests READ_CONTACTS, and a denied answer hides the
        // check mark again.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        click(view.findViewById(R.id.contacts_permission_button));
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(wizard, PackageManager.PERMISSION_DENIED);
        assertEquals(View.GONE, view.findViewById(R.id.contacts_permission_check).getVisibility());
    }

    private static SubscriptionInfo sim(int slot, int id, String number) {
        // Fills only the id, slot, carrier and number; the carrier name is the same for every SIM
        // built here.
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setCarrierName("Carrier")
                .setNumber(number).buildSubscriptionInfo();
    }

    @Test
    public void simPageFillsTheBoxesFromActiveSubscriptionsAndSavesTheChoice() throws Exception {
        // READ_PHONE_STATE is granted first so the page is allowed to read the active
        // subscriptions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        // Slot 0 has subscription id 11 and a number written with spaces and dashes; slot 1 has id
        // 12 and an empty number.
        shadowOf(subscriptions).setActiveSubscriptionInfos(sim(0, 11, "+1 555-111-0000"), sim(1, 12, ""));

        View view = page(SIM).requireView();
        CheckBox sim1 = view.findViewById(R.id.sim1), sim2 = view.findViewById(R.id.sim2);
        // The shown number has its spaces and dashes removed, and the empty number in slot 1
        // appears as "Unknown".
        assertEquals("+15551110000", sim1.getText().toString());
        assertEquals("Unknown", sim2.getText().toString());
        assertTrue(sim1.isEnabled() && sim2.isEnabled());
        // Unchecking the second box before next stores slot 1 as not forwarded while slot 0 stays
        // on.
        sim2.setChecked(false);
        next();
        assertTrue(settings.getForwardingSettingForSimSlot(0));
        assertFalse(settings.getForwardingSettingForSimSlot(1));
        // Next also records the raw subscription data in the phoneleash_settings preferences: slot
        // 1's id (12), the count of active subscriptions (2) and the dual-SIM flag.
        android.content.SharedPreferences prefs = app.getSharedPreferences("phoneleash_settings", 0);
        assertEquals(12, prefs.getInt("subscription_id_1", 0));
        assertEquals(2, prefs.getInt("active_subscription_count", 0));
        assertTrue(prefs.getBoolean("dual_sim", false));
        ForwardingTest.forwardTo("+15559876543");
        Intent text = ForwardingTest.smsReceived("+15551230000", "hello");
        // The same text is reused with its subscription extra overwritten: arriving on id 12 (slot
        // 1, unchecked) it is not forwarded, on id 11 (slot 0) it is.
        assertNull(ForwardingTest.forwardedSms(text.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 12)));
        assertEquals("SMS from +15551230000: hello",
                ForwardingTest.forwardedSms(text.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 11)));

        // With a single active SIM both boxes are disabled.
        shadowOf(subscriptions).setActiveSubscriptionInfos(sim(0, 11, "+15551110000"));
        view = page(SIM).requireView();
        assertFalse(view.<CheckBox>findViewById(R.id.sim1).isEnabled());
        assertFalse(view.<CheckBox>findViewById(R.id.sim2).isEnabled());

        // The second subscription is in slot 2 instead of 1, so the second box stays disabled
        // while the first is enabled.
        shadowOf(subscriptions).setActiveSubscriptionInfos(sim(0, 11, "+15551110000"), sim(2, 13, "+15552220000"));
        Fragment simPage = page(SIM);
        // Detaching and reattaching rebuilds the page's view, so this checks that the rebuilt
        // boxes come from the current subscriptions too.
        wizard.getSupportFragmentManager().beginTransaction().detach(simPage).commitNow();
        wizard.getSupportFragmentManager().beginTransaction().attach(simPage).commitNow();
        assertTrue(simPage.requireView().<CheckBox>findViewById(R.id.sim1).isEnabled());
        assertFalse(simPage.requireView().<CheckBox>findViewById(R.id.sim2).isEnabled());
    }

    @Test
    public void notificationsPageGatesCallRowsAndSavesAllOptions() throws Exception {
        View view = page(NOTIFICATIONS).requireView();
        // The missed-call row stays disabled until the call permission has been granted.
        assertFalse(view.findViewById(R.id.missedCalls).isEnabled());

        click(view.findViewById(R.id.call_permission_button));
        // A single result, because the call permission button requests one permission.
        answerPermissions(wizard, PackageManager.PERMISSION_GRANTED);
        assertTrue(view.findViewById(R.id.missedCalls).isEnabled());
        // After the grant the app registers a content observer on the call log.
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());

        ((CheckBox) view.findViewById(R.id.missedCalls)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.outgoingMessages)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.lowBattery)).setChecked(true);
        // Next saves the three checkboxes to settings and posts the missed-call choice to the
        // server as the string "true".
        next();
        assertTrue(settings.isMissedCallNotification());
        assertTrue(settings.outgoingMessagesForwarding());
        assertTrue(settings.isBatteryAlerts());
        assertEquals("true", posted("missed_calls").get("missed_calls"));

        // With OTP-only forwarding the missed-call row is disabled and unchecked, while incoming
        // messages are locked on.
        settings.setOtpOnlyForwarding(true);
        view = page(NOTIFICATIONS).requireView();
        assertFalse(view.findViewById(R.id.missedCalls).isEnabled());
        assertFalse(((CheckBox) view.findViewById(R.id.missedCalls)).isChecked());
        assertFalse(view.findViewById(R.id.incomingMessages).isEnabled());
        assertTrue(((CheckBox) view.findViewById(R.id.incomingMessages)).isChecked());
    }

    @Test
    public void keywordsPageSavesTrimmedKeywordsAndPostsThem() throws Exception {
        settings.setKeywords("bank");
        EditText keywords = page(KEYWORDS).requireView().findViewById(R.id.keywords);
        assertEquals("bank", keywords.getText().toString());
        // Saved trimmed on next, and the trimmed value is also what gets posted.
        keywords.setText("  bank, otp  ");
        next();
        assertEquals("bank, otp", settings.getKeywordsExternal());
        assertEquals("bank, otp", posted("keywords").get("keywords"));
    }

    /** A content provider that only answers queries. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A contacts provider holding one contact per row id, named "Contact <id>", whose number is +<id>. */
    public static class FakeContacts extends QueryOnlyProvider {
        /**
         * Ignores the projection, selection and order and always returns one row built from the
         * uri's last segment with any "+" removed, so a row id 2 and a number +2 both give
         * "Contact 2".
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID});
            String id = uri.getLastPathSegment().replace("+", "");
            cursor.addRow(new Object[] {"Contact " + id, id});
            return cursor;
        }
    }

    private void pickContact(Fragment contacts, int id) {
        // Calls the page's onActivityResult directly, as if the contact picker had returned the
        // contact with this row id.
        contacts.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))));
    }

    @Test
    public void contactsPageAddsRefusesRemovesAndSaves() throws Exception {
        // Registers FakeContacts under the contacts authority, so every contacts query the page
        // makes is answered by it.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        Fragment contacts = page(CONTACTS);
        View add = contacts.requireView().findViewById(R.id.addContactButton);
        LinearLayout rows = contacts.requireView().findViewById(R.id.selectedContactsContainer);

        click(add);
        // Without READ_CONTACTS the add button only shows a toast and opens no picker.
        assertEquals(wizard.getString(R.string.w03a_contacts_permission_needed), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(add);
        // With the permission granted, add starts a pick activity.
        assertEquals(Intent.ACTION_PICK, shadowOf(wizard).getNextStartedActivity().getAction());

        pickContact(contacts, 1);
        pickContact(contacts, 2);
        // Contact 1 is picked a second time: the duplicate is refused with a toast, leaving two
        // rows.
        pickContact(contacts, 1);
        assertEquals(wizard.getString(R.string.w03a_contact_already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows.getChildCount());
        // Removing the first row (Contact 1) shifts Contact 2 to index 0.
        click(rows.getChildAt(0).findViewById(R.id.removeContactButton));
        assertEquals("Contact 2", ((TextView) rows.getChildAt(0).findViewById(R.id.contactNameText)).getText().toString());
        // Next saves the remaining names to settings and posts them to the server.
        next();
        assertEquals(Collections.singletonList("Contact 2"), settings.getSelectedContactsList());
        assertEquals("Contact 2", posted("contacts").get("contacts"));
        ForwardingTest.forwardTo("+15559876543");
        // The sender +1 resolves to Contact 1, which was removed, so nothing is forwarded; +2
        // resolves to the selected Contact 2 and is forwarded.
        assertNull(ForwardingTest.forwardedSms(ForwardingTest.smsReceived("+1", "from one")));
        assertEquals("SMS from +2: from two", ForwardingTest.forwardedSms(ForwardingTest.smsReceived("+2", "from two")));

        List<String> full = new ArrayList<>();
        // Fifty stored contacts are enough to reach the cap, so the page loads with the add button
        // disabled.
        for (int i = 0; i < 50; i++) full.add("Contact " + i);
        settings.setSelectedContactsList(full);
        contacts = page(CONTACTS);
        assertFalse(contacts.requireView().findViewById(R.id.addContactButton).isEnabled());
        // The button is re-enabled by hand to show that its click handler also refuses once the
        // cap is reached, with its own toast.
        contacts.requireView().findViewById(R.id.addContactButton).setEnabled(true);
        click(contacts.requireView().findViewById(R.id.addContactButton));
        assertEquals(wizard.getString(R.string.w03a_max_contacts_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsAppPageLoadsSavesAndOffersTheShortcutOnlyWithSystemIntelligence() throws Exception {
        settings.setWap_forwarding(true);
        View view = page(WHATSAPP).requireView();
        assertTrue(((CheckBox) view.findViewById(R.id.wapForwarding)).isChecked());
        // The stored forwarding choice is loaded checked, and the notifications shortcut stays
        // hidden while the package checked next is not installed.
        assertEquals(View.GONE, view.findViewById(R.id.open_notifications_button).getVisibility());
        ((CheckBox) view.findViewById(R.id.wapGroupForwarding)).setChecked(true);
        // Next saves the group-forwarding checkbox.
        next();
        assertTrue(settings.isWapGroup_forwarding());

        PackageInfo asi = new PackageInfo();
        asi.packageName = "com.google.android.as";
        // Once this package is installed, the page shows the shortcut button.
        shadowOf(app.getPackageManager()).installPackage(asi);
        // With OTP-only forwarding the group checkbox is disabled and cleared.
        settings.setOtpOnlyForwarding(true);
        view = page(WHATSAPP).requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.open_notifications_button).getVisibility());
        assertFalse(view.findViewById(R.id.wapGroupForwarding).isEnabled());
        assertFalse(((CheckBox) view.findViewById(R.id.wapGroupForwarding)).isChecked());
    }

    @Test
    public void passwordPageRefusesShortPasswordsAndStoresOthers() throws Exception {
        EditText password = page(PASSWORD).requireView().findViewById(R.id.password);
        // Three characters are refused with an alert, and nothing is stored, so the saved password
        // stays empty.
        password.setText("123");
        next();
        assertEquals(wizard.getString(R.string.err_must_set_valid_password), latestAlert());
        assertEquals("", settings.getRemoteControlPassword());
        // Four characters are accepted, so four is the shortest password this page stores.
        password.setText("1234");
        next();
        assertEquals("1234", settings.getRemoteControlPassword());
        // Saving the password also writes a last_password_at timestamp, which must be greater than
        // 0.
        assertTrue(app.getSharedPreferences("phoneleash_settings", 0).getLong("last_password_at", 0) > 0);
    }
}

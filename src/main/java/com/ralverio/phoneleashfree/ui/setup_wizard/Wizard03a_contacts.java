/*
 * Setup wizard page that keeps an in-memory list of up to 50 contact display names. The list is
 * loaded from settings in onFormInit, edited through the system contact picker and per-row remove
 * buttons, and written back in onSaveChanges along with a background post to the server's /pr
 * endpoint. openContactPicker checks the limit and READ_CONTACTS before launching the picker.
 * onActivityResult resolves the picked URI to a name through getContactNameFromUri and adds it if
 * it is not already present. refreshContactList rebuilds every row after each change and enables
 * the add button only below the limit.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class Wizard03a_contacts extends WizardFragmentBase {

    private static final int PICK_CONTACT_REQUEST = 1001;
    /**
     * Enforced twice: openContactPicker refuses to launch at this size, and refreshContactList
     * disables the add button once it is reached.
     */
    private static final int MAX_CONTACTS = 50;

    private LinearLayout selectedContactsContainer;
    private Button addContactButton;
    /**
     * Holds display names, not contact IDs, so two contacts sharing a name count as one entry;
     * onFormInit replaces the whole list.
     */
    private List<String> selectedContacts = new ArrayList<>();

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        // if only otp forwarding is on, skip to next page
        if (PLApplication.getSettings().otpOnlyForwarding()) {
            PhoneLeashLogger.log("Wizard03a_contacts.onCreateView(): OTP only, skipping");
            // Navigation is requested, but the view below is still inflated and returned.
            super.onNextButtonClick();
        }

        android.view.View view = inflater.inflate(R.layout.wizard_03a_contacts, null);

        com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_contacts_screen_viewed");

        selectedContactsContainer = (LinearLayout) view.findViewById(R.id.selectedContactsContainer);
        addContactButton = (Button) view.findViewById(R.id.addContactButton);

        // Make links in the subtitle clickable
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // Null-checked, unlike the other lookups, so the page still works if the layout has no
        // subtitle.
        if (subtitle != null) subtitle.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        // The READ_CONTACTS check happens on the button tap — see openContactPicker().
        addContactButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                openContactPicker();
            }
        });

        return view;
    }

    @Override
    protected void onFormInit() {
        // Load saved contacts
        selectedContacts = PLApplication.getSettings().getSelectedContactsList();
        // Rebuilds the rows and the add button's enabled state from the list just loaded.
        refreshContactList();
    }

    @Override
    protected void onSaveChanges() {
        // Save contacts to settings
        PLApplication.getSettings().setSelectedContactsList(selectedContacts);

        // Send update to server
        final Context context = getContext();
        final String url = context.getResources().getString(R.string.appengine_url);
        final Runnable run = new Runnable() {
            public void run() {
                JsonObject params = PhoneLeashHelpers.getBaseJson(context);
                Response response = PhoneLeashHelpers.postFormToUrl(url + "/pr", params);
                // Only success is logged; a failed or null response is dropped without a message.
                if (response != null && response.isSuccessful()) {
                    com.ralverio.phoneleashfree.PhoneLeashLogger.log("Wizard03a_contacts: Server update successful");
                }
            }
        };
        new Thread(run).start();
    }

    /**
     * Check the contact limit and READ_CONTACTS permission before launching the picker
     */
    private void openContactPicker() {
        // Example: with 50 names stored, the toast shows and the picker never opens, backing up
        // the disabled add button.
        if (selectedContacts.size() >= MAX_CONTACTS) {
            Toast.makeText(getContext(),
                getString(R.string.w03a_max_contacts_reached),
                Toast.LENGTH_SHORT).show();
            return;
        }

        // Only checks the permission and shows a toast; nothing here requests it.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(),
                getString(R.string.w03a_contacts_permission_needed),
                Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The result comes back to onActivityResult tagged PICK_CONTACT_REQUEST.
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and null data are all ignored.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == android.app.Activity.RESULT_OK && data != null) {
            Uri contactUri = data.getData();
            String contactName = getContactNameFromUri(contactUri);
            // A lookup that fails or finds no display name yields null or empty, and nothing is
            // added.
            if (contactName != null && !contactName.isEmpty()) {
                // The duplicate check compares exact strings, so the same name in a different case
                // is added as a new entry.
                if (!selectedContacts.contains(contactName)) {
                    selectedContacts.add(contactName);
                    refreshContactList();
                    com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_contact_added");
                } else {
                    Toast.makeText(getContext(),
                        getString(R.string.w03a_contact_already_added),
                        Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Extract contact name from URI
     */
    private String getContactNameFromUri(Uri contactUri) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null
            );
            // Only the first row of the query is read.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                // getColumnIndex returns -1 when the column is absent, which falls through to a
                // null result.
                if (nameIndex != -1) {
                    return cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            // Any query error is logged and becomes a null result; the finally block still closes
            // the cursor.
            PhoneLeashLogger.log("Error getting contact name: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Refresh the UI list of selected contacts
     */
    private void refreshContactList() {
        // Clears every row before re-adding them, so the views match the list exactly after each
        // call.
        selectedContactsContainer.removeAllViews();

        // Disable add button if max reached
        addContactButton.setEnabled(selectedContacts.size() < MAX_CONTACTS);

        for (int i = 0; i < selectedContacts.size(); i++) {
            // Each remove listener captures its row's index. This stays correct because every
            // removal triggers a full rebuild that renumbers the rows; for example, removing index
            // 0 of three names rebuilds two rows bound to 0 and 1.
            final int index = i;
            String contactName = selectedContacts.get(i);

            // Inflate the contact list item layout
            View contactItem = LayoutInflater.from(getContext())
                .inflate(R.layout.contact_list_item, selectedContactsContainer, false);

            TextView nameText = (TextView) contactItem.findViewById(R.id.contactNameText);
            ImageButton removeButton = (ImageButton) contactItem.findViewById(R.id.removeContactButton);

            nameText.setText(contactName);
            removeButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    selectedContacts.remove(index);
                    refreshContactList();
                }
            });

            selectedContactsContainer.addView(contactItem);
        }
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Contacts are optional - always valid
        return true;
    }
}

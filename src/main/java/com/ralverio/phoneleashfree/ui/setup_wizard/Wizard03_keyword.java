/*
 * Setup wizard page for an optional keyword list. onFormInit fills the text field from the stored
 * keywords. onSaveChanges trims the text, stores it and posts the settings to the server's /pr
 * endpoint on a background thread. When OTP-only forwarding is on, onCreateView asks the base
 * class to advance, and onSaveChanges returns before touching settings, so the stored keywords
 * stay as they were.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.google.gson.JsonObject;

import okhttp3.Response;

public class Wizard03_keyword extends WizardFragmentBase {
    private TextView keywords;
    private CheckBox incomingMessages;
    private CheckBox outgoingMessages;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        // if only otp forwarding is on, skip to next page
        if (PLApplication.getSettings().otpOnlyForwarding()) {
            PhoneLeashLogger.log("Wizard03_keyword.onCreateView(): OTP only, skipping");
            // Execution continues below after this call, so the view is still inflated and
            // returned as usual.
            super.onNextButtonClick();
        }

        android.view.View view = inflater.inflate(R.layout.wizard_keyword, null);

        com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_keywords_screen_viewed");

        keywords = view.findViewById(R.id.keywords);

        // Make keyword help link clickable
        TextView keywordHelpLink = view.findViewById(R.id.keyword_help_link);
        // Without a movement method, links in a TextView render but do not respond to taps.
        keywordHelpLink.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    protected void onFormInit() {
        keywords.setText(PLApplication.getSettings().getKeywordsExternal());
    }

    @Override
    protected void onSaveChanges() {
        // if only otp forwarding is on, skip
        if (PLApplication.getSettings().otpOnlyForwarding()) {
            return;
        }

        // Trimming means input of only spaces is stored as an empty string and does not fire the
        // keywords-entered event.
        String keywordsText = keywords.getText().toString().trim();
        if(!keywordsText.isEmpty()) {
            com.ralverio.phoneleashfree.helpers.AnalyticsHelper.logEvent(getContext(), "setup_keywords_entered");
        }
        PLApplication.getSettings().setKeywords(keywordsText);

        // Sync settings to the server in the background
        final Context context = getContext();
        // Context and URL are resolved here on the calling thread and captured as finals for the
        // runnable.
        final String url = getContext().getResources().getString(R.string.appengine_url);
        final Runnable run = new Runnable() {
            public void run() {
                JsonObject params = PhoneLeashHelpers.getBaseJson(context);
                // Runs off the UI thread; a null response or a non-success code is only logged,
                // with no retry and no message to the user.
                Response response = PhoneLeashHelpers.postFormToUrl(url + "/pr", params);
                if (response != null && response.isSuccessful()) {
                    PhoneLeashLogger.log("Wizard03_keyword.onSaveChanges(): OK response = " + response.code() + "; " + response.toString());
                } else {
                    PhoneLeashLogger.log("Wizard03_keyword.onSaveChanges(): Not OK response = " + (response != null ? (response.code() + "; " + response.toString()) : "null"));
                }
            }
        };
        // onSaveChanges returns at once, and the upload succeeds or fails independently of wizard
        // navigation.
        new Thread(run).start();
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Keywords are optional, so always return true
        return true;
    }
}

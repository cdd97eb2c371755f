/*
 * Setup wizard page for the remote-control password. onFormInit shows the stored password, and
 * checkFormValidityAndAlertIfNeeded rejects anything shorter than four characters with an alert.
 * onSaveChanges stores the text together with the current time. With OTP-only forwarding on,
 * onCreateView asks the base class to skip ahead and onSaveChanges stores nothing.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.widget.EditText;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;

public class Wizard04_password extends WizardFragmentBase {

    private EditText password;

    private static final int MIN_PASSWORD_LENGTH = 4;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        // if only otp forwarding is on, skip to next page
        if (PLApplication.getSettings().otpOnlyForwarding()) {
            PhoneLeashLogger.log("Wizard04_password.onCreateView(): OTP only, skipping");
            super.onNextButtonClick();
        }

        android.view.View view = inflater.inflate(R.layout.wizard_04_password, null);

        password = (EditText) view.findViewById(R.id.password);

        return view;
    }

    @Override
    protected void onFormInit() {

        password.setText(PLApplication.getSettings().getRemoteControlPassword());
    }

    @Override
    protected void onSaveChanges() {
        // if only otp forwarding is on, skip
        if (PLApplication.getSettings().otpOnlyForwarding()) {
            return;
        }

        // Stored untrimmed, so leading or trailing spaces count toward the length and become part
        // of the password.
        PLApplication.getSettings().setRemoteControlPassword(password.getText().toString());
        // Epoch milliseconds recording when the password was last saved from this page.
        PLApplication.getSettings().setLastPasswordAt(System.currentTimeMillis());
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {

        // Length counts characters as typed; for example, "abc" (3) raises the alert and returns
        // false, while "abcd" (4) passes.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            alert(getString(R.string.err_must_set_valid_password));
            return false;
        } else {
            return true;
        }
    }
}

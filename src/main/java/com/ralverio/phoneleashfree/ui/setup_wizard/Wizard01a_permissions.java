/*
 * Setup wizard page that asks for the SMS runtime permissions and reacts to the user's answer. A
 * button click clears any earlier error banner and starts the system request. The answer arrives
 * in onRequestPermissionsResult, which scans the grant results for the first denial. If every
 * permission is granted, it calls the base class's next-button handler itself, so no further tap
 * is needed. Otherwise it shows a red banner whose wording depends on whether the system would
 * still show a rationale.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

import java.util.Arrays;

public class Wizard01a_permissions extends WizardFragmentBase {
    TextView msgTextView;
    Button permissionsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizard_01a_permissions, null);

        this.permissionsButton = (Button) view.findViewById(R.id.permissions_button);
        permissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneLeashLogger.log("Permissions button clicked");
                // Clearing the banner before the request means an earlier denial message does not
                // stay on screen while the system dialog is up.
                msgTextView.setText("");
                msgTextView.setBackgroundColor(Color.TRANSPARENT);

                // Request code 1 is passed along, but the result handler below does not look at
                // the code.
                requestPermissions(PhoneLeashHelpers.getSmsRuntimePermissions(), 1);
            }
        });

        // The click listener above reads this field only when clicked, and by then it has been
        // assigned.
        msgTextView = (TextView) view.findViewById(R.id.msgTextView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PhoneLeashLogger.log("Wizard01a_permissions.onResume()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PhoneLeashLogger.log("Wizard01a_permissions.onRequestPermissionsResult(): requestCode = " + requestCode + ", " + Arrays.toString(permissions) + "," + Arrays.toString(grantResults));
        // An interrupted request delivers empty results: nothing is granted, and the page stays.
        if (grantResults.length == 0) return;
        // The loop stops at the first denial, leaving permissionIndex on that permission.
        boolean granted = true;
        // Stays empty when everything is granted and is only logged in the denial branch.
        String deniedPermission = "";
        int permissionIndex = 0;
        for (int permissionResult : grantResults) {
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;

                // The permissions and grantResults arrays run in parallel, so the result's index
                // picks the name. For example, permissions [A, B, C] with results [GRANTED,
                // DENIED, GRANTED] stop at index 1 and report B.
                deniedPermission = permissions[permissionIndex];
                PhoneLeashLogger.log("Wizard01a_permissions.onRequestPermissionsResult(): " + deniedPermission + " not granted, exiting loop");
                break;
            }
            permissionIndex++;
        }

        if (granted) {
            PhoneLeashLogger.log("Wizard01a_permissions.onRequestPermissionsResult(): all permissions granted");

            // super. calls the base class's next-button handler directly, without going through
            // any override here.
            super.onNextButtonClick();
        } else {
            PhoneLeashLogger.log("Wizard01a_permissions.onRequestPermissionsResult(): all permissions NOT granted (" + deniedPermission + ")");

            // Checks only the first denied permission. After a "don't ask again" denial this
            // returns false, which selects the reinstall message below.
            boolean showRationale = shouldShowRequestPermissionRationale(permissions[permissionIndex]);
            PhoneLeashLogger.log("Wizard01a_permissions.onRequestPermissionsResult(): shouldShowRequestPermissionRationale == " + showRationale);

            String msg = showRationale ? "Some permissions not granted, please try again" : "You did not allow all required permissions, so setup cannot proceed further. To try again, please uninstall and reinstall PhoneLeash.";
            msgTextView.setTextColor(Color.WHITE);
            msgTextView.setBackgroundColor(Color.RED);
            msgTextView.setText(msg);
        }
    }

    @Override
    protected void onFormInit() {
        // do nothing
    }

    @Override
    protected void onSaveChanges() {
        // do nothing
    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Always valid, so this check never holds this page back; progress comes from the
        // auto-advance on a full grant.
        return true;
    }
}

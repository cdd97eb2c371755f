/*
 * Shows a setup wizard step that adds the saved forwarding destination to its subtitle.
 * Initialising and saving do nothing here, and the form check returns true.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.R;

public class Wizard02_destination2 extends WizardFragmentBase {

    private TextView code;

    @Override
    protected void onFormInit() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_02_destination2, null);

        code = (TextView) v.findViewById(R.id.code);

        TextView subtitleView = (TextView) v.findViewById(R.id.subtitle);
        // Joins the layout's own subtitle text, a space and the destination from settings, so the
        // text is rebuilt each time the view is created.
        subtitleView.setText(subtitleView.getText() + " " + PLApplication.getSettings().getForwardingDestination());

        return v;
    }

    @Override
    protected void onSaveChanges() {


    }

    @Override
    protected boolean checkFormValidityAndAlertIfNeeded() {
        // Nothing on this step is checked.
        return true;
    }
}

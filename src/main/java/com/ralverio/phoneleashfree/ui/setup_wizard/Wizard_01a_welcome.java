/*
 * Welcome step of the setup wizard, showing a fixed layout; it has no fields to load or save, so
 * the user can always move on.
 */
package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralverio.phoneleashfree.R;

public class Wizard_01a_welcome extends WizardFragmentBase {

	@Override
	protected void onFormInit() {
	}

	@Override
	protected boolean checkFormValidityAndAlertIfNeeded() {
		// With no inputs to check, validation always passes and no alert is shown.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_01a_welcome, null);
	}

	@Override
	protected void onSaveChanges() {
	}

}

package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralverio.phoneleashfree.R;

/**
 * One page of the setup wizard. Next checks the page, saves it and moves on; Prev goes back.
 */
public abstract class WizardFragmentBase extends Fragment {
    private boolean nextRequested = false;

    /** Fills the page's views from settings, once the view is made. */
    protected abstract void onFormInit();

    /** True when the page may be saved; otherwise tells the user why not. */
    protected abstract boolean checkFormValidityAndAlertIfNeeded();

    protected abstract void onSaveChanges();

    protected void alert(String message) {
        new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * A call made before the page's view exists (a page that skips itself) waits until the view
     * is made and filled; when the page was reached by Prev, it skips back instead.
     */
    protected void onNextButtonClick() {
        if (getView() == null) {
            nextRequested = true;
        } else if (checkFormValidityAndAlertIfNeeded()) {
            onSaveChanges();
            ((WizardActivity) requireActivity()).showNextPage();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNextButtonClick();
            }
        });
        view.findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((WizardActivity) requireActivity()).showPreviousPage();
            }
        });
        onFormInit();
        if (nextRequested) {
            nextRequested = false;
            WizardActivity wizard = (WizardActivity) requireActivity();
            if (wizard.goingBack) {
                wizard.showPreviousPage();
            } else {
                onNextButtonClick();
            }
        }
    }
}

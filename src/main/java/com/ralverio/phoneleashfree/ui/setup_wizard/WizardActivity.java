package com.ralverio.phoneleashfree.ui.setup_wizard;

import android.os.Bundle;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.ui.AbstractActivity;

/**
 * The setup wizard: its pages in order. Next on the last page completes the setup and returns
 * RESULT_OK; leaving it any other way returns RESULT_CANCELED.
 */
public class WizardActivity extends AbstractActivity {
    @SuppressWarnings("unchecked")
    private static final Class<? extends WizardFragmentBase>[] PAGES = new Class[] {
            Wizard_01a_welcome.class, Wizard01a_permissions.class, Wizard02a_destination1.class,
            Wizard02_destination2.class, Wizard02b_notif_permissions.class, Wizard02c_sim_selection.class,
            Wizard03_select_notifs.class, Wizard03_keyword.class, Wizard03a_contacts.class,
            Wizard03_WhatsApp.class, Wizard04_password.class };
    private int page = 0;
    /** True after Prev, so that a page that skips itself skips back, not on. */
    boolean goingBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        setResult(RESULT_CANCELED);
        if (savedInstanceState == null) {
            showPage(0);
        } else {
            page = savedInstanceState.getInt("page");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    private void showPage(int index) {
        page = index;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, PAGES[index], null).commit();
    }

    void showNextPage() {
        goingBack = false;
        if (page == PAGES.length - 1) {
            PLApplication.getSettings().setWizardSetupCompleted(true);
            setResult(RESULT_OK);
            finish();
        } else {
            showPage(page + 1);
        }
    }

    void showPreviousPage() {
        goingBack = true;
        if (page == 0) {
            finish();
        } else {
            showPage(page - 1);
        }
    }
}

package com.ralverio.phoneleashfree.ui;

import android.os.Bundle;
import android.widget.EditText;

import com.ralverio.phoneleashfree.PLApplication;

/**
 * Edits the keyword filter: only texts holding one of these comma-separated keywords are
 * forwarded. Saved when the screen is left.
 */
public class PhoneLeashFilters extends AbstractActivity {
    private EditText keywords;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Keyword filter");
        keywords = new EditText(this);
        keywords.setHint("Keywords, separated by commas");
        keywords.setText(PLApplication.getSettings().getKeywordsExternal());
        setContentView(keywords);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PLApplication.getSettings().setKeywords(keywords.getText().toString().trim());
    }
}

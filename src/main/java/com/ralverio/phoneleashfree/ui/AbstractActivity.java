/*
 * Empty abstract base type that adds nothing to AppCompatActivity.
 */
package com.ralverio.phoneleashfree.ui;

import androidx.appcompat.app.AppCompatActivity;

abstract public class AbstractActivity extends AppCompatActivity {

}

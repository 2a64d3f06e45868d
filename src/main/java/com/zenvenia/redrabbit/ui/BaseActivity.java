/*
 * Common base for screens: helpers to set up the action bar's up button and title, the content
 * view used as the snackbar anchor, and handling of the up button as back.
 */
package com.zenvenia.redrabbit.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. The theme gives every screen an action bar; up goes back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public void setDefaultHomeAsUpEnabled() {
        // Call after the screen's content view is set. getSupportActionBar is null for a theme
        // without an action bar, and the calls below would then throw.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /** The screen's content, the anchor for its snackbars. */
    public View getParentLayout() {
        return findViewById(android.R.id.content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up does the same as back, so it returns to the previous screen instead of a fixed
            // parent.
            onBackPressed();
            return true;
        }
        // Any other menu item goes to the normal AppCompat handling.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Puts a SettingsFragment into the content area of an activity whose action bar Up button simply
 * closes it.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts the settings. Started with the extra SettingsFragment.FROM_SETUP_SCREEN, it shows only the
 * greeting settings.
 */
public class SettingsActivity extends Activity {

    /**
     * Starts the full settings, because no extra is added to the intent.
     */
    public static void show(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the FragmentManager restores the fragment itself, so adding another one
        // here would stack two.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent, returning to whatever started this
            // activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts a ForumStatisticsFragment full screen and passes on the module id it was started with, or
 * 0 when the extra is missing.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.ForumStatisticsFragment;

/**
 * Shows a forum's statistics for the module in "ARG_MODULE_ID".
 */
public final class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, and adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            Fragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}

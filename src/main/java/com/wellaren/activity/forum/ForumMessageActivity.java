package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A forum screen that the first commit leaves empty: declared with its label, nothing more.
 */
public final class ForumMessageActivity extends AppCompatActivity {
}

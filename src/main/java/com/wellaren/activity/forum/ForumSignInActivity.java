/*
 * Collects a user name and password and stores them twice: per module in CredentialStore, which
 * survives restarts, and as ForumStorage's single in-memory login, which fetchAccount signs in
 * with. It then returns RESULT_OK, so MainActivity refreshes and makes the shown module reload.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.mobile.tech.news.update.R;

/**
 * Takes the forum login for the module in "ARG_MODULE_ID" and keeps it, so that the next load of
 * the module's session signs in with it.
 */
public final class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationContext appContext = (ApplicationContext) getApplicationContext();
                // A missing extra gives module id 0. loadSession makes and keeps a session for any
                // id it has not seen, so this never returns null.
                ForumSession session = appContext.forumStorage.loadSession(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                appContext.credentialStore.setUsername(session, userName);
                appContext.credentialStore.setPassword(session, password);
                // ForumStorage holds one login for all modules, so this replaces any login saved
                // for another forum.
                appContext.forumStorage.saveLogin(userName, password);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

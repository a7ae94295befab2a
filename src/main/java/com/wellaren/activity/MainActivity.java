/*
 * Hosts one module's fragment at a time in the content area and keeps the drawer's list in step
 * with the data service's module list. The drawer's rows and the module list share one order, so a
 * clicked row's position picks the module. A forum module gets a ForumAccountFragment, and every
 * other type gets a WebFragment. When a sign-in or sign-up finishes, onActivityResult rebuilds the
 * list and passes the shown fragment a reload request.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.web.WebFragment;
import com.mobile.tech.news.update.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows one module at a time, the first at start, and a navigation drawer listing
 * the modules, which the home button opens.
 */
public final class MainActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private DrawerLayout drawer;
    private ListView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast only works while the app's Application class is ApplicationContext; the shared
        // services are reached through it.
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main_activity);
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        navigation = (ListView) findViewById(R.id.navigation);
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(navigation);
                // Position indexes getModules directly, which works because refreshNavigation
                // builds the rows from that same list in the same order; the drawer is closed
                // first so the new module is not hidden behind it.
                showModule(appContext.dataService.getModules().get(position));
            }
        });
        refreshNavigation();
        // The home button shows as an up arrow, but onOptionsItemSelected turns its tap into
        // opening the drawer rather than going back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start: after recreation the fragment manager restores the fragment that
        // was shown, so adding the first module again would replace the user's choice. A fresh
        // start needs at least one module, or get(0) throws.
        if (savedInstanceState == null) showModule(appContext.dataService.getModules().get(0));
    }

    /** Rebuilds the navigation's list of modules. */
    public void refreshNavigation() {
        List<String> names = new ArrayList<String>();
        for (Module module : appContext.dataService.getModules()) names.add(module.getName());
        navigation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void showModule(Module module) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Any type other than exactly "Forum" falls through to the web fragment, including an
        // empty type.
        if (module.getType().equals("Forum")) {
            fragment = new ForumAccountFragment();
            // The two fragments take the module id under different argument keys, so each branch
            // puts it under its own key.
            args.putLong("ARG_MODULE_ID", module.getId());
        } else {
            fragment = new WebFragment();
            args.putLong("ModuleId", module.getId());
        }
        fragment.setArguments(args);
        getSupportActionBar().setTitle(module.getName());
        // Replace drops whatever fragment held the content area, so only one module is ever shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(navigation);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A sign-in (3) or sign-up (7) that ended well refreshes the navigation and hands the shown
     * module request 111, so that it reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refreshNavigation();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            // No fragment may be shown yet, hence the null check; request 111 is passed with the
            // original result code and data.
            if (fragment != null) fragment.onActivityResult(111, resultCode, data);
        }
    }
}

/*
 * Drives the forum account card and forum card on MainActivity against a local forum server, whose
 * data each test can extend with setting lines. Each test stores a user name and password for
 * module 1's session, opens the activity and waits for the forum card. It then reads the cards'
 * visible texts, taps rows, and checks the intents started, the dialogs and the stored session
 * state. Screens started from the cards are read from the application's record, while sign-in and
 * sign-up are started for a result and read from the activity.
 */
package com.wellaren;

import static com.wellaren.Screens.app;
import static com.wellaren.Screens.await;
import static com.wellaren.Screens.tap;
import static com.wellaren.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumSession;
import com.mobile.tech.news.update.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 1-7: the forum account screen in MainActivity, against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * Set by open, which every test calls before touching this field.
     */
    private MainActivity activity;

    @After
    public void stopForum() {
        // Frees the server's port so the next test can start its own server.
        Screens.stopForum();
    }

    /** Starts the stand-in with the extra lines, keeps the login for the forum module and opens the app. */
    private void open(String user, String password, String... forumLines) throws Exception {
        Screens.startForum(forumLines);
        // Credentials are stored against module 1's session before the activity exists, so its
        // first load signs in with them. Passing null for both leaves the user signed out.
        ForumSession session = app().forumStorage.loadSession(1);
        app().credentialStore.setUsername(session, user);
        app().credentialStore.setPassword(session, password);
        // From target 28, as before Android 7 at any target, Android refuses a screen started
        // from the application context without a new task.
        app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forum card shows only once the load has finished, so tests may read both cards as
        // soon as open returns.
        await(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
    }

    private List<String> account() {
        return texts(activity.findViewById(R.id.card_account));
    }

    private List<String> forum() {
        return texts(activity.findViewById(R.id.card_forum));
    }

    private Intent started() {
        // Reads from the application, since the cards start their screens through the application
        // context rather than the activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Taps the card's row and checks that it opened the screen for the forum module. */
    private Intent assertOpens(int card, String row, Class<?> screen) {
        tap(activity.findViewById(card), row);
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check against module 1.
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private void reload() {
        Screens.select(activity, R.id.menu_refresh);
        // The progress view returns to GONE when the reload ends.
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void loadsTheSessionAndShowsBothCardsInTheThemesLayout() throws Exception {
        open(null, null);
        ForumSession session = app().forumStorage.loadSession(1);
        // Settings arrive as strings; the server's own data gives signUpEnabled as 1.
        assertEquals("1", session.settings.signUpEnabled);
        assertNull(session.user);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(List.of("Account", "Sign in", "Sign up"), account());
        assertEquals(List.of("Forum", "People", "Statistics"), forum());
        // The bundled theme is dark, so row labels get the light text colour.
        assertEquals(0xFFEEEEEE, ((TextView) activity.findViewById(R.id.row_label)).getCurrentTextColor());
    }

    @Test
    public void anyOtherThemeColourGivesTheLightLayouts() throws Exception {
        // Set before open so the screens read it. ThemeManager treats anything other than exactly
        // DARK as light. Robolectric gives each test a fresh application, so the change ends with
        // the test.
        app().themeManager.settings.PrimaryBgColor = "#FAFAFA";
        open(null, null);
        assertEquals(0xFF212121, ((TextView) activity.findViewById(R.id.row_label)).getCurrentTextColor());
        Intent statistics = new Intent().putExtra("ARG_MODULE_ID", 1L);
        // The statistics screen, built on its own for module 1, follows the same light layout.
        Activity screen = Robolectric.buildActivity(ForumStatisticsActivity.class, statistics).setup().get();
        await(() -> screen.findViewById(R.id.card_statistics_stats).getVisibility() == View.VISIBLE);
        assertEquals(0xFF212121, ((TextView) screen.findViewById(R.id.row_label)).getCurrentTextColor());
    }

    @Test
    public void signedInAccountCardShowsTheUserAndWhatTheUserMay() throws Exception {
        open("alice", "alice-secret");
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out"), account());
        SimpleDraweeView avatar = activity.findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
        // The avatar arrives after the cards show, so the test waits for its drawable before
        // checking its size.
        await(() -> avatar.getDrawable() != null);
        assertEquals(64, avatar.getDrawable().getIntrinsicWidth());
        assertNotNull(app().forumStorage.sessionCookie);
    }

    @Test
    public void accountTapsOpenTheirScreensWithTheModule() throws Exception {
        open(null, null);
        ShadowActivity shadow = shadowOf(activity);
        tap(activity.findViewById(R.id.card_account), "Sign in");
        // Sign-in and sign-up go through startActivityForResult on the activity, so they are read
        // from its shadow. Request codes 3 and 7 tell the two returns apart.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(3, signIn.requestCode);
        assertEquals(1L, signIn.intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(activity.findViewById(R.id.card_account), "Sign up");
        ShadowActivity.IntentForResult signUp = shadow.getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(7, signUp.requestCode);

        Screens.stopForum();
        // Reopens with alice's stored credentials; open restarts the server and builds a new
        // activity.
        open("alice", "alice-secret");
        assertOpens(R.id.card_account, "Messages", ForumMessageActivity.class);
        assertOpens(R.id.card_account, "Conversations", ForumConversationActivity.class);
        Intent profile = assertOpens(R.id.card_account, "Profile", ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The profile screen receives the signed-in user's name and forum id as extras.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signInFromTheCardSignsInOnTheReturn() throws Exception {
        open(null, null);
        tap(activity.findViewById(R.id.card_account), "Sign in");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the sign-in screen from the very intent the card sent, so it carries module 1.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("alice-secret");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // Hands the OK result back to MainActivity under the original request. This makes the
        // account card load again and show the signed-in name.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(() -> account().contains("alice"));
    }

    @Test
    public void signOutAsksThenEndsTheSessionHereAndAtTheForum() throws Exception {
        open("alice", "alice-secret");
        ForumSession session = app().forumStorage.loadSession(1);
        tap(activity.findViewById(R.id.card_account), "Sign out");
        // Declining the confirmation must leave the session user and the stored user name in
        // place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dialog's click work on the main looper before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("alice", session.user.userName);
        assertEquals("alice", app().credentialStore.getUsername(session));

        String token = app().forumStorage.sessionToken;
        tap(activity.findViewById(R.id.card_account), "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming clears the session user and both stored credentials at once. The token and
        // cookie are cleared only after the forum logout completes, hence the await.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(session.user);
        assertNull(app().credentialStore.getUsername(session));
        assertNull(app().credentialStore.getPassword(session));
        await(() -> app().forumStorage.sessionToken == null && app().forumStorage.sessionCookie == null);
        // Replays the old token at the server's logout endpoint; a 401 shows the forum no longer
        // accepts it.
        java.net.HttpURLConnection logout = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8085/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, logout.getResponseCode());
        tap(activity.findViewById(R.id.card_account), "Profile");
        // With no user signed in, the Profile row starts nothing.
        assertNull(started());

        reload();
        assertEquals(List.of("Account", "Sign in", "Sign up"), account());
        // A second reload checks that the sign-out still holds rather than lasting for a single
        // load.
        reload();
        assertEquals(List.of("Account", "Sign in", "Sign up"), account());
    }

    @Test
    public void forumTapsOpenPeopleAndStatisticsWithTheModule() throws Exception {
        open(null, null);
        assertOpens(R.id.card_forum, "People", ForumPeopleActivity.class);
        assertOpens(R.id.card_forum, "Statistics", ForumStatisticsActivity.class);
    }

    @Test
    public void searchSubmitOpensTheSearchScreenAndCollapses() throws Exception {
        open(null, null);
        android.view.MenuItem search = Screens.menu(activity).findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("laptop", true);
        Intent intent = started();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("laptop", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void refreshNeverStartsASecondLoadAndRequest111Reloads() throws Exception {
        open(null, null);
        // Reads the fragment's private accountTask field, to tell one load's task from the next.
        java.lang.reflect.Field task = com.wellaren.forum.ForumAccountFragment.class.getDeclaredField("accountTask");
        task.setAccessible(true);
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        Object loaded = task.get(fragment);
        app().forumStorage.loadSession(1).settings = null;
        Screens.stopForum();
        // Restarts the server with sign-up turned off, so the new load's result shows as the Sign
        // up row going away.
        Screens.startForum("setting signUpEnabled 0");
        android.view.MenuItem refresh = Screens.menu(activity).findItem(R.id.menu_refresh);
        activity.onMenuItemSelected(0, refresh);
        Object running = task.get(fragment);
        // A second refresh while the first is still running must keep the same task instead of
        // starting another.
        activity.onMenuItemSelected(0, refresh);
        assertSame(running, task.get(fragment));
        await(() -> !account().contains("Sign up"));
        // The refresh did replace the task that made the first load.
        assertFalse(loaded == running);

        signInAs("bob", "bob-secret");
        // For bob the card lists no Conversations row, unlike alice's card.
        assertEquals(List.of("bob", "Messages", "Profile", "Sign out"), account());
    }

    private void signInAs(String user, String password) {
        ForumSession session = app().forumStorage.loadSession(1);
        app().credentialStore.setUsername(session, user);
        app().credentialStore.setPassword(session, password);
        // Request code 111 with RESULT_OK makes the fragment reload the account with the newly
        // stored credentials, by the same onActivityResult path as a returning screen.
        activity.getSupportFragmentManager().findFragmentById(R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
        await(() -> account().contains(user));
    }

    @Test
    public void signUpPeopleAndSearchShowOnlyAsTheForumAllowsOrForASignedInUser() throws Exception {
        // signUpEnabled set to yes hides Sign up, whereas the server's own value of 1 shows it.
        // People and search are turned off with 0.
        open(null, null, "setting signUpEnabled yes", "setting peopleEnabled 0", "setting searchEnabled 0");
        assertEquals(List.of("Account", "Sign in"), account());
        assertEquals(List.of("Forum", "Statistics"), forum());
        assertFalse(Screens.menu(activity).findItem(R.id.menu_search).isVisible());
        signInAs("bob", "bob-secret");
        // A signed-in user sees People and search even when both are turned off.
        assertEquals(List.of("Forum", "People", "Statistics"), forum());
        assertTrue(Screens.menu(activity).findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void aPendingUserSeesNoPeople() throws Exception {
        open("carol", "carol-secret");
        // carol's account card gets only Profile and Sign out, and her forum card has no People
        // row.
        assertEquals(List.of("carol", "Profile", "Sign out"), account());
        assertEquals(List.of("Forum", "Statistics"), forum());
    }

    @Test
    public void aRefusedLoginGivesWayToACorrectedOne() throws Exception {
        open("alice", "wrong");
        // A refused password leaves the card signed out.
        assertEquals(List.of("Account", "Sign in", "Sign up"), account());
        // Storing the right password and reloading through request 111 then signs alice in.
        signInAs("alice", "alice-secret");
    }
}

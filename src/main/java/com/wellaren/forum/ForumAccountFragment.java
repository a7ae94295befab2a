/*
 * Shows a forum module's account screen as two cards: an account card whose rows depend on sign-in
 * state, and a forum card with links to people and statistics. onCreate caches the application
 * context, and onActivityCreated reads the module id, loads the session from forum storage, hides
 * both card views and starts LoadAccountTask. The task fetches any missing forum settings and
 * account data in the background, then rebuilds both cards from the shared session and fades out
 * the progress bar. Row taps start forum activities keyed by the module id. The options menu's
 * refresh item re-runs the load, and its search item sends submitted queries to the search
 * activity.
 */
package com.wellaren.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumStorage;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.util.BackgroundTask;
import com.wellaren.util.BackgroundTask.TaskStatus;
import com.wellaren.web.BaseFragment;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mobile.tech.news.update.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView close and query listeners so that onCreateOptionsMenu can register
 * this fragment on the search view.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    protected ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated. It is passed to every forum
     * storage call and added as an extra to every activity started from this screen.
     */
    protected long moduleId;
    /**
     * Loaded once in onActivityCreated and read by both cards each time they are built, so a
     * rebuilt card reflects whatever state the session holds at that moment.
     */
    private ForumSession session;
    /**
     * Looked up in onActivityCreated and kept hidden until the first load finishes. Later loads
     * swap the card they hold instead of setting a new one.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    private SearchView searchView;
    /**
     * Stays null until the options menu is created. onQueryTextSubmit collapses it after a search
     * is started.
     */
    protected MenuItem searchItem = null;
    /**
     * The most recent load. The refresh item reads its status and starts a new load only once this
     * one is finished.
     */
    private LoadAccountTask accountTask;

    /**
     * A view animation does not change the view's visibility, so the bar would reappear at full
     * opacity when the fade ended. Setting it to GONE in onAnimationEnd keeps it hidden.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressbar) {
            progressBar = progressbar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar, loads missing session data off the main thread, and then builds
     * fresh account and forum cards on the main thread.
     */
    private final class LoadAccountTask extends BackgroundTask {
        private LoadAccountTask() {
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView() can still be null here. The resulting exception is caught and logged,
                // and the load goes ahead without showing the bar.
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception e1) {
                ErrorLogger.log(e1);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The Boolean from loadAccount is not checked by onPostExecute, so the cards are
            // rebuilt whether or not the fetch succeeded.
            return loadAccount();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background work can finish after the fragment is detached. Card building calls
            // getString and getActivity, which need an attached fragment, so nothing is built in
            // that case.
            if (isAdded()) {
                AccountCard accountCard = new AccountCard(appContext);
                accountCard.init();
                // setCard is used only while the view has no card yet. Later loads hand the new
                // card to the view through replaceCard.
                if (ForumAccountFragment.this.accountCard.getCard() == null) {
                    ForumAccountFragment.this.accountCard.setCard(accountCard);
                } else {
                    ForumAccountFragment.this.accountCard.replaceCard(accountCard);
                }
                // Made visible only after a card is attached, so the view is never shown empty on
                // the first load.
                ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
                // Rebuilt on every load because the People row depends on the session's current
                // settings and sign-in state.
                ForumLinksCard linksCard = new ForumLinksCard(appContext);
                linksCard.init();
                if (forumCard.getCard() == null) {
                    forumCard.setCard(linksCard);
                } else {
                    forumCard.replaceCard(linksCard);
                }
                forumCard.setVisibility(View.VISIBLE);
                try {
                    // The view can be gone even while the fragment is still added. Any failure in
                    // the fade is logged and leaves the bar as it is.
                    if (getView() != null) {
                        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOutAnimation.setAnimationListener(new FadeOutListener(progress));
                        progress.startAnimation(fadeOutAnimation);
                    }
                } catch (Exception e1) {
                    ErrorLogger.log(e1);
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Fetches settings before the account and fetches each one only while its session field is
         * null. When both fields are already set, no storage call is made. If forum storage has no
         * saved login, the user name and password from the credential store are saved into it
         * before fetchAccount runs. Any exception is logged and turns the result into false, and
         * steps that already succeeded are kept.
         */
        private Boolean loadAccount() {
            try {
                if (session.settings == null) appContext.forumStorage.fetchForumInfo(moduleId);
                if (session.user == null) {
                    if (!appContext.forumStorage.hasSavedLogin()) {
                        String userName = appContext.credentialStore.getUsername(session);
                        String password = appContext.credentialStore.getPassword(session);
                        appContext.forumStorage.saveLogin(userName, password);
                    }
                    appContext.forumStorage.fetchAccount(moduleId);
                }
                return true;
            } catch (Exception e1) {
                ErrorLogger.log(e1);
                return false;
            }
        }
    }

    /**
     * Calls forum storage's signOut for the module, then clears the session token and cookie held
     * by forum storage.
     */
    private final class SignOutTaskHolder extends BackgroundTask {
        private boolean signedOut;

        private SignOutTaskHolder() {
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground() {
            // The result is kept in signedOut. The token and cookie below are cleared whatever
            // this call returns.
            signedOut = appContext.forumStorage.signOut(moduleId);
            ForumStorage storage = appContext.forumStorage;
            // Cleared only after signOut returns, so the sign-out call runs while these values are
            // still set.
            storage.sessionToken = null;
            storage.sessionCookie = null;
            return null;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            try {
                if (isAdded()) {
                }
            } catch (Exception e1) {
                ErrorLogger.log(e1);
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The forum card. It lists a People row when the session allows it and always lists a
     * Statistics row.
     */
    public final class ForumLinksCard extends CardWithList {
        private List<ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public final int getChildLayoutId() {
            // Only the exact value "DARK" selects the dark row layout. Any other theme value falls
            // back to the light one.
            if (appContext.themeManager.settings.PrimaryBgColor.equals("DARK")) return R.layout.forum_account_cardwithlist_item_dark;
            else return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        protected final CardHeader initCardHeader() {
            // avatarUrl is left unset here, so setupInnerViewElements hides this header's avatar
            // view.
            ForumLinksHeader header = new ForumLinksHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        protected final void initCard() {
            // Called with false, the same way AccountCard.initCard does.
            a(false);
        }

        @Override
        public final View setupChildView(ListObject object, View view) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            ForumLinkItem item = (ForumLinkItem) object;
            labelView.setText(item.label);
            valueView.setText(item.value);
            iconView.setImageResource(item.iconRes);
            // Tints every row icon with one fixed ARGB colour, whatever the theme.
            iconView.setColorFilter(Color.argb(200, 0x3c, 0xb2, 0xef));
            return view;
        }

        @Override
        protected final List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();
            boolean hasPeople = false;
            // People is shown only when settings are loaded, the session is not pending, and
            // either peopleEnabled is exactly "1" or the user is signed in. For example, a
            // signed-out user with peopleEnabled "0" sees only Statistics, and a signed-in user
            // sees People and then Statistics. With null settings, People is never added.
            if (session.settings != null && !session.isPending() && ((session.settings.peopleEnabled != null && session.settings.peopleEnabled.equals("1")) || session.isSignedIn())) hasPeople = true;
            if (hasPeople) {
                ForumLinkItem peopleItem = new ForumLinkItem(this);
                peopleItem.label = getString(R.string.people);
                peopleItem.key = "PEOPLE";
                peopleItem.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(peopleItem);
            }
            // Statistics is added unconditionally, so this card always has at least one row.
            ForumLinkItem statItem = new ForumLinkItem(this);
            statItem.label = getString(R.string.statistics);
            statItem.key = "STATISTICS";
            statItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(statItem);
            return items;
        }

        public final class ForumLinksHeader extends CardHeader {
            public String avatarUrl;

            public ForumLinksHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // Both child views are null-checked, so a header layout without an avatar or a
                // title view is still handled.
                if (view != null) {
                    SimpleDraweeView icoAvatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (icoAvatar != null) {
                        String avatarUrl = this.avatarUrl;
                        if (TextUtils.isEmpty(avatarUrl)) {
                            icoAvatar.setVisibility(View.GONE);
                        } else {
                            try {
                                // Uri.parse accepts any string. Failures while building the
                                // controller are caught and logged, which leaves the avatar view
                                // as it was.
                                AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
                                controllerBuilder.setRetainImageOnFailure(false);
                                // Passing the current controller as the old one lets Fresco reuse
                                // it when the header is bound again.
                                icoAvatar.setController(controllerBuilder.setOldController(icoAvatar.getController()).build());
                            } catch (Exception e1) {
                                ErrorLogger.log(e1);
                            }
                        }
                    }
                    TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle is the text given to setTitle in initCardHeader.
                        titleView.setText(mTitle);
                        if (appContext.themeManager.settings.PrimaryBgColor.equals("DARK")) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * A row of the forum card. key decides what a tap does, while label, iconRes and value are
         * only displayed. value is never set by initChildren, so the value text stays empty.
         */
        public final class ForumLinkItem extends DefaultListObject {
            public String key;
            public String label;
            public int iconRes;
            public String value;

            public ForumLinkItem(Card card) {
                super(card);
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject object) {
                        ForumLinkItem item = (ForumLinkItem) object;
                        // Keys are compared with the constants assigned in initChildren. An
                        // unmatched key makes the tap do nothing.
                        if (item.key.equals("STATISTICS")) {
                            Intent i = new Intent(appContext, ForumStatisticsActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                            return;
                        }
                        if (item.key.equals("PEOPLE")) {
                            Intent i = new Intent(appContext, ForumPeopleActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * The account card. Its header and rows change with sign-in state and with the forum's
     * sign-up, messaging and conversation options.
     */
    public final class AccountCard extends CardWithList {
        private List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public final int getChildLayoutId() {
            if (appContext.themeManager.settings.PrimaryBgColor.equals("DARK")) return R.layout.forum_account_cardwithlist_item_dark;
            else return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        protected final CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(getContext());
            // The user name becomes the title, and its avatar URL is used, only when the user is
            // signed in with a non-empty name. Otherwise the generic account title is shown and
            // avatarUrl stays null, which gives the default avatar.
            if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
                header.setTitle(session.user.userName);
                header.avatarUrl = session.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        public final View setupChildView(ListObject object, View view) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            AccountItem item = (AccountItem) object;
            labelView.setText(item.label);
            valueView.setText(item.value);
            iconView.setImageResource(item.iconRes);
            iconView.setColorFilter(Color.argb(200, 0x3c, 0xb2, 0xef));
            return view;
        }

        @Override
        protected final List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();
            // Rows are added in a fixed order: Sign in, Sign up, Messages, Conversations, Profile,
            // Sign out. For example, signed out with signUpEnabled "1" gives Sign in and Sign up.
            // Signed in with messaging and conversations allowed gives Messages, Conversations,
            // Profile and Sign out.
            if (!session.isSignedIn()) {
                AccountItem signInItem = new AccountItem(this);
                signInItem.label = getString(R.string.sign_in);
                signInItem.key = "SIGNIN";
                signInItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(signInItem);
            }
            boolean canSignUp = false;
            // Sign-up needs a signed-out user, loaded settings, and a signUpEnabled value of
            // exactly "1". A null value or any other value hides the row.
            if (!session.isSignedIn() && session.settings != null && session.settings.signUpEnabled != null && session.settings.signUpEnabled.equals("1")) canSignUp = true;
            if (canSignUp) {
                AccountItem signUpItem = new AccountItem(this);
                signUpItem.label = getString(R.string.sign_up);
                signUpItem.key = "SIGNUP";
                signUpItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(signUpItem);
            }
            // Short-circuit evaluation means canMessage and canConverse below are called only for
            // a signed-in session.
            if (session.isSignedIn() && session.canMessage()) {
                AccountItem messageItem = new AccountItem(this);
                messageItem.label = getString(R.string.messages);
                messageItem.key = "MESSAGE";
                messageItem.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(messageItem);
            }
            if (session.isSignedIn() && session.canConverse()) {
                AccountItem conversationItem = new AccountItem(this);
                conversationItem.label = getString(R.string.conversations);
                conversationItem.key = "CONVERSATION";
                conversationItem.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(conversationItem);
            }
            if (session.isSignedIn()) {
                AccountItem profileItem = new AccountItem(this);
                profileItem.label = getString(R.string.profile);
                profileItem.key = "PROFILE";
                profileItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(profileItem);
            }
            if (session.isSignedIn()) {
                AccountItem signOutItem = new AccountItem(this);
                signOutItem.label = getString(R.string.sign_out);
                signOutItem.key = "SIGNOUT";
                signOutItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(signOutItem);
            }
            return items;
        }

        /**
         * Unlike the forum card's header, an empty avatarUrl here shows a bundled default avatar
         * that matches the theme instead of hiding the view.
         */
        public final class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView icoAvatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (icoAvatar != null) {
                        try {
                            String avatarUrl = this.avatarUrl;
                            if (TextUtils.isEmpty(avatarUrl)) {
                                // Picks the dark or light default avatar drawable with the same
                                // "DARK" test that the layouts use.
                                if (appContext.themeManager.settings.PrimaryBgColor.equals("DARK")) {
                                    AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
                                    controllerBuilder.setRetainImageOnFailure(false);
                                    icoAvatar.setController(controllerBuilder.setOldController(icoAvatar.getController()).build());
                                } else {
                                    AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
                                    controllerBuilder.setRetainImageOnFailure(false);
                                    icoAvatar.setController(controllerBuilder.setOldController(icoAvatar.getController()).build());
                                }
                            } else {
                                AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
                                controllerBuilder.setRetainImageOnFailure(false);
                                icoAvatar.setController(controllerBuilder.setOldController(icoAvatar.getController()).build());
                            }
                        } catch (Exception e1) {
                            ErrorLogger.log(e1);
                        }
                    }
                    // The title colour follows the theme. Any value other than "DARK" uses the
                    // light title colour.
                    TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        titleView.setText(mTitle);
                        if (appContext.themeManager.settings.PrimaryBgColor.equals("DARK")) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * A row of the account card. The tap handler maps its key to an activity or to the
         * sign-out prompt.
         */
        public final class AccountItem extends DefaultListObject {
            public String key;
            public String label;
            public int iconRes;
            public String value;

            public AccountItem(Card card) {
                super(card);
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject object) {
                        AccountItem item = (AccountItem) object;
                        if (item.key.equals("MESSAGE")) {
                            Intent i = new Intent(appContext, ForumMessageActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                            return;
                        }
                        if (item.key.equals("CONVERSATION")) {
                            Intent i = new Intent(appContext, ForumConversationActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                            return;
                        }
                        if (item.key.equals("SETTINGS")) {
                            Intent i = new Intent(appContext, ForumSettingsActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                            return;
                        }
                        if (item.key.equals("PEOPLE")) {
                            Intent i = new Intent(appContext, ForumPeopleActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                            return;
                        }
                        if (item.key.equals("PROFILE")) {
                            // Sign-in is checked again at tap time because the session may have
                            // changed since the card was built. The profile screen receives the
                            // user's name and id.
                            if (session.isSignedIn()) {
                                Intent i = new Intent(appContext, ForumProfileActivity.class);
                                i.putExtra("ARG_MODULE_ID", moduleId);
                                i.putExtra("ARG_USER_NAME", session.user.userName);
                                i.putExtra("ARG_USER_ID", session.user.userId);
                                getActivity().startActivity(i);
                            }
                            return;
                        }
                        if (item.key.equals("SIGNIN")) {
                            Intent i = new Intent(appContext, ForumSignInActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the hosting activity with request code 3, so the
                            // result goes to that activity's onActivityResult.
                            getActivity().startActivityForResult(i, 3);
                            return;
                        }
                        if (item.key.equals("SIGNUP")) {
                            Intent i = new Intent(appContext, ForumSignUpActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Also started through the hosting activity, here with request code 7.
                            getActivity().startActivityForResult(i, 7);
                            return;
                        }
                        if (item.key.equals("SIGNOUT")) {
                            // Asks for confirmation first. The No button has a null listener and
                            // only dismisses the dialog.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Clears the user and the stored credentials on the main
                                    // thread before the background sign-out starts, so they are
                                    // cleared even if the server call fails.
                                    session.user = null;
                                    appContext.credentialStore.setUsername(session, null);
                                    appContext.credentialStore.setPassword(session, null);
                                    SignOutTaskHolder outTask = new SignOutTaskHolder();
                                    outTask.execute(new Void[0]);
                                    ((MainActivity)getActivity()).refreshNavigation();
                                }
                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * setHasOptionsMenu(true) is needed for onCreateOptionsMenu to be called. The application
     * context is cast here because every later step reads the theme, forum storage and credential
     * store through it.
     */
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Inflated with a null parent, so the root layout's params are not resolved against the
     * container.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.settings.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * The task is started only after both card fields are assigned, because its onPostExecute
     * dereferences them.
     */
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumStorage.loadSession(moduleId);
        // Found through the activity's view tree and hidden until LoadAccountTask attaches their
        // cards.
        accountCard = (CardViewNative)getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative)getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        accountTask = new LoadAccountTask();
        accountTask.execute(new Void[0]);
    }

    /**
     * Errors anywhere in menu setup are caught and logged, which leaves the inflated menu in
     * place.
     */
    public final void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            // Search is shown only when the session allows search or the user is signed in, and
            // only when the host is MainActivity. Otherwise the item is hidden.
            if ((session.isSearchEnabled() || session.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView)searchItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    // "search" is the value of Context.SEARCH_SERVICE. A null manager skips the
                    // searchable setup, and the listeners are still attached.
                    SearchManager searchManager = (SearchManager)appContext.getSystemService("search");
                    if (searchManager != null) {
                        // Uses the hosting activity's searchable configuration for this search
                        // view.
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception e1) {
                    ErrorLogger.log(e1);
                }
                // White icons are chosen when contrastColor returns white for the action bar
                // background, and black icons otherwise. A colour string that parseColor rejects
                // throws, and the outer catch then leaves the default icons.
                if (ColorUtils.contrastColor(Color.parseColor(appContext.themeManager.settings.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }

    /**
     * A refresh while a load is still running is ignored. The superclass result is returned for
     * every item, refresh included.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            if (accountTask == null || accountTask.status == TaskStatus.FINISHED) {
                accountTask = new LoadAccountTask();
                accountTask.execute(new Void[0]);
            }
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload. It starts a new load without checking whether
        // one is already running.
        if (requestCode == 111) {
            accountTask = new LoadAccountTask();
            accountTask.execute(new Void[0]);
        }
    }

    /**
     * Starts the forum search with the module id and the query. Returning true marks the query as
     * handled, so SearchView does not run its own default search.
     */
    public final boolean onQueryTextSubmit(String query) {
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(i);
        // Collapses the search action so the menu is back in its normal state when the user
        // returns.
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling.
     */
    public final boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Returning false lets SearchView clear and dismiss itself as usual.
     */
    public final boolean onClose() {
        return false;
    }
}

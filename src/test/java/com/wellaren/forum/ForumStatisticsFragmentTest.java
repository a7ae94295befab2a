/*
 * Opens the forum statistics screen for module 1 and checks what it shows when the forum answers,
 * refuses or cannot be reached. It also checks how a single card row shortens a long value and
 * reveals it in full. Rows are compared through the visible texts of the whole content view.
 */
package com.wellaren.forum;

import static com.wellaren.Screens.await;
import static com.wellaren.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.StatisticsItem;
import com.wellaren.Screens;
import com.mobile.tech.news.update.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 8-9: the statistics screen, against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private ForumStatisticsActivity activity;

    @After
    public void stopForum() {
        Screens.stopForum();
    }

    private List<String> open() {
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 1L);
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The progress view returns to GONE once the load finishes, whatever its outcome.
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return texts(activity.findViewById(android.R.id.content));
    }

    @Test
    public void listsTheForumsCountsInTheirOrderAndRefreshReloads() throws Exception {
        Screens.startForum();
        // Each label is followed by its count.
        assertEquals(List.of("Statistics", "Threads", "3", "Posts", "5", "Members", "3", "Active members", "2", "Online", "1", "Guests online", "1"), open());
        Screens.stopForum();
        // The 1230 extra posts, on top of the 5 already in the data, make 1,235, shown with
        // grouping commas.
        List<String> posts = new ArrayList<>(Collections.nCopies(1230, "post 1 bob"));
        // Limits the statistics to two. The screen lists Posts before Guests online even though
        // the setting names guestOnline first.
        posts.add("setting statistics guestOnline,totalPosts");
        Screens.startForum(posts.toArray(new String[0]));
        Screens.select(activity, R.id.menu_refresh);
        // The refresh loads again asynchronously, so the test waits for the new total before
        // comparing the list.
        await(() -> texts(activity.findViewById(android.R.id.content)).contains("1,235"));
        assertEquals(List.of("Statistics", "Posts", "1,235", "Guests online", "1"), texts(activity.findViewById(android.R.id.content)));
    }

    @Test
    public void aRefusalShowsTheEmptyTextAndTheForumsMessage() throws Exception {
        // An empty statistics setting makes the forum refuse, and the forum's message is shown as
        // a toast.
        Screens.startForum("setting statistics");
        assertEquals(List.of("No statistics to show"), open());
        assertEquals("This forum keeps its statistics private", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailureShowsTheEmptyTextAlone() {
        // No server is started, so the load fails and no toast appears.
        assertEquals(List.of("No statistics to show"), open());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRowShowsALongValueShortenedAndItsTapToastsItWhole() throws Exception {
        Screens.startForum();
        open();
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // An inner card built with an item of the test's own, so the row layout can be checked
        // alone.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(activity);
        StatisticsItem item = new StatisticsItem();
        item.label = "Posts";
        item.value = "9,223,372,036,854,775,807";
        card.statisticsItems = List.of(item);
        card.init();
        CardViewNative view = activity.findViewById(R.id.card_statistics_stats);
        view.setCard(card);
        // Long.MAX_VALUE with grouping commas is cut to its first 19 characters plus an ellipsis.
        assertEquals(List.of("Statistics", "Posts", "9,223,372,036,854,7..."), texts(view));
        Screens.tap(view, "Posts");
        // Tapping the row's label shows the full value in a toast.
        assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
    }
}

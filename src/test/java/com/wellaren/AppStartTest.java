/*
 * Checks app start-up under Robolectric: the main screen opens on the forum account module, and
 * the navigation switches to a web module. It also checks the contrast colour helper and the call
 * order of BackgroundTask. The local forum server is started before each test and stopped after
 * it.
 */
package com.wellaren;

import static com.wellaren.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.util.BackgroundTask;
import com.wellaren.web.WebFragment;
import com.mobile.tech.news.update.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startForum() throws Exception {
        // The forum account screen loads its session from the forum server, so the server must be
        // up before the activity starts.
        Screens.startForum();
    }

    @After
    public void stopForum() {
        Screens.stopForum();
    }

    @Test
    public void startsOnTheFirstModuleAndTheNavigationOpensAnother() {
        // setup() drives the activity through create, start and resume, so the first module's
        // fragment is already attached.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof ForumAccountFragment);
        await(() -> activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);

        ListView navigation = activity.findViewById(R.id.navigation);
        assertEquals(3, navigation.getCount());
        // Clicks position 2 with id 2, the third of the three entries; the module it opens carries
        // ModuleId 3.
        navigation.performItemClick(navigation, 2, 2);
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WebFragment);
        assertEquals(3L, activity.getSupportFragmentManager().findFragmentById(R.id.content).getArguments().getLong("ModuleId"));
    }

    @Test
    public void contrastColorIsBlackOnLightColoursAndWhiteOnDarkOnes() {
        // A bright yellow background gets black text, and a near-black grey gets white text.
        assertEquals(Color.BLACK, ColorUtils.contrastColor(Color.parseColor("#FFEB3B")));
        assertEquals(Color.WHITE, ColorUtils.contrastColor(Color.parseColor("#212121")));
    }

    @Test
    public void backgroundTaskRunsItsStepsInOrderAndEndsFinished() {
        List<String> calls = new ArrayList<>();
        BackgroundTask task = new BackgroundTask() {
            protected void onPreExecute() {
                calls.add("pre " + status);
            }

            protected Object doInBackground() {
                // Records whether doInBackground ran on the main looper's thread; the expected
                // list requires that it did not.
                calls.add("background on UI thread: " + (Thread.currentThread() == android.os.Looper.getMainLooper().getThread()));
                return "result";
            }

            protected void onPostExecute(Object result) {
                calls.add("post " + result + " " + status);
            }

            protected void onCancelled() {
                calls.add("cancelled");
            }
        };
        assertEquals(BackgroundTask.TaskStatus.PENDING, task.status);
        task.execute();
        // await keeps idling the main looper, and that is what runs the posted onPostExecute and
        // sets FINISHED.
        await(() -> task.status == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(List.of("pre RUNNING", "background on UI thread: false", "post result RUNNING"), calls);
    }
}

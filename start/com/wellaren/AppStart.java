package com.wellaren;

import static com.wellaren.Screens.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.wellaren.activity.MainActivity;
import com.mobile.tech.news.update.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: Android's start of the app under Robolectric, with the forum stand-in running. It
 * prints what each module's screen shows, the first at start, then each opened from the
 * navigation, and saves each as target/app-start-N.png. Its name keeps it out of the plain test
 * run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Screens.startForum();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
            show(activity, 1);
            ListView navigation = activity.findViewById(R.id.navigation);
            for (int i = 1; i < navigation.getCount(); i++) {
                navigation.performItemClick(navigation, i, i);
                await(() -> true);
                show(activity, i + 1);
            }
        } finally {
            Screens.stopForum();
        }
    }

    private static void show(MainActivity activity, int module) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("Module " + module + " shows: " + Screens.texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/app-start-" + module + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

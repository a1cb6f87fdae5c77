/*
 * Walks the app from its launcher intent through up to ten screens, each one opened from the
 * intent the one before it started, and saves a numbered picture of each. The guide screen gets a
 * second picture of its last page, and its enter button is clicked to move on. The server starts
 * once before the walk, and its log is printed after the last screen.
 */
package cn.evralin.qianbaikuai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.evralin.qianbaikuai.activity.GuidePageActivity;
import cn.evralin.qianbaikuai.activity.InitActivity;

/**
 * The README's start: the replacement server before the app, then the launcher activity as the host starts it; follows the
 * screens the app opens and writes a picture of each to target/start/. Not a test (surefire skips it unless
 * named with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void server() {
        Screens.startServer();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.evralin.qianbaikuai", InitActivity.class.getName());
        File dir = new File("target/start");
        // Each pass opens the intent the previous screen started, so the walk stops when
        // nextStarted gives null. The cap of ten ends it even if the screens keep starting one
        // another.
        for (int n = 1; launch != null && n <= 10; n++) {
            Activity screen = Screens.open(launch);
            // Advances the main looper two seconds, so work posted with a delay in that span runs
            // before the picture is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The counter prefix keeps the files in visit order; the first screen, for example,
            // gives 1-InitActivity.png.
            String name = n + "-" + screen.getClass().getSimpleName();
            Screens.picture(screen, new File(dir, name + ".png"));
            System.out.println("screen " + name + " -> target/start/" + name + ".png");
            if (screen instanceof GuidePageActivity) {
                ViewPager pager = (ViewPager) screen.findViewById(R.id.page);
                // Jumps to the last page without animation: with three pages the count is 3 and
                // the item is 2. The idle that follows lets the page settle before its picture.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                shadowOf(Looper.getMainLooper()).idle();
                Screens.picture(screen, new File(dir, name + "-last.png"));
                Screens.visibleEnter(pager).performClick();
            }
            // The sleep is real time, so work on other threads has half a second to finish; the
            // idle then runs what it posted to the main looper before the next started intent is
            // read.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            launch = Screens.nextStarted();
        }
        // Each line the server recorded during the walk is echoed with a prefix, after all the
        // screens.
        for (String line : lender.LenderServer.log()) {
            System.out.println("server: " + line);
        }
    }
}

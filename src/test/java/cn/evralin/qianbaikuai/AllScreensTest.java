/*
 * Opens every activity the manifest declares and collects each failure, so one run lists all
 * screens that break.
 */
package cn.evralin.qianbaikuai;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 2: every screen in the manifest opens under Robolectric without a missing resource. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    public void everyScreenOpens() throws Exception {
        // The replacement server runs before any screen opens, so requests made while opening
        // reach it.
        Screens.startServer();
        android.app.Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo screen : screens) {
            try {
                // The one screen no caller opens without an extra: the repay result.
                Activity opened = Screens.open(new Intent().setClassName(app, screen.name)
                        .putExtra("EXTRA_RESULT", "E00000000"));
                Screens.waitFor(() -> true);
                assertTrue(opened.getWindow().getDecorView() != null);
            } catch (Throwable t) {
                // Throwable also catches AssertionError and resource errors, so one broken screen
                // does not hide the rest.
                failed.add(screen.name + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // Fails if the package lookup finds too few activities, where an empty loop would
        // otherwise pass.
        assertTrue(screens.length > 30);
    }
}

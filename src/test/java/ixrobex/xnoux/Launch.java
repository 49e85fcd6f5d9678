/*
 * Walks the first-run path with storage permission first withheld, grants it the way a user would,
 * and waits for MainActivity to finish. It then prints the status text and whether the extracted
 * asset and the marker exist. If a game intent was started, it also builds the game and prints the
 * banner's text and visibility. It asserts nothing, so a failed step shows only in the printed
 * lines.
 */
package ixrobex.xnoux;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what its screens show:
 * mvn -q test -Dtest=Launch. Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity main = MainActivityTest.launch(false);
        // The user taps Allow.
        shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Request code 1 matches the request MainActivity makes, as MainActivityTest checks; the
        // grant on the shadow comes first so later permission checks agree with this result.
        main.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // idleUntil gives up after about 10 s, which is why the game intent below may be null.
        MainActivityTest.idleUntil(main::isFinishing);
        Intent game = shadowOf(main).getNextStartedActivity();
        File external = main.getExternalFilesDir("");
        System.out.println("loading: " + MainActivityTest.loading(main));
        System.out.println("extracted assets/recentpath.xml: " + new File(external, "assets/recentpath.xml").exists());
        System.out.println("marker lybh: " + new File(external, "lybh").exists());
        if (game == null) {
            System.out.println("Kirikiroid2 not started");
            return;
        }
        Kirikiroid2 kirikiroid2 = Robolectric.buildActivity(Kirikiroid2.class, game).setup().get();
        System.out.println("started: " + kirikiroid2.getClass().getName());
        // Child 0 is the placeholder TextView that AppConnect.showBannerAd adds once ad info is
        // set.
        TextView banner = (TextView) kirikiroid2.bannerLayout.getChildAt(0);
        // isShown is true only when the view and all its ancestors are visible and attached.
        System.out.println("banner: " + banner.getText() + (banner.isShown() ? ", shown" : ", hidden"));
    }
}

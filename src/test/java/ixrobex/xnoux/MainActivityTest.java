/*
 * Tests MainActivity, the launcher. It asks for storage permission and, on first run, copies the
 * bundled recentpath.xml on a worker thread into internal and external storage, then writes the
 * "lybh" marker and starts Kirikiroid2. When the marker already exists, it starts the game at
 * once. The static helpers launch, idleUntil and loading are shared with Kirikiroid2Test and
 * Launch.
 */
package ixrobex.xnoux;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the app's external files directory, where the marker and the extracted assets folder
     * live.
     */
    private final File external = app.getExternalFilesDir("");
    private final String[] storage = {WRITE_EXTERNAL_STORAGE};

    /**
     * When granted is true, permission is given before onCreate, so no request is made and
     * extraction or the game start happens right away; otherwise onCreate asks for it.
     */
    static MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!granted) {
            shadowOf(main).clearNextStartedActivities(); // the host's permission screen
        }
        return main;
    }

    /** Runs the main looper while extraction's thread works, until done or 10 s have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The cap is 1000 × 10 ms = 10 s; each idle runs what the worker posted to the main
        // thread, such as status text or the game start. On timeout it returns quietly, and
        // callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The bundled asset's bytes, which every extracted copy must match.
     */
    private byte[] asset() throws Exception {
        return app.getAssets().open("recentpath.xml").readAllBytes();
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    static String loading(MainActivity main) {
        return ((TextView) main.findViewById(R.id.loading)).getText().toString();
    }

    private static void assertGameStarted(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so a second call in the same test
        // would give null.
        assertEquals(Kirikiroid2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchShowsLoadingAndAsksForStorage() {
        MainActivity main = launch(false);
        assertNotNull(main.findViewById(R.id.loading));
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    // With the marker present, starting extraction jumps to the game at once.
    @Test
    public void permissionGrantedStarts() throws Exception {
        // Because the marker exists, the game starts synchronously inside the permission callback,
        // and no idling is needed.
        assertTrue(new File(external, "lybh").createNewFile());
        MainActivity main = launch(false);
        main.onRequestPermissionsResult(1, storage, new int[]{PERMISSION_GRANTED});
        assertGameStarted(main);
    }

    @Test
    public void permissionDeniedCloses_cancelledDoesNothing() throws Exception {
        assertTrue(new File(external, "lybh").createNewFile());
        MainActivity main = launch(false);
        // Empty arrays are what an interrupted request delivers; MainActivity must ignore them
        // rather than treat them as a denial.
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(main.isFinishing());
        main.onRequestPermissionsResult(1, storage, new int[]{PERMISSION_DENIED});
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstRunExtractsAssetsThenStartsGame() throws Exception {
        MainActivity main = launch(true);
        assertNull(shadowOf(main).getLastRequestedPermission());
        idleUntil(main::isFinishing);
        assertArrayEquals(asset(), read(main.getFilesDir(), ".preference/recentpath.xml"));
        assertArrayEquals(asset(), read(external, "assets/recentpath.xml"));
        // The status line is left on the message naming the last extracted path.
        assertEquals("开始释放资源：assets/recentpath.xml", loading(main));
        assertTrue(new File(external, "lybh").exists());
        assertGameStarted(main);
    }

    @Test
    public void failedExtractionShowsErrorAndStartsNothing() throws Exception {
        // A plain file named "assets" blocks making that directory, so writing
        // assets/recentpath.xml fails with an IOException whose message ends in "(Not a
        // directory)", and MainActivity shows it.
        assertTrue(new File(external, "assets").createNewFile());
        MainActivity main = launch(true);
        // The wait is on the status text, not on isFinishing, because a failed extraction never
        // finishes the activity.
        idleUntil(() -> loading(main).endsWith("(Not a directory)"));
        assertTrue(loading(main).endsWith("assets/recentpath.xml (Not a directory)"));
        assertFalse(new File(external, "lybh").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void laterLaunchExtractsNothing() throws Exception {
        assertTrue(new File(external, "lybh").createNewFile());
        MainActivity main = launch(true);
        assertGameStarted(main);
        // No assets directory shows that nothing was extracted.
        assertFalse(new File(external, "assets").exists());
    }

    @Test
    public void copyAssetCopiesThroughAssetManager() throws Exception {
        MainActivity main = launch(false);
        assertTrue(main.copyAsset());
        assertArrayEquals(asset(), read(main.getFilesDir(), ".preference/recentpath.xml"));
        // copyAsset also writes a copy under this directory at the root of external storage,
        // besides the one in files/.preference.
        File sdcard = new File(Environment.getExternalStorageDirectory(), "lybh.mndyyyzishanghuoche");
        assertArrayEquals(asset(), read(sdcard, "recentpath.xml"));
    }
}

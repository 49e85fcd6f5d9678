/*
 * Tests the game activity under Robolectric, started the way MainActivity starts it when the
 * marker file already exists. The engine's messages are fed straight into handleMessage. Checks
 * cover where the ad banner sits over the engine view, that destroying the activity closes the ad
 * service, how codes 0x10001 to 0x10003 show and hide the pop ad and hide, show and move the
 * banner, and that the SD-step image resolves. Each test gets a fresh activity from start, and
 * destroy tears it down.
 */
package ixrobex.xnoux;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import cn.waps.AppConnect;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Kirikiroid2Test {
    private ActivityController<Kirikiroid2> controller;
    private Kirikiroid2 game;

    /** Launches as after the first run: MainActivity hands over to the game at once. */
    @Before
    public void start() throws Exception {
        // With the marker in place, MainActivity skips extraction and starts the game at once, so
        // setup needs no waiting on a thread.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "lybh").createNewFile();
        MainActivity main = MainActivityTest.launch(true);
        // The game is built from the very intent MainActivity started, so it gets whatever that
        // intent carries.
        controller = Robolectric.buildActivity(Kirikiroid2.class, shadowOf(main).getNextStartedActivity()).setup();
        game = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * The message has no target Handler because it is passed straight to handleMessage; arg1 and
     * arg2 carry the code's parameters.
     */
    private void send(int what, int arg1, int arg2) {
        game.handleMessage(Message.obtain(null, what, arg1, arg2));
    }

    @Test
    public void bannerLiesOverEngine_destroyClosesAds() {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Child 0 is the engine view set in KR2Activity.onCreate; the banner layout, added after
        // it as child 1, draws on top.
        assertEquals(2, content.getChildCount());
        assertSame(game.bannerLayout, content.getChildAt(1));
        // AppConnect.showBannerAd adds its placeholder only after initAdInfo, so one child proves
        // that call came first.
        assertEquals(1, game.bannerLayout.getChildCount());
        AppConnect ads = AppConnect.getInstance(game);
        // Activity sets mCalled when super.onDestroy runs, so clearing it first shows that the
        // override calls through.
        ReflectionHelpers.setField(game, "mCalled", false); // the framework's check after onDestroy
        game.onDestroy();
        // AppConnect.close clears its singleton, so a new instance here shows close was called.
        assertNotSame(ads, AppConnect.getInstance(game));
        assertTrue(ReflectionHelpers.<Boolean>getField(game, "mCalled"));
    }

    @Test
    public void popAdShowsAndCloses() {
        // Hiding before anything is shown must do nothing; arg1 1 then shows, and arg1 0 hides.
        send(0x10001, 0, 0);
        send(0x10001, 1, 0);
        Dialog popAd = AppConnect.getInstance(game).getPopAdDialog();
        assertTrue(popAd.isShowing());
        send(0x10001, 0, 0);
        assertFalse(popAd.isShowing());
    }

    @Test
    public void bannerHidesKeepingItsBounds() {
        // Explicit 300×50 bounds let the test show that hiding uses INVISIBLE, which keeps layout,
        // and not GONE.
        game.bannerLayout.layout(0, 0, 300, 50);
        send(0x10002, 0, 0);
        assertEquals(View.INVISIBLE, game.bannerLayout.getVisibility());
        assertEquals(300, game.bannerLayout.getWidth());
        send(0x10002, 1, 0);
        assertEquals(View.VISIBLE, game.bannerLayout.getVisibility());
    }

    @Test
    public void bannerMovesKeepingItsSize() {
        game.bannerLayout.layout(0, 0, 300, 50);
        // Hiding first shows that a move also makes the banner visible again.
        game.showBannerAd(false);
        // arg1 is the new left and arg2 the new top, and the size is kept: right = 100 + 300 =
        // 400, bottom = 20 + 50 = 70.
        send(0x10003, 100, 20);
        assertEquals(View.VISIBLE, game.bannerLayout.getVisibility());
        assertEquals(100, game.bannerLayout.getLeft());
        assertEquals(400, game.bannerLayout.getRight());
        assertEquals(20, game.bannerLayout.getTop());
        assertEquals(70, game.bannerLayout.getBottom());
    }

    @Test
    public void sdStepImageLoads() {
        // getDrawable throws if the id is not a drawable resource, so a non-null result proves the
        // id is valid.
        assertNotNull(game.getDrawable(game.get_res_sd_operate_step()));
    }
}

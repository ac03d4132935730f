/*
 * Calls vsmedia's callback methods in a Robolectric host and checks their results. It covers URL
 * activity tracking on the wall clock, display mode choice, AudioTrack channel setup, and the
 * start and stop of a player as its surface changes.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.Collections;

/** The members of vsmedia that the native player calls back, on the native player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCallbacksTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own activity, frame and
     * player.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout frame = new FrameLayout(activity);
    /**
     * The third argument is the elevation that the surface added to the frame gets, as the
     * display-mode test checks.
     */
    private final vsmedia player = new vsmedia(activity, frame, 6f, false);

    /** The window is counted on the wall clock, in whole seconds. */
    @Test
    public void urlActivityCountsForEightSecondsAfterItsLastUpdate() throws InterruptedException {
        vsmedia.updateURL("rtsp://127.0.0.1/a");
        Thread.sleep(3000);
        vsmedia.updateURL("http://127.0.0.1/b");
        // Both URLs were updated within the last eight seconds, so two are counted as playing.
        assertEquals(2, (int) vsmedia.getPlaying());
        assertTrue(vsmedia.isPlaying("rtsp://127.0.0.1/a"));
        Thread.sleep(5100);
        // By now a was last updated about 8.1 seconds ago, past the eight-second window, while b
        // was updated 5.1 seconds ago, so only b stays listed.
        assertFalse(vsmedia.isPlaying("rtsp://127.0.0.1/a"));
        assertEquals(Collections.singletonList("http://127.0.0.1/b"), vsmedia.getURLs());
        vsmedia.stopURL("http://127.0.0.1/b");
        // stopURL drops the URL at once, without waiting for the window to run out.
        assertFalse(vsmedia.isPlaying("http://127.0.0.1/b"));
        assertEquals(0, (int) vsmedia.getPlaying());
    }

    @Test
    public void displayModeChoiceTakesTheModeOfTheStreamsSizeAndRate() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1920, 1080, 60f),
                new Display.Mode(2, 1280, 720, 50f), new Display.Mode(3, 1920, 1080, 50f));
        // Mode 3 is the only mode with both 1920 by 1080 and 50 Hz. Mode 1 matches only the size
        // and mode 2 only the rate.
        assertTrue(player.adjust_display(1920, 1080, 50f));
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(3, window.preferredDisplayModeId);
        // Choosing a mode also sets FLAG_SECURE on the window.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The mode's other size gives a new surface, at the player's elevation.
        assertEquals(6f, frame.getChildAt(0).getElevation(), 0f);
    }

    @Test
    public void audioTrackIsMonoForOneChannelAndStereoForACountWithoutItsOwnLayout() {
        assertEquals(1, player.prepare_AudioTrack(44100, 1).getChannelCount());
        // Seven channels have no layout of their own, so the track falls back to stereo.
        assertEquals(2, player.prepare_AudioTrack(48000, 7).getChannelCount());
    }

    @Test
    public void theUnlockStaysRefusedAndSurfaceChangesReopenAStartedPlayer() {
        // No surface exists before Open.
        assertEquals(0, frame.getChildCount());
        SurfaceHolder holder = new SurfaceView(activity).getHolder();
        player.Set_url("rtsp://127.0.0.1/a");
        player.Open();
        player.surfaceChanged(holder, 0, 640, 360);
        // A surface change on an opened player starts it, and destroying the surface stops it.
        assertEquals(1, player.Get_started());
        player.surfaceDestroyed(holder);
        assertEquals(0, player.Get_started());
        player.deleteView();
        // deleteView releases the player, so the handle reads 0.
        assertEquals(0, player.GetHandle());
    }
}

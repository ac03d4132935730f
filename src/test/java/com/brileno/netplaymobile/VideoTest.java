/*
 * Tests VideoActivity on the preferences storeLicensedSync writes; openVideo stores them before
 * building the activity, so the screen reads them when it is created.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class VideoTest extends StandInTest {

    private VideoActivity openVideo() {
        storeLicensedSync();
        return Robolectric.buildActivity(VideoActivity.class).setup().get();
    }

    @Test
    public void sourcesOpenThePlayerOrSayWhyNot() {
        VideoActivity video = openVideo();
        LinearLayout strip = video.findViewById(R.id.sourceListView);
        String[] names = {"Off", "Satellite", "Media", "Laptop", "Tuner", "Disc"};
        // "Off" comes first, then only the unmasked sources; Camera is masked, so child 1 is
        // Satellite.
        assertEquals(names.length, strip.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Button) strip.getChildAt(i)).getText().toString());
        }
        TextView preview = video.findViewById(R.id.previewText);
        // Each pair is a strip position and the expected message, or null for a hidden preview;
        // Disc is picked twice, so its message must come back after other picks.
        String[][] picks = {{"5", "Need Mobile Streaming License"}, {"4", null}, {"3", "No mobile stream available"},
                {"2", null}, {"5", "Need Mobile Streaming License"}, {"1", null}};
        for (String[] pick : picks) {
            strip.getChildAt(Integer.parseInt(pick[0])).performClick();
            if (pick[1] == null) {
                assertEquals(View.GONE, preview.getVisibility());
            } else {
                assertEquals(View.VISIBLE, preview.getVisibility());
                assertEquals(pick[1], preview.getText().toString());
            }
        }
    }

    @Test
    public void aTouchShowsTheControlsAndTheyHideFiveSecondsLater() {
        VideoActivity video = openVideo();
        View sources = video.findViewById(R.id.sourceList);
        View keys = video.findViewById(R.id.RcWin);
        assertEquals(View.GONE, sources.getVisibility());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, sources.getVisibility());
        assertEquals(View.VISIBLE, keys.getVisibility());

        // idleFor advances the looper's clock and runs the delayed tasks that fall due, so 4.9 s
        // and then 6.9 s bracket the five-second hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, sources.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, sources.getVisibility());
        assertEquals(View.GONE, keys.getVisibility());
    }

    @Test
    public void irKeysAreThePickedSourcesWhenAnEarlierSourceIsHidden() throws Exception {
        VideoActivity video = openVideo();
        LinearLayout strip = video.findViewById(R.id.sourceListView);
        // Satellite is stored at index 2 with only key 2 set, while the hidden Camera ahead of it
        // has key 7, so the exact command expected shows whose keys the keypad got.
        strip.getChildAt(1).performClick();
        // The touch shows the key window, so its key can be clicked.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ControlTabsTest.onlyKey(video.getWindow().getDecorView()).performClick();
        waitForCommand("QDIRCODE002002 R=01");
    }
}

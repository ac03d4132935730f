/*
 * Base for the app's Robolectric tests: before each test it starts the MatrixUnits servers on
 * loopback and fills the default shared preferences, and after each test it closes them. The
 * helpers drive screens as a user would and poll for results that arrive on the app's own socket
 * threads, pumping the main looper between checks. waitForCommand reads the log of commands the
 * units received. storeLicensedSync writes the stored lists the screens read, so a screen test
 * needs no sync first.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import units.MatrixUnits;

/**
 * Runs each test against the unit stand-ins from stubs/, listening on this machine, with the
 * EULA signed and both units saved by name, as the login screen keeps a typed name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Built anew in every startUnits, so the received log and the routes never carry over from one
     * test to the next.
     */
    protected MatrixUnits units;

    @Before
    public void startUnits() throws Exception {
        units = new MatrixUnits(Paths.get("stubs/units/units.txt"));
        units.start("127.0.0.1", MatrixUnits.VIDEO_PORT, MatrixUnits.AUDIO_PORT);
        // commit() writes synchronously, so these values are stored before the test builds its
        // first activity.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putInt("eulaSigned", 1).putString("VmmIP", "localhost").putString("VmmIP2", "localhost").commit();
    }

    @After
    public void stopUnits() throws Exception {
        units.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's socket threads post to it. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass runs what was posted to the main looper, then sleeps 20 ms so the socket
        // threads can progress; 500 passes give about 10 seconds of sleep before the test fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever was posted along with the change that made the condition
        // true, so the caller sees the screen after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForCommand(String command) throws InterruptedException {
        // Matches a whole command exactly as logged, without its line ending; received() hands
        // back a copy, so the session threads can keep adding while this checks.
        waitFor(command, () -> units.received().contains(command));
    }

    static void clickRow(ListView list, int position) {
        // The row view comes straight from the adapter, so this works before the list is laid out,
        // and the listener gets the position and id a tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Turns the Control screen to a tab and gives that tab's view once its fragment has one. */
    static View showTab(ControlActivity control, int position, Class<? extends Fragment> type) throws InterruptedException {
        ViewPager pager = control.findViewById(R.id.pager);
        // Eight tabs are expected; a changed tab count fails here rather than as a timeout below.
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(position, false);
        View[] view = new View[1];
        waitFor("tab " + position, () -> {
            for (Fragment fragment : control.getSupportFragmentManager().getFragments()) {
                // The pager also creates fragments for neighbouring pages, so the type check picks
                // the wanted one; until its view exists the loop keeps polling.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    view[0] = fragment.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** Clicks the button that shows this text, as a user would. */
    static void clickButton(View root, String text) {
        // Walks the whole tree depth first and clicks every Button whose text matches exactly, not
        // just the first; a Button is not a ViewGroup, so nothing inside it is searched.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickButton(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    static View child(View parent, int id, int index) {
        return ((ViewGroup) parent.findViewById(id)).getChildAt(index);
    }

    /** An IR key row: 48 flags, "1" for each key given. */
    static String keys(int... enabled) {
        // Indexes 0 to 47 are the keys, so keys(7) gives seven zeros, a one, then forty more
        // zeros; a key of 48 or more throws.
        String[] flags = new String[48];
        Arrays.fill(flags, "0");
        for (int key : enabled) {
            flags[key] = "1";
        }
        return String.join(" ", flags);
    }

    @SafeVarargs
    static <T> ArrayList<T> list(int size, T filler, T... values) {
        // Copies into a new list so it can grow; values are never cut, so list(0, 0, 1, 2) gives
        // [1, 2], as macroIdx uses.
        ArrayList<T> list = new ArrayList<>(Arrays.asList(values));
        while (list.size() < size) {
            list.add(filler);
        }
        return list;
    }

    /**
     * Stores what a licensed sync would have left, as the screens read it (a false mask shows an
     * entry). Sink 1 and source 1 are hidden; each shown one has its own IR keys. Audio sink 2 is
     * hidden, so the AUDIO tab's rows and sink numbers differ after it.
     */
    static void storeLicensedSync() {
        PrefsStore prefs = new PrefsStore(context());
        prefs.setStringList("sinkName", list(16, "", "Lobby", "Bar", "Office", "Stage"));
        // The padding is true too, so Bar, Office and Stage are the only sinks shown.
        prefs.setBooleanList("sinkMask", list(16, true, true, false, false, false));
        prefs.setBooleanList("sinkIR", list(16, false, true, true, true, true));
        prefs.setStringList("sinkIRlist", list(16, keys(), keys(7), keys(2), keys(3), keys(4)));
        prefs.setStringList("sourceName", list(16, "", "Camera", "Satellite", "Media", "Laptop", "Tuner", "Disc"));
        prefs.setBooleanList("sourceMask", list(16, true, true, false, false, false, false, false));
        prefs.setIntList("sourceIcon", list(16, 0, 2, 4, 3, 1, 4, 3));
        prefs.setBooleanList("sourceIR", list(16, false, true, true, true, false, false, false));
        prefs.setStringList("sourceIRlist", list(16, keys(), keys(7), keys(2), keys(9), keys(), keys(), keys()));
        // There are 17 entries: Camera is at index 1 of sourceName but its URL is at index 2, so
        // each URL sits one place after its source.
        prefs.setStringList("urls", list(17, "", "", "rtsp://127.0.0.1/camera", "http://127.0.0.1/satellite",
                "smb://127.0.0.1/media/clip.ts", "hdmi://laptop", "rtsp://127.0.0.1/tuner", "rtsp://127.0.0.1/disc"));
        prefs.setBooleanList("urlsStream", list(17, false, false, true, true, true, true, true, false));
        prefs.setStringList("tileName", list(8, "", "Split", "Quad"));
        prefs.setBooleanList("tileMask", list(8, true, false, false));
        prefs.setStringList("osdName", list(8, "", "Corner", "Banner"));
        prefs.setBooleanList("osdMask", list(8, true, false, false));
        prefs.setStringList("psetName", list(16, "", "Morning", "Evening"));
        prefs.setBooleanList("psetMask", list(16, true, false, false));
        prefs.setIntList("macroIdx", list(0, 0, 1, 2));
        prefs.setStringList("macroName", list(0, "", "Opening", "Closing"));
        prefs.setStringList("A2sinkName", list(48, "", "Kitchen", "Patio", "Hall"));
        prefs.setBooleanList("A2sinkMask", list(48, true, false, true, false));
        prefs.setStringList("A2sourceName", list(48, "", "Radio", "Jukebox"));
        prefs.setBooleanList("A2sourceMask", list(48, true, false, false));
        prefs.setIntList("A2sourceIcon", list(48, 0, 1, 2));
    }
}

/*
 * Tests each Control tab against units that record the commands they receive. A licensed sync's
 * data is stored before the activity is built, so every tab starts with its sinks and sources.
 * Tests click rows and buttons, then wait for the exact command text. Because sink 1 and source 1
 * are hidden, list row 1 stands for number 002 and row 2 for 003.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Each tab of the Control screen, against the unit stand-ins, with what a licensed sync stores.
 * Sink 1 and source 1 are hidden, so each tab must route by sink and source number.
 */
public class ControlTabsTest extends StandInTest {
    /**
     * The controller is kept so a test can pause and resume the screen to force a reconnect.
     */
    private ActivityController<ControlActivity> screen;
    /**
     * The activity is kept so tests can read its pager and the intents it starts.
     */
    private ControlActivity control;

    /**
     * Stores the synced data first, because the tabs read it when the activity is created. It
     * returns the root view of the tab at the given position.
     */
    private View openTab(int position, Class<? extends Fragment> type) throws InterruptedException {
        storeLicensedSync();
        screen = Robolectric.buildActivity(ControlActivity.class).setup();
        control = screen.get();
        return showTab(control, position, type);
    }

    /**
     * Counts exact matches among the received commands. For example, after one pause and resume
     * the screen has sent STAT twice.
     */
    private long count(String command) {
        return units.received().stream().filter(command::equals).count();
    }

    /** The IR panel's one key that the picked sink or source has. */
    static View onlyKey(View root) {
        GridLayout grid = root.findViewById(R.id.RcWin);
        // The grid must be visible, so the IR panel has to be open before this is called.
        assertEquals(View.VISIBLE, grid.getVisibility());
        View key = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                // Finding a second visible key fails here, because key is already set.
                assertEquals(null, key);
                key = grid.getChildAt(i);
            }
        }
        return key;
    }

    @Test
    public void switchRoutesTheSourceToACheckedSinkAndTicksSinksFromRoutingReplies() throws Exception {
        View root = openTab(0, FullscreenFragment.class);
        TabsPagerAdapter tabs = (TabsPagerAdapter) ((ViewPager) control.findViewById(R.id.pager)).getAdapter();
        // Page 7 is the last of the eight tabs. Its title starts with a space.
        assertEquals(" TV IR", tabs.getPageTitle(7).toString());
        // A position past the eight tabs gives a FallbackFragment.
        assertTrue(tabs.getItem(8) instanceof FallbackFragment);
        // Waiting for the status request makes sure the connection is up before any routing click.
        waitForCommand("STAT");
        ListView sinks = root.findViewById(R.id.sinkList);
        child(root, R.id.sourceListView, 1).performClick();
        clickRow(sinks, 1);
        // Source row 1 and sink row 1 both stand for number 002, because number 001 is hidden, so
        // the command routes source 002 to sink 002.
        waitForCommand("V002002");

        child(root, R.id.sourceListView, 2).performClick();
        // Picking another source shows that source's sink ticks, so sink row 1 shows no tick under
        // source row 2.
        assertFalse(sinks.isItemChecked(1));
        // The tick comes from the unit's routing reply, so the loop keeps re-picking source row 1
        // until the reply has arrived.
        waitFor("the routing reply ticking Bar", () -> {
            child(root, R.id.sourceListView, 1).performClick();
            return sinks.isItemChecked(1);
        });
        clickRow(sinks, 1);
        // Unticking a routed sink routes source 000 to it, which is the Off entry.
        waitForCommand("V002000");

        View preview = root.findViewById(R.id.previewWin);
        // The preview pane starts hidden, and togglePane2 shows it.
        assertEquals(View.GONE, preview.getVisibility());
        root.findViewById(R.id.togglePane2).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());

        // A reconnect asks for the status and routes nothing again.
        screen.pause().resume();
        waitFor("the status asked again", () -> count("STAT") == 2);
        // The reconnect sent no routing, so the unroute is still counted once.
        assertEquals(1, count("V002000"));
    }

    @Test
    public void switchOpensBeforeAnySyncWithOnlyOff() throws Exception {
        // No sync is stored here, unlike openTab.
        ControlActivity fresh = Robolectric.buildActivity(ControlActivity.class).setup().get();
        View root = showTab(fresh, 0, FullscreenFragment.class);
        // With no synced sources the list holds only the Off entry.
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.sourceListView)).getChildCount());
    }

    @Test
    public void switchIrKeySendsTheKeyForThePickedSource() throws Exception {
        View root = openTab(0, FullscreenFragment.class);
        child(root, R.id.sourceListView, 1).performClick();
        // togglePane opens the IR panel, where onlyKey can find the picked source's single key.
        root.findViewById(R.id.togglePane).performClick();
        onlyKey(root).performClick();
        // The key for source row 1 is sent with source number 002.
        waitForCommand("QDIRCODE002002 R=01");
    }

    @Test
    public void tilingDrawsTheReportedWindowsAndRoutesASubwindow() throws Exception {
        View root = openTab(1, TilingFragment.class);
        // Format row 1 is the four-window format that the wait below names Quad.
        child(root, R.id.formatListView, 1).performClick();
        LinearLayout subwindows = root.findViewById(R.id.subwinListView);
        // The window list shows one row per reported window, so the fifth row hides once Quad's
        // four are drawn.
        waitFor("Quad's four windows", () -> subwindows.getChildAt(4).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, subwindows.getChildAt(3).getVisibility());

        subwindows.getChildAt(1).performClick();
        child(root, R.id.sourceListView, 1).performClick();
        ListView sinks = root.findViewById(R.id.sinkList);
        clickRow(sinks, 1);
        // Subwindow row 1, source row 1 and sink row 1 are all sent with number 2 or 002. Clicking
        // the same sink row again sends the same command ending in 000.
        waitForCommand("SWS002 2 02 002");
        clickRow(sinks, 1);
        waitForCommand("SWS002 2 02 000");
    }

    @Test
    public void overlayDrawsTheFormatRegionAndPlacesAndRemovesIt() throws Exception {
        View root = openTab(2, OverlayFragment.class);
        child(root, R.id.sourceListView, 1).performClick();
        child(root, R.id.formatListView, 1).performClick();
        // highlight is private to OsdDrawableView, so it is read by reflection.
        Field highlight = OsdDrawableView.class.getDeclaredField("highlight");
        highlight.setAccessible(true);
        ShapeDrawable region = (ShapeDrawable) highlight.get(root.findViewById(R.id.drawingWinView));
        // The region is drawn only after the format's bounds are reported, so the test waits until
        // the bounds are not empty.
        waitFor("Banner's region", () -> !region.getBounds().isEmpty());
        assertEquals(new Rect(5, 109, 240, 135), region.getBounds());

        ListView sinks = root.findViewById(R.id.sinkList);
        clickRow(sinks, 1);
        // Ticking a sink places the overlay, and unticking it sends the remove command for that
        // sink.
        waitForCommand("QVOSD002002 2 0");
        clickRow(sinks, 1);
        waitForCommand("QVOSSP002");
    }

    @Test
    public void textGoesToTheCheckedSinksOrToAllZonesAlone() throws Exception {
        View root = openTab(3, OsdFragment.class);
        ((EditText) root.findViewById(R.id.editText)).setText("Doors open");
        ((NumberPicker) root.findViewById(R.id.numberPicker)).setValue(10);
        ListView sinks = root.findViewById(R.id.listView);
        clickRow(sinks, 2);
        // Rows 2 and 3 are sinks 003 and 004, because sink 001 is hidden.
        clickRow(sinks, 3);
        root.findViewById(R.id.send).performClick();
        waitForCommand("QSETOSD003 -d 10 -t 'Doors open'");
        waitForCommand("QSETOSD004 -d 10 -t 'Doors open'");
        // Cancel sends an empty text to all zones with -d 5, whatever the picker shows.
        root.findViewById(R.id.cancel).performClick();
        waitForCommand("QSETOSD000 -d 5 -t ''");
        // The text goes to each checked sink in list order, and then the cancel goes out.
        assertEquals(Arrays.asList("QSETOSD003 -d 10 -t 'Doors open'", "QSETOSD004 -d 10 -t 'Doors open'", "QSETOSD000 -d 5 -t ''"),
                units.received().stream().filter(c -> c.startsWith("QSETOSD")).collect(Collectors.toList()));

        // Row 0 is all zones. Ticking it makes Send go to zone 000 alone.
        clickRow(sinks, 0);
        root.findViewById(R.id.send).performClick();
        waitForCommand("QSETOSD000 -d 10 -t 'Doors open'");
        // The still-checked sink 003 gets no second text, so the count stays at one.
        assertEquals(1, units.received().stream().filter("QSETOSD003 -d 10 -t 'Doors open'"::equals).count());
    }

    @Test
    public void presetsRecallAndSaveAndSwitchAllOnAndOff() throws Exception {
        View root = openTab(4, PresetsFragment.class);
        ListView presets = root.findViewById(R.id.listView);
        clickRow(presets, 1);
        // Preset row 1 is recalled as F01R.
        waitForCommand("F01R");
        // save_recall switches taps from recall to save, so row 0 then sends F00S.
        root.findViewById(R.id.save_recall).performClick();
        clickRow(presets, 0);
        waitForCommand("F00S");
        clickButton(root, "All on");
        waitForCommand("QCECON000");
        clickButton(root, "All off");
        waitForCommand("QCECOFF000");
        // One of the All buttons also sends V000000, which is checked here after both have run.
        assertTrue(units.received().contains("V000000"));
    }

    @Test
    public void macrosRunTheTappedMacro() throws Exception {
        View root = openTab(5, MacrosFragment.class);
        clickRow(root.findViewById(R.id.listView), 1);
        // Macro row 1 is sent as MACRO02.
        waitForCommand("MACRO02");
    }

    @Test
    public void audioTicksRoutedSinksThenRoutesSetsVolumeAndMute() throws Exception {
        // A separate connection on the audio port routes source 01 to sink 03 before the tab
        // opens, so the tab's status request finds that route.
        try (Socket panel = new Socket("127.0.0.1", 23); OutputStream out = panel.getOutputStream()) {
            out.write("A0301\r".getBytes());
            waitForCommand("A0301");
        }
        View root = openTab(6, AudioFragment.class);
        ListView sinks = root.findViewById(R.id.listView);
        // Radio is source row 1 and Hall is sink row 2. The tick depends on the status reply, so
        // the loop repeats until it arrives.
        waitFor("STAT ticking Hall for Radio", () -> {
            child(root, R.id.sourceListView, 1).performClick();
            return sinks.isItemChecked(2);
        });

        child(root, R.id.sourceListView, 2).performClick();
        assertFalse(sinks.isItemChecked(2));
        clickRow(sinks, 2);
        // Row 2 under source row 2 sends A0302, sink 03 and source 02.
        waitForCommand("A0302");
        SeekBar volume = root.findViewById(R.id.seekbar);
        volume.setProgress(75);
        // Volume is sent only when the drag ends, so the stop-tracking callback is called directly
        // after setProgress.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitForCommand("G03075");
        root.findViewById(R.id.toggleButton).performClick();
        // The toggle alternates the mute and unmute commands.
        waitForCommand("G03MT");
        root.findViewById(R.id.toggleButton).performClick();
        waitForCommand("G03MF");

        // The unit drops the connection and comes back: the tab sees the connection end, and one
        // new connection carries the volume of every checked sink.
        clickRow(sinks, 1);
        waitForCommand("A0102");
        stopUnits();
        // The pause gives the tab time to see the connection end before the units come back.
        Thread.sleep(200);
        startUnits();
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitForCommand("G01040");
        // Both ticked sinks, 01 and 03, get the new volume.
        waitForCommand("G03040");

        clickButton(root, "Web");
        Intent web = shadowOf(control).getNextStartedActivity();
        // The Web button opens the unit's index page.
        assertEquals("http://localhost/index.php", web.getDataString());
    }

    @Test
    public void tvIrSendsCecCommandsForThePickedSink() throws Exception {
        View root = openTab(7, TvirTabFragment.class);
        // The TV IR tab lists three sinks, because sink 1 is hidden.
        assertEquals(3, ((LinearLayout) root.findViewById(R.id.sourceListView)).getChildCount());
        // Row 0 is sink 002, which the three CEC commands name.
        child(root, R.id.sourceListView, 0).performClick();
        clickButton(root, "CEC on");
        waitForCommand("QCECON002");
        clickButton(root, "CEC off");
        waitForCommand("QCECOFF002");
        clickButton(root, "CEC select");
        waitForCommand("QCECSEL002");
    }

    @Test
    public void tvIrShowsThePickedSinksKeysWhenAnEarlierSinkIsHidden() throws Exception {
        View root = openTab(7, TvirTabFragment.class);
        // Row 2 is sink 004. Its key must appear even though an earlier sink is hidden.
        child(root, R.id.sourceListView, 2).performClick();
        onlyKey(root).performClick();
        waitForCommand("QDIRCODE004004 R=01");
        child(root, R.id.sourceListView, 0).performClick();
        onlyKey(root).performClick();
        waitForCommand("QDIRCODE002002 R=01");
    }
}

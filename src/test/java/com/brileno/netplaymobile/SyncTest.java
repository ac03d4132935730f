/*
 * Runs a real sync from SyncActivity against the units and checks what it stored: the units hold
 * no mobile licence, so the video name, URL and macro lists end up empty, while the audio lists
 * and IR data are kept.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SyncTest extends StandInTest {

    private TextView sync() throws InterruptedException {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        clickButton(sync.getWindow().getDecorView(), "Sync");
        TextView summary = sync.findViewById(R.id.lastUpdate);
        // Two checks, the summary text and the stored audio source mask, so that both syncs are
        // done before the test reads the preferences.
        waitFor("both syncs", () -> summary.getText().toString().contains("NO LICENSE!!!!")
                && !new PrefsStore(context()).getBooleanList("A2sourceMask").isEmpty());
        return summary;
    }

    @Test
    public void syncStoresWhatTheUnitsReportAndClearsTheVideoListsWithoutAMobileLicence() throws Exception {
        TextView summary = sync();
        PrefsStore prefs = new PrefsStore(context());

        // The expected names and masks are those the units read from units.txt, not what
        // storeLicensedSync writes.
        assertEquals(Arrays.asList("Kitchen", "Patio", "Hall", "Garage", ""), prefs.getStringList("A2sinkName").subList(0, 5));
        assertEquals(Arrays.asList(false, false, false, true, true), prefs.getBooleanList("A2sinkMask").subList(0, 5));
        assertEquals(Arrays.asList("Radio", "Jukebox", ""), prefs.getStringList("A2sourceName").subList(0, 3));
        assertEquals(Arrays.asList(1, 2, 0), prefs.getIntList("A2sourceIcon").subList(0, 3));
        assertEquals(Arrays.asList(false, true, true, false, false), prefs.getBooleanList("sourceIR").subList(0, 5));
        assertTrue(prefs.getStringList("sourceIRlist").get(1).startsWith("0 0 1 1 1 1 1 1 1 1 1 1 1 0"));
        assertEquals(Arrays.asList(true, true, false, true), prefs.getBooleanList("sinkIR").subList(0, 4));
        // The video names, URLs and macro indexes come back empty, which is the clearing the test
        // name describes when no mobile licence row arrives.
        assertEquals(new ArrayList<String>(), prefs.getStringList("sinkName"));
        assertEquals(new ArrayList<String>(), prefs.getStringList("urls"));
        assertEquals(new ArrayList<Integer>(), prefs.getIntList("macroIdx"));
        assertFalse(prefs.getString("LastUpdated").isEmpty());
        String text = summary.getText().toString();
        assertTrue(text, text.contains("URLs: true\nSinks: true\nSources: true\nPresets: true\nOsd: true\nTile: true\nIR: true\nHDHR: true\nNO LICENSE!!!!"));
        // containsAll only checks that each query was sent at least once, in any order.
        assertTrue(units.received().containsAll(Arrays.asList("QCHECKLICENSE", "QMACRONAME", "QSTATHDHRLUP")));
    }

    @Test
    public void theAudioTabListsTheSinksTheSyncStored() throws Exception {
        sync();
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // Tab 6 is the AUDIO tab; the sync stores Garage with mask true, so the four rows are "All
        // Zones" and the three shown sinks.
        ListView sinks = showTab(control, 6, AudioFragment.class).findViewById(R.id.listView);
        assertEquals(4, sinks.getCount());
        assertEquals(Arrays.asList("All Zones", "Kitchen", "Patio", "Hall"),
                Arrays.asList(sinks.getItemAtPosition(0), sinks.getItemAtPosition(1), sinks.getItemAtPosition(2), sinks.getItemAtPosition(3)));
    }

    @Test
    public void profilesToggleIsStoredAndTurningItOffDeletesTheStoredMedia() throws Exception {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        File media = new File(sync.getFilesDir(), "vsmedia/3");
        // assertTrue fails if the folder already exists, so the deletion checked below removes
        // only what this test made.
        assertTrue(media.mkdirs());
        assertTrue(new File(media, "frame").createNewFile());
        ToggleButton profiles = sync.findViewById(R.id.profile);

        profiles.performClick();
        assertTrue(new PrefsStore(context()).getBoolean("Profiling"));
        assertTrue(media.exists());
        // Switching on leaves the media in place; only switching off removes it, and it removes
        // the whole vsmedia folder, not just its 3 subfolder.
        profiles.performClick();
        assertFalse(new PrefsStore(context()).getBoolean("Profiling"));
        assertFalse(new File(sync.getFilesDir(), "vsmedia").exists());
    }
}

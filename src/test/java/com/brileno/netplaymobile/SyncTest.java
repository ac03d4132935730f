package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SyncTest extends StandInTest {

    @Test
    public void syncStoresWhatTheUnitsReportAndClearsTheVideoListsWithoutAMobileLicence() throws Exception {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        PrefsStore prefs = new PrefsStore(context());
        clickButton(sync.getWindow().getDecorView(), "Sync");
        TextView summary = sync.findViewById(R.id.lastUpdate);
        waitFor("both syncs", () -> summary.getText().toString().contains("NO LICENSE!!!!")
                && !prefs.getStringList("A2sinkName").isEmpty());

        assertEquals(Arrays.asList("Kitchen", "Patio", "Hall", ""), prefs.getStringList("A2sinkName").subList(0, 4));
        assertEquals(Arrays.asList("Radio", "Jukebox", ""), prefs.getStringList("A2sourceName").subList(0, 3));
        assertEquals(Arrays.asList(1, 2, 0), prefs.getIntList("A2sourceIcon").subList(0, 3));
        assertEquals(Arrays.asList(false, true, true, false, false), prefs.getBooleanList("sourceIR").subList(0, 5));
        assertTrue(prefs.getStringList("sourceIRlist").get(1).startsWith("0 0 1 1 1 1 1 1 1 1 1 1 1 0"));
        assertEquals(Arrays.asList(true, true, false, true), prefs.getBooleanList("sinkIR").subList(0, 4));
        assertEquals(new ArrayList<String>(), prefs.getStringList("sinkName"));
        assertEquals(new ArrayList<String>(), prefs.getStringList("urls"));
        assertEquals(new ArrayList<Integer>(), prefs.getIntList("macroIdx"));
        assertFalse(prefs.getString("LastUpdated").isEmpty());
        String text = summary.getText().toString();
        assertTrue(text, text.contains("URLs: true\nSinks: true\nSources: true\nPresets: true\nOsd: true\nTile: true\nIR: true\nHDHR: true\nNO LICENSE!!!!"));
        assertTrue(units.received().containsAll(Arrays.asList("QCHECKLICENSE", "QMACRONAME", "QSTATHDHRLUP")));
    }

    @Test
    public void profilesToggleIsStoredAndTurningItOffDeletesTheStoredMedia() throws Exception {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        File media = new File(sync.getFilesDir(), "vsmedia/3");
        assertTrue(media.mkdirs());
        assertTrue(new File(media, "frame").createNewFile());
        ToggleButton profiles = sync.findViewById(R.id.profile);

        profiles.performClick();
        assertTrue(new PrefsStore(context()).getBoolean("Profiling"));
        assertTrue(media.exists());
        profiles.performClick();
        assertFalse(new PrefsStore(context()).getBoolean("Profiling"));
        assertFalse(new File(sync.getFilesDir(), "vsmedia").exists());
    }
}

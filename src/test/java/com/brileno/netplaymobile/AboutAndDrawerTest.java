/*
 * Opens the About screen and checks two things: the video unit's version text, and each row of the
 * navigation drawer. Each drawer row must start either the expected screen or a web page.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutAndDrawerTest extends StandInTest {

    @Test
    public void aboutShowsTheVideoUnitVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.vmmversion);
        // The version arrives from the unit over the network after setup, so the test polls until
        // the text matches.
        waitFor("the version", () -> version.getText().toString().equals("Virtual Matrix version: VMmain 4.2 stand-in"));
    }

    @Test
    public void drawerOpensEachScreenAndTheUnitsWebPages() {
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView drawer = screen.findViewById(R.id.left_drawer);
        // The drawer has six rows: three screens, two unit web pages, then About.
        assertEquals(6, drawer.getCount());
        Object[] expected = {ControlActivity.class, VideoActivity.class, SyncActivity.class,
                "http://localhost/vm_index.php", "http://localhost/license.php", AboutActivity.class};
        for (int position = 0; position < expected.length; position++) {
            clickRow(drawer, position);
            // getNextStartedActivity removes the intent it returns, so each click is checked only
            // against the intent it started.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // Web page rows open an ACTION_VIEW intent with the page address as data. Screen rows
            // name the activity class.
            if (expected[position] instanceof String) {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(expected[position], opened.getDataString());
            } else {
                assertEquals(((Class<?>) expected[position]).getName(), opened.getComponent().getClassName());
            }
        }
    }
}

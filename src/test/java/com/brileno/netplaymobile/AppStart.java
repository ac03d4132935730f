/*
 * Runs one launch path with its output printed instead of asserted. After clearing preferences the
 * login screen sends the user to the EULA. Signing it starts a new login screen, which is rebuilt
 * from that intent. The test then types the loopback address for both units, ticks their boxes,
 * clicks Connect, and prints both status texts and the drawer items.
 */
package com.brileno.netplaymobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does, in Robolectric (its host here), against the unit
 * stand-ins: the EULA is shown and signed, then the login screen connects to both units at
 * 127.0.0.1 and shows what they answer. Not part of the test suite (see README.md):
 * mvn -B test -Dtest=AppStart
 */
public class AppStart extends StandInTest {

    @Test
    public void start() throws Exception {
        // Clearing every preference makes the app treat the EULA as unsigned, so the EULA path is
        // taken.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        NsdLoginActivity login = Robolectric.buildActivity(NsdLoginActivity.class).setup().get();
        Intent eula = shadowOf(login).getNextStartedActivity();
        // The intent is null when login started no activity, for example when the EULA was already
        // signed.
        if (eula != null) {
            EulaActivity eulaScreen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
            System.out.println("EULA screen:\n" + ((TextView) eulaScreen.findViewById(R.id.terms)).getText());
            eulaScreen.findViewById(R.id.sign).performClick();
            // The new login screen is built from the intent the EULA screen started, as the
            // launcher path would do.
            login = Robolectric.buildActivity(NsdLoginActivity.class, shadowOf(eulaScreen).getNextStartedActivity()).setup().get();
        }
        NsdLoginActivity screen = login;
        // Each pair is a unit's address field and its use-this-address checkbox, first for the
        // video unit and then for the audio unit.
        for (int[] unit : new int[][] {{R.id.VmmStaticIp, R.id.VmmUseIP}, {R.id.VmmStaticIp2, R.id.VmmUseIP2}}) {
            ((TextView) screen.findViewById(unit[0])).setText("127.0.0.1");
            ((CheckBox) screen.findViewById(unit[1])).setChecked(true);
        }
        clickButton(screen.getWindow().getDecorView(), "Connect");
        TextView video = screen.findViewById(R.id.status);
        TextView audio = screen.findViewById(R.id.status2);
        // The video status must show the version name, while any audio text counts as an answer.
        waitFor("both units", () -> video.getText().toString().contains("VMmain") && audio.getText().length() > 0);
        System.out.println("Login screen, video unit 127.0.0.1:9092:\n" + video.getText());
        System.out.println("Login screen, audio unit 127.0.0.1:23:\n" + audio.getText());
        System.out.println("Drawer: " + String.join(", ", screen.menuItems));
    }
}

/*
 * Walks a first launch with no stored preferences, since this class does not extend StandInTest:
 * the login screen sends the user to the EULA, signing it stores the flag and reopens the login
 * screen, which then stays put.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsEulaUntilSignedThenTheLoginScreen() {
        NsdLoginActivity login = Robolectric.buildActivity(NsdLoginActivity.class).setup().get();
        // getNextStartedActivity returns the intent the screen started; Robolectric records it but
        // does not open the activity, so the test builds it itself.
        Intent eula = shadowOf(login).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());

        EulaActivity eulaScreen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        TextView terms = eulaScreen.findViewById(R.id.terms);
        assertEquals(eulaScreen.getString(R.string.eula), terms.getText().toString());
        eulaScreen.findViewById(R.id.sign).performClick();
        assertTrue(EulaActivity.isEulaSigned(eulaScreen));

        Intent next = shadowOf(eulaScreen).getNextStartedActivity();
        assertEquals(NsdLoginActivity.class.getName(), next.getComponent().getClassName());
        NsdLoginActivity signed = Robolectric.buildActivity(NsdLoginActivity.class, next).setup().get();
        // null shows that the signed login screen started nothing, unlike the first one.
        assertNull(shadowOf(signed).getNextStartedActivity());
        assertNotNull(signed.findViewById(R.id.VmmStaticIp));
        assertNotNull(signed.findViewById(R.id.VmmUUID2));
        assertFalse(((android.widget.CheckBox) signed.findViewById(R.id.VmmUseIP)).isChecked());
    }
}

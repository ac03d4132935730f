/*
 * Tests the login screen's two ways to find the video and audio units: typed addresses and network
 * service discovery. A typed name is resolved and stored as its numeric address, then restored on
 * the next start. A discovery that failed to start must not be stopped again on pause. Discovered
 * services that resolve are sorted into the video and audio spinners by name, and Connect uses the
 * address that was resolved.
 */
package com.brileno.netplaymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.List;

public class LoginTest extends StandInTest {

    /**
     * Marking the EULA as signed keeps the login screen from redirecting to it.
     */
    private NsdLoginActivity openLogin() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().putInt("eulaSigned", 1).commit();
        return Robolectric.buildActivity(NsdLoginActivity.class).setup().get();
    }

    /**
     * Ticking the checkbox makes Connect use the typed address instead of a discovered unit.
     */
    private static void type(NsdLoginActivity login, int field, int check, String address) {
        ((TextView) login.findViewById(field)).setText(address);
        ((CheckBox) login.findViewById(check)).setChecked(true);
    }

    private static String text(NsdLoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private void connectAndWaitForVersions(NsdLoginActivity login) throws InterruptedException {
        clickButton(login.getWindow().getDecorView(), "Connect");
        // Connect is done only when the video status shows the video version and the audio status
        // shows the audio version.
        waitFor("both units' versions", () -> text(login, R.id.status).contains("VMmain 4.2")
                && text(login, R.id.status2).contains("A2main 2.0"));
    }

    @Test
    public void connectWithTypedAddressesShowsBothVersionsAndTheNextStartRestoresThem() throws Exception {
        NsdLoginActivity login = openLogin();
        type(login, R.id.VmmStaticIp, R.id.VmmUseIP, "localhost");
        type(login, R.id.VmmStaticIp2, R.id.VmmUseIP2, "localhost");
        connectAndWaitForVersions(login);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // The typed name is stored as its resolved numeric address, not as it was typed.
        assertEquals("127.0.0.1", prefs.getString("VmmIP", ""));
        assertEquals("127.0.0.1", prefs.getString("VmmIP2", ""));
        // The use-typed-address choice is stored as the integer 1.
        assertEquals(1, prefs.getInt("VmmUseIP", -1));
        // A second activity on the same preferences restores the addresses and checkboxes.
        NsdLoginActivity next = Robolectric.buildActivity(NsdLoginActivity.class).setup().get();
        assertEquals("127.0.0.1", text(next, R.id.VmmStaticIp2));
        assertTrue(((CheckBox) next.findViewById(R.id.VmmUseIP)).isChecked());
        assertTrue(((CheckBox) next.findViewById(R.id.VmmUseIP2)).isChecked());
    }

    @Test
    public void aTypedNameThatDoesNotResolveConnectsNothing() throws Exception {
        NsdLoginActivity login = openLogin();
        // Names in the .invalid top-level domain never resolve, so no connection can be opened.
        type(login, R.id.VmmStaticIp, R.id.VmmUseIP, "no-such-unit.invalid");
        clickButton(login.getWindow().getDecorView(), "Connect");
        // Connect resolves the name off the main thread, so the test waits before checking that
        // nothing connected.
        Thread.sleep(500);
        waitFor("the login screen", () -> true);
        // No unit received any command and no status text appeared.
        assertTrue(units.received().isEmpty());
        assertEquals("", text(login, R.id.status));
    }

    @Test
    public void aDiscoveryThatFailedToStartIsNotStoppedWhenTheScreenPauses() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().putInt("eulaSigned", 1).commit();
        ActivityController<NsdLoginActivity> screen = Robolectric.buildActivity(NsdLoginActivity.class).setup();
        NsdManager manager = screen.get().nsdManager;
        ShadowNsdManager nsd = Shadow.extract(manager);
        // Setup registers one discovery listener for the telnet service type.
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_telnet._tcp.").get(0);
        // The manager drops a listener whose start failed before it tells the listener.
        manager.stopServiceDiscovery(discovery);
        discovery.onStartDiscoveryFailed("_telnet._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        // After the pause and resume, exactly one listener is registered, so the pause did not
        // stop the failed one again.
        screen.pause().resume();
        assertEquals(1, nsd.getDiscoveryListeners("_telnet._tcp.").size());
    }

    /**
     * Builds service info as discovery reports it. A null host stands for a service that is not
     * yet resolved.
     */
    private static NsdServiceInfo service(String name, InetAddress host) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_telnet._tcp.");
        info.setHost(host);
        return info;
    }

    @Test
    public void discoveredUnitsFillBothSpinnersAndConnectUsesTheResolvedAddress() throws Exception {
        NsdLoginActivity login = openLogin();
        ShadowNsdManager nsd = Shadow.extract(login.nsdManager);
        List<NsdManager.DiscoveryListener> discovery = nsd.getDiscoveryListeners("_telnet._tcp.");
        assertEquals(1, discovery.size());
        clickButton(login.getWindow().getDecorView(), "Discover");
        InetAddress here = InetAddress.getByName("127.0.0.1");
        // Names with the VirtualMatrix and NAB100 prefixes are resolved. Any other name, such as
        // Printer, gets no resolve listener.
        for (String name : new String[] {"BrileNo-VirtualMatrix-17", "BrileNo-NAB100-3", "Printer"}) {
            NsdServiceInfo found = service(name, null);
            // The last listener is used because Discover may register a new one.
            discovery.get(discovery.size() - 1).onServiceFound(found);
            List<NsdManager.ResolveListener> resolvers = nsd.getResolveListeners(found);
            if (name.equals("Printer")) {
                assertNull(resolvers);
            } else {
                resolvers.get(0).onServiceResolved(service(name, here));
            }
        }
        // Connect while the spinners are still as that first Discover left them, empty.
        clickButton(login.getWindow().getDecorView(), "Connect");
        // The second Discover fills the spinners with what the first one resolved.
        clickButton(login.getWindow().getDecorView(), "Discover");
        Spinner video = login.findViewById(R.id.VmmUUID);
        Spinner audio = login.findViewById(R.id.VmmUUID2);
        assertEquals(1, video.getCount());
        assertEquals(1, audio.getCount());
        // The video spinner gets the VirtualMatrix unit and the audio spinner gets the NAB100
        // unit.
        assertTrue(video.getSelectedItem().toString().contains("BrileNo-VirtualMatrix-17"));
        assertTrue(audio.getSelectedItem().toString().contains("BrileNo-NAB100-3"));

        connectAndWaitForVersions(login);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        assertEquals("127.0.0.1", prefs.getString("VmmIP", ""));
        // The audio unit was picked from the spinner, so its use-typed-address choice is stored as
        // 0, and the chosen spinner text is stored under VmmUUID.
        assertEquals(0, prefs.getInt("VmmUseIP2", -1));
        assertEquals(video.getSelectedItem().toString(), prefs.getString("VmmUUID", ""));
    }
}

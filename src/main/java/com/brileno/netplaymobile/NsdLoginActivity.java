/*
 * Lets the user pick two devices, one Virtual Matrix and one NAB100, either from network service
 * discovery or by typing an address, then opens a SocketConnection to each and shows their
 * replies. startDiscovery browses "_telnet._tcp." services and hands each matching name to a
 * ServiceResolver, which adds the resolved service to vmmServices or nab100Services; clickDiscover
 * copies those lists into the two spinners. clickConnect opens the primary connection on port 9092
 * and the second on port 23, both listeners send "QSTATVER\r" on connect and append replies to
 * their status views, and the choices are saved to shared preferences for the next start and for
 * AboutActivity. onPause stops discovery and closes both connections, while onResume starts
 * discovery again.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NsdLoginActivity extends BaseDrawerActivity {

    /**
     * Each is replaced on every clickConnect after the previous one is disconnected, and set to
     * null in onPause and onDestroy.
     */
    private SocketConnection connection, secondConnection;
    public PrimaryConnectionListener primaryListener;
    /**
     * The listener of the running discovery, needed to stop it; null when none is running.
     */
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * Set afresh in each startDiscovery and nulled in stopDiscovery; the resolve and retry code
     * checks it, so no new resolve starts while it is null.
     */
    public NsdManager nsdManager;
    public SecondConnectionListener secondListener;
    private String serviceType;

    /**
     * Port for the primary connection, set in onCreate; the second connection uses 23 directly.
     */
    private int vmmPort;
    private Spinner vmmUuidSpinner;
    private TextView vmmIpText;
    private CheckBox vmmUseIpCheck;

    private Spinner vmmUuid2Spinner;
    private TextView vmmIp2Text;
    private CheckBox vmmUseIp2Check;

    /**
     * Resolved services, filled from resolve callbacks and read by clickDiscover and clickConnect;
     * created as synchronized lists in onCreate.
     */
    private List<NsdServiceInfo> vmmServices, nab100Services;

    /**
     * Resolves one found service and adds the result to the list it was built with, so one class
     * serves both device types.
     */
    public class ServiceResolver implements NsdManager.ResolveListener{
        private List<NsdServiceInfo> services;
        public ServiceResolver(List<NsdServiceInfo> svcs) {
            services = svcs;
        }
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Called when the resolve fails. Use the serviceInfo and errorCode to log
            // the error.

            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    Log.d("NSDClient","Sleep interrupted");
                }

                // For FAILURE_ALREADY_ACTIVE the same service is resolved again after a 50 ms
                // wait, with a new resolver feeding the same list; this repeats as long as that
                // code comes back and nsdManager is set. Other codes are only logged.
                if (nsdManager != null) {
                    Log.e("NSDClient", "Retry service = " + serviceInfo);
                    nsdManager.resolveService(serviceInfo, new ServiceResolver(services));
                }
            }
            Log.e("NSDClient", "Resolve failed " + errorCode);
            Log.e("NSDClient", "service = " + serviceInfo);
        }

        @Override
        public void onServiceResolved(final NsdServiceInfo serviceInfo) {
            Log.d("NSDClient", "Resolve Succeeded. " + serviceInfo);

            // Duplicates are not filtered, so a service resolved twice in one discovery run
            // appears twice in the list and in the spinner.
            services.add(serviceInfo);

        }
    }

    public class PrimaryConnectionListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("NSDClient", "Vmm connected");
            // The query goes to the current connection field, which onPause and onDestroy set to
            // null.
            if (connection!= null) {
                connection.send("QSTATVER\r");
            } else {
                Log.e("NSDClient","Why is connection null?");
            }
        }

        @Override
        public void onDisconnected(final Exception exception) {
            Log.d("NSDClient", "Vmm disconnected");
        }

        @Override
        public void onReceive(final String message) {
            Log.d("NSDClient", "Vmm receive " + message);
            // Each reply plus a newline is appended on the UI thread, because views may only be
            // changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appendStatus(message + "\n");
                }
            });
        }
    }

    /**
     * Same handshake as the primary listener, but for secondConnection, with replies going to the
     * status2 view.
     */
    public class SecondConnectionListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("NSDClient", "A2 connected");
            if (secondConnection!= null) {
                secondConnection.send("QSTATVER\r");
            }
        }

        @Override
        public void onDisconnected(final Exception exception) {
            Log.d("NSDClient", "A2 disconnected");
        }

        @Override
        public void onReceive(final String message) {
            Log.d("NSDClient", "A2 receive " + message);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appendSecondStatus(message + "\n");
                }
            });

        }
    }

    /**
     * Called from onCreate and again from every onResume. Each call stops the discovery the
     * previous call started and empties both lists, so only services resolved since the last call
     * are offered.
     */
    private void startDiscovery() {

        // stopDiscovery nulls nsdManager, which keeps resolve retries from starting until the
        // manager is fetched again below; a resolve from the previous run that completes later
        // still adds to the cleared lists.
        stopDiscovery();
        vmmServices.clear();
        nab100Services.clear();

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d("NSDClient", "Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i("NSDClient", "Discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // A service was found!  Do something with it.
                Log.d("NSDClient", "Service discovery success : " + service);
                Log.d("NSDClient", "Host = "+ service.getServiceName());

                // Services of another type are only logged; for the right type the name picks the
                // list, and names matching neither substring are ignored.
                if (!service.getServiceType().equals(serviceType)) {
                    Log.d("NSDClient", "Unknown Service Type: " + service.getServiceType());

                } else {
                    if (service.getServiceName().contains("BrileNo-VirtualMatrix")) {
                        // Discovery may already have been stopped when this callback arrives, in
                        // which case nsdManager is null and nothing is resolved.
                        if (nsdManager == null) return;
                        nsdManager.resolveService(service, new ServiceResolver(vmmServices));
                    } else if (service.getServiceName().contains("BrileNo-NAB100")) {
                        if (nsdManager == null) return;
                        nsdManager.resolveService(service, new ServiceResolver(nab100Services));
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                Log.e("NSDClient", "service lost" + service);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("NSDClient", "Discovery failed: Error code:" + errorCode);
                // The manager has already dropped this listener, so it is not stopped again.
                if (discoveryListener == this) discoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e("NSDClient", "Discovery failed: Error code:" + errorCode);
            }
        };

        // The manager is fetched again because stopDiscovery above set the field to null.
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        if (nsdManager != null) {
            // Runs asynchronously; services are reported to the listener above as they are found.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    private void stopDiscovery() {
        if (nsdManager != null) {
            // A listener already dropped by onStartDiscoveryFailed is null here and so is not
            // passed to stopServiceDiscovery.
            if (discoveryListener != null) nsdManager.stopServiceDiscovery(discoveryListener);
            nsdManager = null;
        }
        discoveryListener = null;
    }

    /**
     * Adds to the primary status text without clearing it; clickConnect does the clearing.
     */
    public void appendStatus(String message) {
        TextView textView = findViewById(R.id.status);
        textView.append(message);
    }

    public void appendSecondStatus(String message) {
        TextView statusView = findViewById(R.id.status2);
        statusView.append(message);
    }


    /**
     * Handler for the connect button, run on the UI thread. For each device, a checked box chooses
     * the typed address; otherwise it uses the spinner entry whose text equals a resolved
     * service's toString, and with no match no connection is opened. Settings are saved at the
     * end, whichever path ran or failed.
     */
    public void clickConnect(View view) {

        InetAddress vmmAddress = null;
        InetAddress a2Address = null;
        NsdServiceInfo selectedVmm = null, selectedA2 = null;

        //Connect to primary
        if (connection != null) {
            // Closing first means no connection is left open once the field stops referring to it.
            connection.disconnect();
        }


        String vmmIP = vmmIpText.getText().toString();
        //connect
        if (vmmUseIpCheck.isChecked()) {
            Log.d("NSDClient", "Connecting.");
            try {
                // getByName accepts a literal address or a host name; an exception from it or from
                // the connection leaves vmmAddress null, so the typed text is saved as is.
                vmmAddress = InetAddress.getByName(vmmIP);
                connection = new SocketConnection(vmmAddress.getHostAddress(), vmmPort, 5000, primaryListener);
                connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                Log.d("NSDClient", "Get ip failed");
                vmmAddress = null;
            }
        } else {
            // Compares display text, so if two resolved services share a toString, the later one
            // in the list wins.
            for (int i=0;i<vmmServices.size();i++) {
                if (vmmUuidSpinner.getSelectedItem() != null && vmmUuidSpinner.getSelectedItem().toString().equals(vmmServices.get(i).toString())) {
                    selectedVmm = vmmServices.get(i);
                }
            }
            if (selectedVmm != null) {
                vmmAddress = selectedVmm.getHost();
                Log.d("NSDClient", "Connecting to" + vmmAddress.toString());
                connection = new SocketConnection(vmmAddress.getHostAddress(), vmmPort, 5000, primaryListener);
                connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d("NSDClient","No service to connect to!");
            }
        }

        TextView statusView = findViewById(R.id.status);
        statusView.setText("");

        //short pause before opening the second connection
        try {
            Thread.sleep(300);
        } catch (Exception e) {
            Log.d("NSDClient", "A2 sleep interrupted");
        }

        if (secondConnection!= null) {
            secondConnection.disconnect();
        }

        String vmm2IP = vmmIp2Text.getText().toString();


        if (vmmUseIp2Check.isChecked()) {
            Log.d("NSDClient", "Connecting.");
            try {
                a2Address = InetAddress.getByName(vmm2IP);
                // The second device always uses port 23, whichever path chose its address.
                secondConnection = new SocketConnection(a2Address.getHostAddress(), 23, 5000, secondListener);
                secondConnection.connect(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                Log.d("NSDClient", "Get ip failed");
                a2Address = null;
            }
        } else {

            // Same matching as for the primary, against nab100Services and the second spinner.
            for (int i=0;i<nab100Services.size();i++) {
                if (vmmUuid2Spinner.getSelectedItem() != null && vmmUuid2Spinner.getSelectedItem().toString().equals(nab100Services.get(i).toString())) {
                    selectedA2 = nab100Services.get(i);
                }
            }

            if (selectedA2 != null) {
                a2Address = selectedA2.getHost();
                Log.d("NSDClient", "Connecting to" + a2Address.toString());
                secondConnection = new SocketConnection(a2Address.getHostAddress(), 23, 5000, secondListener);
                secondConnection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d("NSDClient","No service to connect to!");
            }
        }

        statusView = findViewById(R.id.status2);
        statusView.setText("");


        //lets save the new settings into shared preferences.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // UUID keys keep their old value when a spinner has no selection; onCreate shows them as
        // the single spinner entry on the next start.
        if (vmmUuidSpinner.getSelectedItem() != null) {
            editor.putString("VmmUUID", vmmUuidSpinner.getSelectedItem().toString());
        }
        // The typed text is written first and is overwritten below by a resolved address when one
        // exists. Example: with the box unchecked and a service selected, "VmmIP" becomes that
        // service's host address, so the text field and AboutActivity use it next time.
        editor.putString("VmmIP", vmmIpText.getText().toString());

        if (vmmUuid2Spinner.getSelectedItem() != null) {
            editor.putString("VmmUUID2", vmmUuid2Spinner.getSelectedItem().toString());
        }
        editor.putString("VmmIP2", vmmIp2Text.getText().toString());

        if (vmmUseIpCheck.isChecked()) {
            if (vmmAddress != null) {
                editor.putString("VmmIP", vmmAddress.getHostAddress());
            }
            // 1 and 0 are read back in onCreate, where only a value above 0 checks the box.
            editor.putInt("VmmUseIP", 1);
        } else {
            if (selectedVmm != null) {
                editor.putString("VmmIP", selectedVmm.getHost().getHostAddress());
            }
            editor.putInt("VmmUseIP", 0);
        }

        if (vmmUseIp2Check.isChecked()) {
            if (a2Address != null) {
                editor.putString("VmmIP2", a2Address.getHostAddress());
            }
            editor.putInt("VmmUseIP2", 1);
        } else {
            if (selectedA2 != null) {
                editor.putString("VmmIP2", selectedA2.getHost().getHostAddress());
            }
            editor.putInt("VmmUseIP2", 0);
        }
        editor.apply();

    }


    /**
     * Shows only the services resolved so far; services resolved after the press appear on the
     * next press.
     */
    public void clickDiscover(View view) {

        // Entries are each service's toString, the same text clickConnect matches against.
        String[] items_discovered = new String[vmmServices.size()];
        //populate the drop-down lists
        for (int i=0;i<vmmServices.size();i++) {
            items_discovered[i]=vmmServices.get(i).toString();
        }

        String[] items_acquired = new String[nab100Services.size()];
        //populate the drop-down lists
        for (int i=0;i<nab100Services.size();i++) {
            items_acquired[i]=nab100Services.get(i).toString();
        }

        //populate the drop-down lists
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items_discovered);
        vmmUuidSpinner.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items_acquired);
        vmmUuid2Spinner.setAdapter(adapter2);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nsdloginactivity);

        //check if we've signed the EULA

        if (!EulaActivity.isEulaSigned(getApplicationContext())) {
            // The EULA screen opens on top, but setup continues here, so this activity is already
            // built when EulaActivity later starts NsdLoginActivity again.
            Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
            startActivity(intent);
        }

        //get the strings from preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String vmmUUID=sharedPreferences.getString("VmmUUID", "");
        // -1 marks a setting that was never saved; like 0, it leaves the box unchecked.
        int vmmUseIP=sharedPreferences.getInt("VmmUseIP", -1);
        String vmmIP=sharedPreferences.getString("VmmIP", "");

        String vmmUUID2=sharedPreferences.getString("VmmUUID2", "");
        int a2UseIP=sharedPreferences.getInt("VmmUseIP2", -1);
        String vmmIP2=sharedPreferences.getString("VmmIP2", "");

        vmmUuidSpinner = findViewById(R.id.VmmUUID);
        vmmIpText = findViewById(R.id.VmmStaticIp);
        vmmUseIpCheck = findViewById(R.id.VmmUseIP);

        vmmUuid2Spinner = findViewById(R.id.VmmUUID2);
        vmmIp2Text = findViewById(R.id.VmmStaticIp2);
        vmmUseIp2Check = findViewById(R.id.VmmUseIP2);

        //populate the drop-down lists
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,new String[]{vmmUUID});
        // Until clickDiscover runs, each spinner holds only the saved UUID text, which
        // clickConnect can match only if a resolved service has the same toString.
        vmmUuidSpinner.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,new String[]{vmmUUID2});
        vmmUuid2Spinner.setAdapter(adapter2);

        vmmIpText.setText(vmmIP);
        if (vmmUseIP > 0) {
            vmmUseIpCheck.setChecked(true);
        } else {
            vmmUseIpCheck.setChecked(false);
        }

        vmmIp2Text.setText(vmmIP2);
        if (a2UseIP > 0) {
            vmmUseIp2Check.setChecked(true);
        } else {
            vmmUseIp2Check.setChecked(false);
        }
        // Discovery browses this type; onServiceFound drops services of any other type.
        serviceType = "_telnet._tcp.";
        vmmPort = 9092;

        // The lists must exist before startDiscovery, which clears and fills them.
        // Resolve callbacks add to them on another thread.
        vmmServices = Collections.synchronizedList(new LinkedList<>());
        vmmServices.clear();

        nab100Services = Collections.synchronizedList(new LinkedList<>());
        nab100Services.clear();

        primaryListener = new PrimaryConnectionListener();
        secondListener = new SecondConnectionListener();

        // onResume also calls startDiscovery after onCreate, so on a fresh start discovery begins
        // twice, with the second call stopping the first.
        startDiscovery();
    }

    @Override
    protected void onDestroy() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        if (secondConnection != null) {
            secondConnection.disconnect();
            secondConnection = null;
        }

        stopDiscovery();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stopping discovery and closing both connections here means nothing runs while the screen
        // is hidden; onResume restarts only discovery, and connections wait for the next
        // clickConnect.
        stopDiscovery();

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (secondConnection != null) {
            secondConnection.disconnect();
            secondConnection = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startDiscovery();
    }
}

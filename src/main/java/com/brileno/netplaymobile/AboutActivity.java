/*
 * Shows the version text of a Virtual Matrix host reached at the address saved under "VmmIP".
 * onCreate builds a VmmListener and calls connectVmm, which opens a SocketConnection on port 9092.
 * Once connected, the listener sends "QSTATVER\r", and a reply containing "VMmain" is posted to
 * the UI thread and written into the vmmversion view by showVersion. A disconnect that carries an
 * exception sends the user to NsdLoginActivity, and onPause and onDestroy both close the
 * connection.
 */
package com.brileno.netplaymobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.net.InetAddress;

public class AboutActivity extends BaseDrawerActivity {

    private SocketConnection connection;
    /**
     * Created in onCreate before connectVmm runs, because the new connection is handed this
     * listener.
     */
    public VmmListener vmmListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);

        vmmListener = new VmmListener();

        connectVmm();

    }

    @Override
    protected void onDestroy() {
        if (connection != null) {
            connection.disconnect();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        if (connection != null) {
            connection.disconnect();
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public void connectVmm() {//loads values from preferences and connects

        // A held connection, even one still opening, is closed before the field is replaced.
        if (connection != null) {
            connection.disconnect();
        }

        String vmmIP;
        InetAddress vmmAddress = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The address is the one NsdLoginActivity.clickConnect last saved, which is the resolved
        // host address whenever one was found there.
        vmmIP=sharedPreferences.getString("VmmIP", "");

        Log.d("About", "Read IP " + vmmIP);

        //connect
        try {
            Log.d("About", "Connecting to " + vmmIP);
            vmmAddress = InetAddress.getByName(vmmIP);
            connection = new SocketConnection(vmmAddress.getHostAddress(), 9092, 5000, vmmListener);
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            // Any exception from the lookup or from creating and starting the connection ends up
            // here and is only logged, so the version text stays unset.
            Log.d("About", "Get ip failed");
        }
    }

    public class VmmListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("About", "Vmm connected");
            if (connection != null) {
                connection.send("QSTATVER\r");
            }
        }

        @Override
        public void onDisconnected(final Exception exception) {
            Log.d("About", "Vmm disconnected");

            // Only an error disconnect navigates away; a disconnect with a null exception is just
            // logged.
            if (exception!=null) {
                Log.d("About", "Connection Error, loading config page");

                //if we get an exception, then we were disconnected due to an error. So let's load the config page
                Intent intent = new Intent(getApplicationContext(), NsdLoginActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void onReceive(final String message) {
            Log.d("About", "Vmm receive " + message);
            // Replies without "VMmain" are ignored, so only that line reaches the screen; it is
            // posted to the UI thread because views may only be changed there.
            if (message.contains("VMmain")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showVersion("Virtual Matrix version: " + message);
                    }
                });
            }
        }
    }

    public void showVersion(String message) {
        Log.d("About", "Setting " + message);
        TextView textView = findViewById(R.id.vmmversion);
        textView.setText(message);
    }
}

/*
 * Shows a fixed layout and keeps a socket connection to the address stored under VmmIP, port 9092,
 * while the fragment is resumed. connect runs on every onResume and first disconnects any earlier
 * connection, while onPause and onDestroy disconnect without clearing the field. VmmListener only
 * logs connects and replies, and a disconnect carrying an error opens NsdLoginActivity.
 */
package com.brileno.netplaymobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.InetAddress;

public class FallbackFragment extends androidx.fragment.app.Fragment {
    private int tabIndex;
    private SocketConnection connection;
    private VmmListener listener;
    public static FallbackFragment newInstance(int index) {
        FallbackFragment f = new FallbackFragment();
        Bundle args = new Bundle();
        // The same "Default" key is read back into tabIndex in onCreate.
        args.putInt("Default", index);
        Log.d("Default", "tab instance created");
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume opens a new connection; connect drops the one left over from the last pause.
        connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is kept, so a later connect() disconnects this object again.
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_default, container, false);
        return v;
    }

    public void connect(){
        if(this.connection != null){
            connection.disconnect();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Reads the address on every call, so a changed preference takes effect on the next
        // resume. If resolving or starting throws, the error is only logged and no new connection
        // is made.
        String ip = prefs.getString("VmmIP", "");
        Log.d("Default", "Read IP " + ip);
        try {
            Log.d("Default", "Connecting to " + ip);
            InetAddress ipaddr = InetAddress.getByName(ip);
            this.connection = new SocketConnection(ipaddr.getHostAddress(), 9092, 5000, this.listener);
            this.connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch(Exception e){
            Log.d("Default", "Get ip failed");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabIndex = getArguments().getInt("Default");
        // Created once and passed to every connection opened by connect.
        this.listener = new VmmListener();
    }

    public class VmmListener implements SocketListener
    {
        @Override
        public void onConnected(){
            Log.d("Default", "Vmm connected");
        }

        @Override
        public void onDisconnected(Exception e){
            Log.d("Default", "Vmm disconnected");

            // Only a disconnect reported with an exception opens NsdLoginActivity; one with null
            // is only logged.
            if(e != null){
                Log.d("Default", "Connection Error, loading config page");
                //load config page
                Intent vmmintent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                startActivity(vmmintent);
            }
        }
        @Override
        public void onReceive(String returnMessage){
            Log.d("Default", "Vmm receive " + returnMessage);
        }
    }
}

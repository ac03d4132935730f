/*
 * Lists stored macros and runs one on the controller when its row is tapped, by sending "MACRO"
 * and a two-digit number over a socket on port 9092. onCreate loads macro names and numbers from
 * PrefsStore as lists matched by row position. A tap connects first if needed, and
 * MacrosVmmListener sends the waiting command once the connection is up. The connection is closed
 * in onPause and onDestroy.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MacrosFragment extends androidx.fragment.app.Fragment   {
    /**
     * Replaced in onCreate by the lists loaded from PrefsStore.
     */
    private ArrayList<String> macroNames = new ArrayList<String>(99);
    private ArrayList<Integer> macroIndices = new ArrayList<Integer>(99);
    private ListView macroList;
    private SocketConnection connection;
    private MacrosVmmListener vmmListener;
    /**
     * Last macro command built. onConnected sends it when it is longer than 2 characters.
     */
    private String pendingCommand = "";
    public class MacrosVmmListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("Macros", "Vmm connected");
            if (pendingCommand.length() > 2)
                connection.send(pendingCommand);

        }
        @Override
        public void onDisconnected(Exception e) {
            Log.d("Macros", "Vmm disconnected");

            // Only a disconnect that carries an exception opens NsdLoginActivity.
            if (e != null) {
                // We have a socket error, go to the config page!
                Log.d("Macros", "Connection Error, loading config page");
                Intent intent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                MacrosFragment.this.startActivity(intent);
            }

        }
        @Override
        public void onReceive(String msg) {
            // Replies are only logged.
            Log.d("Macros", "Vmm receive " + msg);

        }
    }


    public MacrosFragment() {
    }


    public static MacrosFragment newInstance(int index)
    {
        Bundle args = new Bundle();
        Log.d("Macros", "tab instance created");
        args.putInt("MACROS", index);

        MacrosFragment fragment = new MacrosFragment();
        fragment.setArguments(args);

        return(fragment);
    }



    /**
     * No connection is made here; the first tap on a macro opens it.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_macros, container, false);


        macroList = view.findViewById(R.id.listView);
        PresetListAdapter macroslist = new PresetListAdapter(getActivity().getApplicationContext(), R.layout.preset_list, macroNames);

        macroList.setAdapter(macroslist);
        macroList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Rows past the end of macroIndices send nothing but still get the fade feedback.
                if (position < macroIndices.size()) {
                    // item selected = index
                    int idx = macroIndices.get(position);
                    Log.d("Macros", "Sending macro " + idx);
                    // Send the preset macro index
                    pendingCommand = String.format("MACRO%02d\r", idx);
                    // When not connected, connect() is called and onConnected sends the command;
                    // otherwise it is sent straight away.
                    if (connection == null || !connection.isConnected() || connection.hasFailed()) // if we are not connected, make sure we re-connect
                        connect();
                    else
                        connection.send(pendingCommand);

                }
                // Fades the tapped row to transparent over 1000 ms, then restores full opacity as
                // feedback.
                view.animate().setDuration(1000).alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1); // re-show
                    }
                });

            }

        });

        return view;
    }

    /**
     * Any held connection is dropped before the new one is made; a failed lookup or connect is
     * only logged.
     */
    public void connect() {
        if (connection != null) {
            connection.disconnect();

        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String vmmIP = sharedPrefs.getString("VmmIP", "");
        Log.d("Macros", "Read IP " + vmmIP);
        try {
            Log.d("Macros", "Connecting to " + vmmIP);
            InetAddress address = InetAddress.getByName(vmmIP);
            connection = new SocketConnection(address.getHostAddress(), 9092, 5000, vmmListener);
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("Macros", "Get ip failed");

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vmmListener = new MacrosVmmListener();
        PrefsStore prefStore = new PrefsStore(getActivity().getApplicationContext());
        // Names and numbers are parallel lists matched by row position.
        macroNames = prefStore.getStringList("macroName");
        macroIndices = prefStore.getIntList("macroIdx");
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    /**
     * Gives each row the position its name had when the adapter was built and reports stable IDs.
     * A duplicate name maps to the last position holding it.
     */
    private class PresetListAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> positions;

        public PresetListAdapter(Context context, int textViewresourceId, List<String> items) {
            super(context, textViewresourceId, items);
            positions = new HashMap<String, Integer>();
            for (int pos = 0; pos < items.size(); pos++) {
                positions.put(items.get(pos), pos);
            }

        }

        @Override
        public long getItemId(int position) {
            String item = this.getItem(position);
            return positions.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }



}

/*
 * Shows a list of presets read from preferences and sends save or recall commands for them, plus
 * two fixed commands from the "all on" and "all off" buttons, over a SocketConnection to the
 * address stored under "VmmIP". Each click stores its text in the shared command field and either
 * sends it on a live connection or calls connect(), whose listener sends that pending command once
 * onConnected fires. onCreate fills the parallel name and slot lists before onCreateView binds the
 * adapter to them. The connection is dropped in onPause and onDestroy, so the first click after
 * resuming always goes through connect().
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PresetsFragment extends androidx.fragment.app.Fragment {

    /**
     * Null until connect() runs, and set back to null in onPause and onDestroy.
     */
    private SocketConnection connection;
    private ToggleButton saveRecallToggle;
    private ListView presetList;
    private PresetsVmmListener listener;
    /**
     * Holds the last command a click built, so the listener can send it after an asynchronous
     * connect finishes; the initial empty value is skipped by onConnected's length check.
     */
    private String command = "";

    /**
     * Parallel lists: row k of the list shows presetNames.get(k) and stands for preset slot
     * presetIndices.get(k), 0..15; with slot 1 masked, row 1 maps to slot 2.
     */
    private ArrayList<String> presetNames = new ArrayList<String>(16);
    private ArrayList<Integer> presetIndices = new ArrayList<Integer>(16);

    public static PresetsFragment newInstance(int index) {
        Bundle bundle = new Bundle();
        Log.d("Presets", "tab instance created");
        bundle.putInt("PRESETS", index);
        PresetsFragment fragment = new PresetsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping the connection here means the next command after a resume opens a fresh one.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.frag_presets, container, false);

        saveRecallToggle = v.findViewById(R.id.save_recall);
        presetList = v.findViewById(R.id.listView);
        // Checked means save and unchecked means recall; it starts unchecked, so clicks recall by
        // default.
        saveRecallToggle.setTextOff("Recall");
        saveRecallToggle.setTextOn("Save");
        saveRecallToggle.setChecked(false);

        Button all_on = v.findViewById(R.id.all_on);
        all_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                command = "QCECON000\r";
                // A missing, closed or failed connection starts a reconnect; the command is then
                // sent from onConnected rather than here.
                if (connection == null || !connection.isConnected() || connection.hasFailed()) {
                    connect();
                } else {
                    connection.send(command);
                }
            }
        });

        Button all_off = v.findViewById(R.id.all_off);
        all_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two commands share one string; the second ends with "\n" rather than "\r".
                command = "V000000\rQCECOFF000\n";
                if (connection == null || !connection.isConnected() || connection.hasFailed()) {
                    connect();
                } else {
                    connection.send(command);
                }
            }
        });

        final PresetListAdapter adapter = new PresetListAdapter(getActivity().getApplicationContext(),
                R.layout.preset_list, presetNames);
        presetList.setAdapter(adapter);
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                // Send the route command
                if (position < presetIndices.size()) {
                    int index = presetIndices.get(position);
                    if (saveRecallToggle.isChecked() == true) {
                        Log.d("Presets", "Sending preset save " + index);
                        // The slot is zero-padded to two digits: slot 3 gives "F03S\r" when saving
                        // and "F03R\r" when recalling.
                        command = String.format("F%02dS\r", index);
                    } else {
                        Log.d("Presets", "Sending preset recall " + index);
                        command = String.format("F%02dR\r", index);
                    }
                    if (connection == null || !connection.isConnected() || connection.hasFailed()) {
                        connect();
                    } else {
                        connection.send(command);
                    }
                }

                // Click feedback: the row fades to transparent over 1000 ms, then its alpha is put
                // back to 1.
                v.animate().setDuration(1000).alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1);
                    }
                });

            }
        });
        return v;
    }

    public void connect() {
        // A held connection, even one still connecting, is disconnected before the field is
        // replaced.
        if (connection != null) {
            connection.disconnect();
        }

        String ip_string = "";
        // The address is read again on every connect, so a changed preference takes effect on the
        // next reconnect.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        ip_string = prefs.getString("VmmIP", "");
        Log.d("Presets", "Read IP "+ip_string);

        try {
            Log.d("Presets", "Connecting to " + ip_string);
            InetAddress vmm_addr = InetAddress.getByName(ip_string);
            // Passes the resolved numeric address and the listener shared by every connection this
            // fragment opens.
            connection = new SocketConnection(vmm_addr.getHostAddress(), 9092, 5000, listener);
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // Any exception only writes a log line; the field is not replaced and no command is
            // sent.
            Log.d("Presets", "Get ip failed");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made once per fragment, so every connection from connect() reports to the same listener
        // and reads the same command field.
        listener = new PresetsVmmListener();

        // Make the list of presets to show on the initialized screen (might exclude some)
        PrefsStore prefs = new PrefsStore(getActivity().getApplicationContext());
        ArrayList<String> names = prefs.getStringList("psetName");
        ArrayList<Boolean> mask = prefs.getBooleanList("psetMask");

        presetNames.clear();
        presetIndices.clear();

        // Only slots 0..15 are scanned, and a slot is shown only when its mask entry exists and is
        // false; slots past the end of the mask list stay hidden, and every shown slot needs a
        // name entry.
        for (int i = 0; i < 16; i++) {
            if (i < mask.size() && mask.get(i) == false) {
                presetNames.add(names.get(i));
                presetIndices.add(i);
                Log.d("Presets", "Adding preset " + names.get(i)+ "Index: " + i);
            }
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Gives each row an id equal to its name's position in the list passed in; a duplicated name
     * gets the position of its last occurrence.
     */
    private class PresetListAdapter extends ArrayAdapter<String> {
        HashMap<String, Integer> positionMap = new HashMap<String, Integer>();

        public PresetListAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);

            for (int i = 0; i < objects.size(); i++) {
                positionMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return positionMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Sends the pending command on connect, opens NsdLoginActivity after a disconnect with an
     * error, and only logs received text.
     */
    public class PresetsVmmListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("Presets", "Vmm connected");
            // Send the message
            if (command.length() > 2) {
                connection.send(command);
            }
        }

        @Override
        public void onDisconnected(Exception e) {
            Log.d("Presets", "Vmm disconnected");
            // A disconnect with a null exception only logs; only one that carries an exception
            // opens the config page.
            if (e != null) {
                Log.d("Presets", "Connection Error, loading config page");
                // Open the config page
                Intent config_intent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                startActivity(config_intent);
            }
        }

        @Override
        public void onReceive(String s) {
            Log.d("Presets", "Vmm receive "+s);
        }
    }
}

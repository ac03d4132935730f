/*
 * Builds a tab that sends text-overlay (QSETOSD) commands to the device whose address is saved
 * under "VmmIP", on port 9092. onCreate turns stored preferences into parallel lists of sink names
 * and sink numbers, with an "All Zones" row at position 0 numbered 0. onCreateView binds those
 * lists to a multi-choice list and wires the Send and Cancel buttons. Each button either writes
 * straight to a live SocketConnection, or stores its text in pendingCommand and calls connect,
 * after which VmmListener.onConnected sends the stored text. The connection is dropped in onPause
 * and onDestroy, so after a resume the first command opens a new one.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OsdFragment extends androidx.fragment.app.Fragment {
    // Store instance variables
    private int tabIndex;


    /**
     * Null until connect runs, and set back to null in onPause and onDestroy; the click handlers
     * use it only when it is non-null, connected and not failed.
     */
    private SocketConnection connection;
    private VmmListener listener;
    private EditText commandInput;
    private ListView sinkList;
    private NumberPicker valuePicker;
    /**
     * Parallel to sinkIndices: list row i shows sinkNames[i] and addresses sink number
     * sinkIndices[i].
     */
    private ArrayList<String> sinkNames;
    private ArrayList<Integer> sinkIndices;

    /**
     * Last command built by a button; onConnected sends it once the socket opens, so the empty
     * starting value means a connect with nothing queued sends nothing.
     */
    private String pendingCommand = "";

    // newInstance constructor for creating fragment with arguments
    public static OsdFragment newInstance(int page) {
        Bundle args = new Bundle();
        Log.d("OSD", "tab instance created");
        // The key "OSD" must match the one onCreate reads, or getInt returns its default.
        args.putInt("OSD", page);
        OsdFragment fragment = new OsdFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onResume() {
        Log.d("OSD", "onresume");
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The socket is closed on every pause, so a backgrounded tab holds no connection.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
    @Override
    public void onDestroy() {
        Log.d("OSD", "ondestroy");
        super.onDestroy();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        View view = inflater.inflate(R.layout.frag_osd, container, false);
        sinkList = view.findViewById(R.id.listView);
        valuePicker = view.findViewById(R.id.numberPicker);
        commandInput = view.findViewById(R.id.editText);
        // Setup any handles to view objects here
        valuePicker.setMaxValue(40);
        valuePicker.setMinValue(0);
        valuePicker.setValue(0);

        Button button = view.findViewById(R.id.send);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Holds the checked state of each row under
                                          // CHOICE_MODE_MULTIPLE; rows never checked read as
                                          // false.
                                          SparseBooleanArray checked = sinkList.getCheckedItemPositions();
                                          // With no live connection, the checked rows' commands are
                                          // joined and onConnected sends them over one connection.
                                          boolean live = connection != null && connection.isConnected() && !connection.hasFailed();
                                          String waiting = "";
                                          for(int i = 0; i < sinkList.getAdapter().getCount(); i++ ) {
                                              if(checked.get(i)) {
                                                  // Example: sink number 3, picker 10 and text Hi give
                                                  // "QSETOSD003 -d 10 -t 'Hi'\r"; the text goes inside
                                                  // single quotes as typed.
                                                  pendingCommand = String.format("QSETOSD%03d -d %d -t '%s'\r",sinkIndices.get(i),valuePicker.getValue(),commandInput.getText().toString());
                                                  if (live) {
                                                      connection.send(pendingCommand);
                                                  } else {
                                                      waiting += pendingCommand;
                                                  }
                                                  // Row 0 is All Zones; when it is checked, jumping i
                                                  // past the row count ends the loop, so only the
                                                  // sink-0 command is built.
                                                  if (i == 0) i = 10000; //select All zones skip all other
                                              }
                                          }
                                          // waiting is non-empty only when there was no live
                                          // connection and at least one row was checked; all
                                          // queued commands then go out as one string in a single
                                          // send from onConnected.
                                          if (!waiting.isEmpty()) {
                                              pendingCommand = waiting;
                                              connect();
                                          }
                                      }
                                  }
        );
        button = view.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Cancel always targets sink 0 (All Zones) with -d 5 and
                                          // empty text.
                                          pendingCommand = "QSETOSD000 -d 5 -t ''\r";
                                          if (connection != null && connection.isConnected() && !connection.hasFailed() ) {
                                              connection.send(pendingCommand);
                                          } else {
                                              // Without a live connection the cancel text stays in
                                              // pendingCommand and is sent by onConnected.
                                              connect();
                                          }
                                      }
                                  }
        );
        // Row ids come from SinkAdapter's name-to-position map.
        SinkAdapter adapter = new SinkAdapter(getActivity().getApplicationContext(), R.layout.multi_sink_list, sinkNames);
        sinkList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        sinkList.setAdapter(adapter);
        // Row clicks do nothing beyond the check toggling that CHOICE_MODE_MULTIPLE already
        // performs.
        sinkList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id)
            {
            }
        });

        return view;
    }

    /**
     * Replaces any held connection with a new one to the address stored under
     * "VmmIP". Any exception while resolving or starting is only logged and nothing retries here.
     * In that case connection may still hold the old object.
     */
    public void connect() {
        // Look in the shared preferences to get the IP of the VMM
        if (connection != null) {
            connection.disconnect();
        }
        String desiredAddress;
        // A missing "VmmIP" preference falls back to an empty string.
        desiredAddress = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("VmmIP", "");
        Log.d("OSD", "Read IP " + desiredAddress);
        try {
            Log.d("OSD", "Connecting to " + desiredAddress);
            // getByName accepts either a host name or a literal address; a lookup failure lands in
            // the catch below.
            InetAddress address = InetAddress.getByName(desiredAddress);
            connection = new SocketConnection(address.getHostAddress(), 9092, 5000, listener);
            // The socket is opened through AsyncTask's shared thread pool; the queued command goes
            // out from VmmListener.onConnected rather than from here.
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("OSD", "Get ip failed");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only on instances made by newInstance, since getArguments is otherwise null.
        tabIndex = getArguments().getInt("OSD");
        listener = new VmmListener();
        int max_sinks = getActivity().getApplicationContext().getResources()
                .getInteger(R.integer.max_sinks);
        // Capacity is the configured sink count plus the leading All Zones row.
        sinkNames = new ArrayList<>(1 + max_sinks); // plus 1 for All Zones
        sinkIndices = new ArrayList<>(1 + max_sinks); // plus 1 for All Zones
        PrefsStore prefsStore = new PrefsStore(getActivity().getApplicationContext());
        ArrayList<String> prefsSinkNames = prefsStore.getStringList("sinkName");
        ArrayList<Boolean> prefsSinkMasks = prefsStore.getBooleanList("sinkMask");

        sinkNames.clear();
        sinkIndices.clear();
        sinkNames.add("All Zones");
        sinkIndices.add(0);
        // A mask of true hides a sink. Stored entry idx gets number idx + 1 because 0 is All
        // Zones. Example: masks [false, true, false] give rows All Zones (0), name 0 (1) and name
        // 2 (3). Only entries below both max_sinks and the mask list length are considered, and
        // the name list must have an entry for every shown index.
        for (int idx = 0; idx < max_sinks; idx++) {
            if (idx < prefsSinkMasks.size()) {
                if (!prefsSinkMasks.get(idx)) {
                    sinkNames.add(prefsSinkNames.get(idx));
                    sinkIndices.add(idx + 1);
                    Log.d("OSD", "Adding sink " + prefsSinkNames.get(idx) + "Index: " + idx);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class SinkAdapter extends ArrayAdapter<String> {

        /**
         * Maps each row's text to its position; when two rows share a name, the later position
         * overwrites the earlier one, so both report the same id.
         */
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public SinkAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Looks up the id by the row's text, giving the position stored for that name in the
            // constructor.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the fixed name list, so the list can keep checked rows matched across
            // redraws.
            return true;
        }

    }

    /**
     * Socket callbacks for this tab; it reads and writes the fragment's connection and
     * pendingCommand fields.
     */
    public class VmmListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("OSD", "Vmm connected");
            // Commands shorter than three characters, including the empty start value, are not
            // sent.
            if (pendingCommand.length() > 2)
                connection.send(pendingCommand);
        }

        @Override
        public void onDisconnected(Exception exception) {
            Log.d("OSD", "Vmm disconnected");
            // Only a disconnect that carries an exception opens NsdLoginActivity; a normal
            // disconnect just logs.
            if (exception != null) {
                Log.d("OSD", "Connection Error, loading config page");
                Intent myIntent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                startActivity(myIntent);
            }
        }

        @Override
        public void onReceive(String message) {
            // Replies are only logged; this tab does not parse them.
            Log.d("OSD", "Vmm receive "+ message);

        }
    }

}

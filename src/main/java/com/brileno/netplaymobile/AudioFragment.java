/*
 * Shows a routing screen for sinks and sources read from stored preferences, talking to the
 * address stored under VmmIP2. It has a row of source buttons, a multi-choice sink list, a volume
 * bar and a mute toggle. onCreate builds parallel name and id lists, skipping masked entries, and
 * onCreateView builds widgets from them. Each user action formats a text command into the shared
 * command field and either sends it on the live SocketConnection or calls connect, after which
 * RoutingListener.onConnected sends that field. Replies update sinkRoutes, which a source click
 * reads to check the sinks already routed to that source.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AudioFragment extends androidx.fragment.app.Fragment {
    private int tabIndex;
    /**
     * Holds the text that RoutingListener.onConnected sends when a new connection opens, so every
     * caller sets it before calling connect.
     */
    private String command;
    private SocketConnection connection = null;
    private RoutingListener listener;
    private ListView sinkList;
    private LinearLayout sourceContainer;
    /**
     * Per-row lists for the sink list: index 0 is the All Zones row with id 0, and each later row
     * is one unmasked sink, so row index and sink id differ once any sink is masked.
     */
    private ArrayList<String> sinkNames;
    /**
     * Indexed by sink id rather than by row; onCreate gives it 49 entries, one per id from 0 to
     * 48, each holding the source id routed to that sink.
     */
    private ArrayList<Integer> sinkRoutes;
    private ArrayList<Integer> sinkColors;
    private ArrayList<Boolean> sinkMuted;
    private ArrayList<Integer> sinkIds;
    /**
     * Parallel to sourceButtons by index, with index 0 being the Off entry whose id is 0.
     */
    private ArrayList<String> sourceNames;
    private ArrayList<Integer> sourceIcons;
    private ArrayList<Integer> sourceIds;
    private ArrayList<Button> sourceButtons;
    private SeekBar volumeBar;
    private ToggleButton muteToggle;
    private Button webButton;
    /**
     * Id of the source picked with the buttons, -1 when none is picked and 0 for Off.
     */
    private int selectedSource;

    public static AudioFragment newInstance(int index) {
        AudioFragment f = new AudioFragment();
        Bundle args = new Bundle();
        Log.d("A2", "tab instance created");
        // The same "A2" key is read back into tabIndex in onCreate.
        args.putInt("A2", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        Log.d("A2", "onresume");
        super.onResume();
        this.command = "STAT\r"; // request the current status
        // A missing, closed or failed connection is replaced, and onConnected then sends the
        // status request set just above.
        if ((this.connection == null) || !connection.isConnected() || connection.hasFailed()) {
            connect();
        } else {
            connection.send(command);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the field makes the next onResume open a fresh connection instead of reusing
        // this one.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("A2", "ondestroy");
        super.onDestroy();
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreate having already filled sourceNames, the sink lists and an empty
        // sourceButtons.
        View v = inflater.inflate(R.layout.frag_a2, container, false);

        this.sinkList = v.findViewById(R.id.listView);
        this.sourceContainer = v.findViewById(R.id.sourceListView);
        this.volumeBar = v.findViewById(R.id.seekbar);
        this.muteToggle = v.findViewById(R.id.toggleButton);
        this.webButton = v.findViewById(R.id.a2_btn);

        // inflate dynamic source buttons
        for (int i = 0; i < this.sourceNames.size(); i++) {
            // Button i stands for sourceNames.get(i) and sourceIds.get(i), so the click handler
            // finds the source by the button's position.
            sourceButtons.add(new Button(getActivity().getApplicationContext()));

            sourceButtons.get(i).setText(sourceNames.get(i));
            sourceButtons.get(i).setTextColor(Color.WHITE);
            // Set onClick
            sourceButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button is reset to white and only the clicked one turns red, so one
                    // source is highlighted at a time.
                    int selectedIdx = -1;
                    for (int i = 0; i < sourceButtons.size(); i++) {
                        sourceButtons.get(i).setTextColor(Color.WHITE);
                        if (sourceButtons.get(i) == v) {
                            Log.d("A2", "Selected source index: " + i);
                            sourceButtons.get(i).setTextColor(Color.RED);
                            selectedIdx = i;
                        }
                    }
                    if (selectedIdx >= sourceIds.size()) {
                        Log.d("A2", "Selected IDX out of range "+selectedIdx);
                        selectedIdx = -1;
                    }
                    selectedSource = selectedIdx >= 0 ? sourceIds.get(selectedIdx) : -1;
                    // The All Zones row is always cleared here; the loop below only sets rows from
                    // 1 up.
                    sinkList.setItemChecked(0,false);

                    // check the sinks routed to the selected source
                    for (int sinkRoutesIndex = 1; sinkRoutesIndex < sinkNames.size(); sinkRoutesIndex++) {
                        int sinkId = sinkIds.get(sinkRoutesIndex);
                        // The fallback -2 never equals a source id, so a row whose id lies outside
                        // sinkRoutes stays unchecked. For example, with source id 3 picked and
                        // sinkRoutes.get(5) equal to 3, the row for sink id 5 is checked.
                        int sinkRoute = sinkId >= 0 && sinkId < sinkRoutes.size() ? sinkRoutes.get(sinkId) : -2;
                        if (selectedIdx >= 0 && sinkRoute == selectedSource) {
                            sinkList.setItemChecked(sinkRoutesIndex,true);
                        } else {
                            sinkList.setItemChecked(sinkRoutesIndex,false);
                        }
                    }
                }
            });

            sourceContainer.addView(sourceButtons.get(i));
        }

        // Populate list with our custom sink names
        IndexedSinkAdapter adapter = new IndexedSinkAdapter(
                getActivity().getApplicationContext(),
                R.layout.multi_sink_list,
                sinkNames
                );

        sinkList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        sinkList.setAdapter(adapter);
        sinkList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a picked source, the click only toggles the row and sends nothing.
                if (selectedSource < 0) { return; } // bail no selected source
                // 0 = off
                if (selectedSource == 0 || !sinkList.isItemChecked(position)) {
                    // Ids 1 to 16 use A with the id, 17 to 32 use C with id minus 16, 33 to 38 use
                    // O with id minus 32, and higher ids use N with id minus 38. For example,
                    // clearing sink id 20 gives "C0400\r".
                    if (sinkIds.get(position) < 17) {
                        command = String.format("A%02d00\r", sinkIds.get(position));
                    } else if (sinkIds.get(position) < 33) {
                        command = String.format("C%02d00\r", (sinkIds.get(position) - 16));
                    } else if (sinkIds.get(position) < 39){
                        command = String.format("O%02d00\r", (sinkIds.get(position) - 32));
                    } else {
                        command = String.format("N%02d00\r", (sinkIds.get(position) - 38));
                    }

                } else {
                    // The same prefixes, with the source id as the second field; sink id 35 to
                    // source 7 gives "O0307\r", and the All Zones row (id 0) gives A00 followed by
                    // the source id.
                    if (sinkIds.get(position) < 17) {
                        command = String.format("A%02d%02d\r", sinkIds.get(position), selectedSource);
                    } else if (sinkIds.get(position) < 33) {
                        command = String.format("C%02d%02d\r", (sinkIds.get(position) - 16), selectedSource);
                    } else if (sinkIds.get(position) < 39){
                        command = String.format("O%02d%02d\r", (sinkIds.get(position) - 32), selectedSource);
                    } else {
                        command = String.format("N%02d%02d\r", (sinkIds.get(position) - 38), selectedSource);
                    }
                }

                // With no live connection, connect replaces it and onConnected sends the command
                // built above.
                if ((connection == null) || !connection.isConnected() || connection.hasFailed()) {
                    connect();
                } else {
                    connection.send(command);
                }
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // the volume is sent to the checked sinks when the user releases the bar
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is written as three digits, so values above 999 would widen the
                // field.
                int volume = volumeBar.getProgress();
                // With no live connection, the checked rows' commands are joined and onConnected
                // sends them over one connection.
                boolean live = (connection != null) && connection.isConnected() && !connection.hasFailed();
                String waiting = "";
                // Starts at row 1, so the All Zones row never receives a volume command even when
                // checked.
                for (int sinkRouteIdx = 1; sinkRouteIdx < sinkNames.size(); sinkRouteIdx++) {
                    if (sinkList.isItemChecked(sinkRouteIdx)) {
                        // The two-digit field is the row's sink id, as in the routing commands. For
                        // example, sink 2 at progress 75 gives "G02075\r".
                        command = String.format("G%02d%03d\r", sinkIds.get(sinkRouteIdx), volume);
                        if (!live) {
                            waiting += command;
                        } else {
                            connection.send(command);
                        }
                    }
                }
                // Nothing is opened when no row was checked.
                if (!waiting.isEmpty()) {
                    command = waiting;
                    connect();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        webButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                String ip = prefs.getString("VmmIP2", "");
                String location = "http://"+ip+"/index.php";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(location));
                startActivity(intent);
            }
        });

        muteToggle.setTextOff("Mute OFF");
        muteToggle.setTextOn("Mute ON");
        // Set before the listener is attached, so this reset sends no mute commands.
        muteToggle.setChecked(false);
        muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // iterate over selected sinks when mute state changes; with no live connection
                // their commands are joined and sent over one connection, as for the volume
                boolean live = (connection != null) && connection.isConnected() && !connection.hasFailed();
                String waiting = "";
                // Starts at row 1, so the All Zones row is skipped as for the volume.
                for (int sinkRouteIdx = 1; sinkRouteIdx < sinkNames.size(); sinkRouteIdx++) {
                    if (sinkList.isItemChecked(sinkRouteIdx)) {
                        if (!b) {
                            // MF clears and MT sets mute for the row's sink id. For example, muting
                            // sink 3 gives "G03MT\r".
                            command = String.format("G%02dMF\r", sinkIds.get(sinkRouteIdx));
                        } else {
                            command = String.format("G%02dMT\r", sinkIds.get(sinkRouteIdx));
                        }
                        if (!live) {
                            waiting += command;
                        }
                        else
                        {
                            connection.send(command);
                        }
                    }
                }
                if (!waiting.isEmpty()) {
                    command = waiting;
                    connect();
                }
            }
        });
        return v;
    }

    /**
     * Gives each row an id equal to the name's position in the list passed in, so ids follow the
     * original order even when the shown rows change.
     */
    private class IndexedSinkAdapter extends ArrayAdapter<String> {
        HashMap<String, Integer> indexById = new HashMap<>();

        public IndexedSinkAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            // Names are the keys, so when two sinks share a name both rows map to the later
            // position.
            for (int i=0;i<objects.size();i++) {
                indexById.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            // get the id (which is the display string's original position) of the display string
            // that's going to be at position (ie: the filtered view now has less rows)
            String item = getItem(position);
            return indexById.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Declaring stable ids lets the ListView track checked rows by these ids as well as by
            // position.
            return true;
        }
    }

    /**
     * Reads the address on every call, so a changed preference takes effect on the next connect.
     * The connection is started on the shared thread pool with the single RoutingListener, which
     * sends the command field once it opens. If resolving the name or starting throws, the error
     * is only logged and the field still points at the disconnected old connection.
     */
    public void connect(){
        // An old connection, even one still opening, is dropped before it is replaced.
        if(connection != null){
            connection.disconnect();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String ip = prefs.getString("VmmIP2", "");
        Log.d("A2", "Read IP " + ip);
        try {
            Log.d("A2", "Connecting to " + ip);
            InetAddress ipaddr = InetAddress.getByName(ip);
            this.connection = new SocketConnection(ipaddr.getHostAddress(), 23, 5000, this.listener);
            this.connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch(Exception e){
            Log.d("A2", "Get ip failed");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back from the "A2" key that newInstance stores.
        tabIndex = getArguments().getInt("A2");

        // number of sink and source ids
        int numTypeIds = 48;

        // initialise
        this.sourceButtons = new ArrayList<Button>(numTypeIds+1);
        this.sinkNames = new ArrayList<String>(numTypeIds+1);
        this.sinkIds = new ArrayList<Integer>(numTypeIds+1);

        this.sinkRoutes = new ArrayList<Integer>(numTypeIds+1);
        this.sinkColors = new ArrayList<Integer>(numTypeIds+1);
        this.sinkMuted = new ArrayList<Boolean>(numTypeIds+1);

        PrefsStore prefs = new PrefsStore(getActivity().getApplicationContext());

        // A true mask value hides that sink; an entry is shown only when its mask value exists and
        // is false, so a short mask list hides the rest. Ids are position plus one: with mask
        // [false, true, false] the rows are All Zones (0), name 0 (id 1) and name 2 (id 3).
        ArrayList<String> tempNames = prefs.getStringList("A2sinkName");
        ArrayList<Boolean> tempExists = prefs.getBooleanList("A2sinkMask");

        this.sinkNames.clear();
        this.sinkIds.clear();
        this.sinkRoutes.clear();
        this.sinkColors.clear();
        this.sinkMuted.clear();

        // populate values

        // always show the all-zones entry
        this.sinkNames.add("All Zones");
        this.sinkIds.add(0);
        this.sinkRoutes.add(0);

        this.sinkColors.add(192);
        this.sinkMuted.add(false);

        // add the sinks that are not masked
        // ids start from 1
        for (int i = 0; i < numTypeIds; i++) {
            if ((i < tempExists.size()) && !tempExists.get(i)) {
                this.sinkNames.add(tempNames.get(i));
                this.sinkIds.add(i + 1);
                this.sinkColors.add(192);
                this.sinkMuted.add(false);
                Log.d("A2","Adding sink "+ tempNames.get(i) +"Index: "+i);
            }
            // Added for every id whether masked or not, so with the All Zones entry sinkRoutes
            // ends with 49 entries and can be indexed directly by sink id.
            this.sinkRoutes.add(0);
        }

        sourceNames = new ArrayList<String>(numTypeIds+1);
        sourceIds = new ArrayList<Integer>(numTypeIds+1);
        sourceIcons = new ArrayList<Integer>(numTypeIds+1);

        ArrayList<String> tempSourceNames = prefs.getStringList("A2sourceName");
        ArrayList<Boolean> tempSourceExists = prefs.getBooleanList("A2sourceMask");
        ArrayList<Integer> tempSourceIcons = prefs.getIntList("A2sourceIcon");

        this.sourceNames.clear();
        this.sourceIds.clear();
        this.sourceIcons.clear();

        // Off gets id 0, which the routing commands send as route 00 to clear a sink.
        this.sourceNames.add("Off");
        this.sourceIds.add(0);
        this.sourceIcons.add(0);

        // add the sources that are not masked
        // ids start from 1
        for (int i = 0; i < numTypeIds; i++) {
            // Sources are masked the same way as sinks, and their ids are likewise position plus
            // one.
            if ((i < tempSourceExists.size())  && !tempSourceExists.get(i)) {
                this.sourceNames.add(tempSourceNames.get(i));
                this.sourceIds.add(i+1);
                this.sourceIcons.add(tempSourceIcons.get(i));
                Log.d("A2","Adding source "+ tempSourceNames.get(i) +"Index: "+i);
            }
        }

        // Created once here and passed to every connection opened by connect.
        this.listener = new AudioFragment.RoutingListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The buttons are removed and the list cleared so the next onCreateView, which appends to
        // sourceButtons, does not build a second set.
        for (int btnIdx = 0; btnIdx < this.sourceButtons.size(); btnIdx++) {
            sourceContainer.removeView(sourceButtons.get(btnIdx));
        }
        sourceButtons.clear();
    }

    public class RoutingListener implements SocketListener
    {
        @Override
        public void onConnected(){
            Log.d("A2", "A2 connected");
            // A command shorter than two characters falls back to a status request.
            if (command.length() < 2) {
                connection.send("STAT\r");
            } else {
                connection.send(command);
            }
        }

        @Override
        public void onDisconnected(Exception e) {
            Log.d("A2", "A2 disconnected");
            if (e != null) {
                Log.d("A2", "Connection Error, not loading config page");
            }
        }

        @Override
        public void onReceive(String returnMessage){
            Log.d("A2", "A2 receive " + returnMessage);
            // ghetto dumb parsing of status string
            if (!returnMessage.startsWith("A") || returnMessage.length() != 5) {
                return;
            }
            // For example, "A0305" gives stream 3 and route 5, so sinkRoutes.get(3) becomes 5; the
            // checked rows change only on the next source click.
            int streamIdx = Integer.parseInt(returnMessage.substring(1,3));
            int routeIdx = Integer.parseInt(returnMessage.substring(3,5));
            Log.d("A2","Sink "+streamIdx+" is "+routeIdx);
            if ((streamIdx > 0) && (streamIdx <= 48) && (routeIdx >= 0) && (routeIdx <= 48)) {
                sinkRoutes.set(streamIdx, routeIdx);
            } else if (returnMessage.substring(1,3).equals("00") && routeIdx >= 0 && routeIdx <= 48 ) {
                // "apply to all" message
                for (int iSinkRoutes = 1; iSinkRoutes < sinkRoutes.size(); iSinkRoutes++) {
                    sinkRoutes.set(iSinkRoutes,routeIdx);
                }
            }
        }
    }
}

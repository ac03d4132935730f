/*
 * Builds a tiling screen: buttons for sources, tile formats and 16 sub-windows, a drawing view of
 * sub-window rectangles, and a multiple-choice sink list, all filled from preference lists read in
 * onCreate. Choosing a format sends a "QGETTILE" request; the listener collects the next 16 reply
 * lines as rectangles, passes them to the drawing view and hides sub-window buttons past the last
 * non-empty one. After a source and sub-window are chosen, ticking or unticking a sink sends a
 * routing command built from the selected tile, sub-window and source. As on the presets screen,
 * each command goes through the shared command field, and onConnected sends it when a connection
 * had to be opened first; the connection is dropped on pause and destroy.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TilingFragment extends androidx.fragment.app.Fragment {

    private ArrayList<String> sourceNames;
    private ArrayList<String> tileNames;
    private ArrayList<Integer> sourceIds;
    private ArrayList<Integer> sourceIcons;
    private ArrayList<Integer> tileIds;
    private ArrayList<Button> sourceButtons;
    private ArrayList<Button> formatButtons;
    private ArrayList<Button> subwinButtons;
    /**
     * selectedSource holds a source id (0 is "Off") and selectedTile a zero-based tile id 0..7;
     * both start at -1 for no selection.
     */
    private int selectedSource;
    private int selectedTile;
    /**
     * A sub-window button index 0..15, or -1; commands send it plus one.
     */
    private int selectedSubwin;
    private ArrayList<String> sinkNames;
    private ArrayList<Integer> sinkIds;
    private ArrayList<Integer> sinkRoutes;
    private TilingVmmListener listener;
    private TileDrawableView drawingView;
    private LinearLayout sourceLayout;
    private LinearLayout formatLayout;
    private LinearLayout subwinLayout;
    private ListView sinkList;

    private SocketConnection connection;
    /**
     * Last command built by a click; onConnected sends it once a connection opened by connect() is
     * up.
     */
    private String command = "";
    private int tilingId;


    public static TilingFragment newInstance(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("tiling", index);
        Log.d("tiling", "tab instance created");
        TilingFragment fragment = new TilingFragment();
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
                             final Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.frag_tiling, container, false);

        // Create the buttons on the fly
        sourceLayout = v.findViewById(R.id.sourceListView);
        formatLayout = v.findViewById(R.id.formatListView);
        subwinLayout = v.findViewById(R.id.subwinListView);
        drawingView = v.findViewById(R.id.drawingWinView);
        sinkList = v.findViewById(R.id.sinkList);

        if (drawingView == null) {
            Log.d("tiling", "Can't find drawing window");
        }

        // The button lists are created once in onCreate(Bundle), and onDestroyView() removes and clears these views.
        // Each view creation therefore starts from empty lists.
        for(int i = 0; i < sourceNames.size(); i++) {
            // Create a new button and give it a reference?
            sourceButtons.add(new Button(getActivity().getApplicationContext()));
            sourceButtons.get(i).setText(sourceNames.get(i));
            sourceButtons.get(i).setTextColor(Color.WHITE);
            // Clicking a source marks it red and every other source white, stores its id and
            // clears all sink ticks, so the next sink tick routes the new source.
            sourceButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = -1;
                    // Find the button and set its index
                    for (int j = 0; j < sourceButtons.size(); j++) {
                        // Set the current text as white
                        sourceButtons.get(j).setTextColor(Color.WHITE);
                        // Find the button that has been clicked
                        if (sourceButtons.get(j) == view) {
                            Log.d("tiling", "Selected source index: " + j);
                            // Update the UI
                            sourceButtons.get(j).setTextColor(Color.RED);
                            // Update our connection config from the button press
                            idx = j;
                        }
                    }
                    // Button j and source id j come from the same onCreate loop, so positions line
                    // up; button 0, "Off", gives id 0.
                    if (idx < sourceIds.size()) {
                        selectedSource = sourceIds.get(idx);
                    } else {
                        Log.d("tiling", "Selected IDX out of range "+idx);
                    }

                    // Clear the sink checkboxes
                    for (int j = 0; j < sinkList.getAdapter().getCount(); j++) {
                        sinkList.setItemChecked(j, false);
                    }
                }
            });
            sourceLayout.addView(sourceButtons.get(i));
        }

        // Create the format buttons
        for(int i = 0; i < tileNames.size(); i++) {
            // Create a new button and give it a reference?
            formatButtons.add(new Button(getActivity().getApplicationContext()));
            formatButtons.get(i).setText(tileNames.get(i));
            formatButtons.get(i).setTextColor(Color.WHITE);
            formatButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = -1;
                    for (int j = 0; j < formatButtons.size(); j++) {
                        // Set the current text as white
                        formatButtons.get(j).setTextColor(Color.WHITE);
                        // Find the button that has been clicked
                        if (formatButtons.get(j) == view) {
                            Log.d("tiling", "Selected format "+tileNames.get(j)+"Index: "+j+" Fmtidx: "+tileIds.get(j));
                            // Update the UI
                            formatButtons.get(j).setTextColor(Color.RED);
                            // Update our connection config from the button press
                            idx = j;
                        }
                    }
                    // A click that matched no button leaves idx at -1, and anything past the tile
                    // ids also becomes -1, meaning no tile.
                    if (idx >= tileIds.size()) {
                        Log.d("tiling", "Selected IDX out of range "+idx);
                        idx = -1;
                    }

                    if (idx >= 0) {
                        selectedTile = tileIds.get(idx);
                    } else {
                        selectedTile = -1;
                    }

                    // Send the new format out to try to update it
                    command = String.format("QGETTILE%03d\r", selectedTile+1);
                    if (connection == null || !connection.isConnected() || connection.hasFailed()) {
                        connect();
                    } else {
                        connection.send(command);
                    }

                    // A new format clears the source and sub-window choices and their red
                    // highlights, since both belong to the previous layout.
                    selectedSource = -1;
                    for (int j = 0; j < sourceButtons.size(); j++) {
                        sourceButtons.get(j).setTextColor(Color.WHITE);
                    }

                    selectedSubwin = -1;
                    for (int j = 0; j < subwinButtons.size(); j++) {
                        subwinButtons.get(j).setTextColor(Color.WHITE);
                    }

                    // Clear the sink checkboxes
                    for (int j = 0; j < sinkList.getAdapter().getCount(); j++) {
                        sinkList.setItemChecked(j, false);
                    }
                }
            });
            formatLayout.addView(formatButtons.get(i));
        }

        // Create the subwin buttons
        for(int i = 0; i < 16; i++) {
            // Create a new button and give it a reference?
            subwinButtons.add(new Button(getActivity().getApplicationContext()));
            // Labels are one-based: index 0 shows "Sub 1".
            subwinButtons.get(i).setText(String.format("Sub %d", i+1));
            subwinButtons.get(i).setTextColor(Color.WHITE);
            subwinButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = -1;
                    for (int j = 0; j < subwinButtons.size(); j++) {
                        // Set the current text as white
                        subwinButtons.get(j).setTextColor(Color.WHITE);
                        // Find the button that has been clicked
                        if (subwinButtons.get(j) == view) {
                            Log.d("tiling", "Selected subwin Index: "+j);
                            // Update the UI
                            subwinButtons.get(j).setTextColor(Color.RED);
                            // Update our connection config from the button press
                            idx = j;
                        }
                    }
                    if (idx >= 16) {
                        Log.d("tiling", "Selected IDX out of range "+idx);
                        idx = -1;
                    }

                    if (idx >= 0) {
                        selectedSubwin = idx;
                    } else {
                        selectedSubwin = -1;
                    }

                    // Highlights the chosen rectangle in the drawing view; -1 is passed when
                    // nothing matched.
                    selectSubwin(selectedSubwin);

                    // Changing the sub-window clears the source choice and sink ticks but keeps
                    // the selected tile.
                    selectedSource = -1;
                    for (int j = 0; j < sourceButtons.size(); j++) {
                        sourceButtons.get(j).setTextColor(Color.WHITE);
                    }

                    // Clear the sink checkboxes
                    for (int j = 0; j < sinkList.getAdapter().getCount(); j++) {
                        sinkList.setItemChecked(j, false);
                    }
                }
            });
            subwinLayout.addView(subwinButtons.get(i));
        }

        SinkListAdapter adapter = new SinkListAdapter(getActivity().getApplicationContext(),
                R.layout.multi_sink_list, sinkNames);
        // In multiple-choice mode a click toggles the row's checked state before onItemClick runs,
        // so isItemChecked below sees the new state.
        sinkList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        sinkList.setAdapter(adapter);
        sinkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                // Send the route command
                if (selectedSource >= 0) {
                    if (selectedSource == 0 || sinkList.isItemChecked(position) == false) {
                        // Source 0 or an untick sends source 000: sink id 2, tile id 1 and
                        // sub-window 0 give "SWS002 2 01 000\r".
                        command = String.format("SWS%03d %01d %02d 000\r", sinkIds.get(position), selectedTile + 1, selectedSubwin + 1);
                    } else {
                        // Only tiles 0..7 build a routing command. Otherwise nothing is sent, not
                        // even the previous command.
                        if (selectedTile >= 0 && selectedTile < 8) {
                            // A tick with source id 3 and the same choices gives "SWS002 2 01
                            // 003\r"; sink id 0 is the "All Zones" row.
                            command = String.format("SWS%03d %01d %02d %03d\r", sinkIds.get(position), selectedTile + 1, selectedSubwin + 1, selectedSource);
                        } else {
                            command = "";
                        }
                    }
                    if (connection == null || !connection.isConnected() || connection.hasFailed()) {
                        connect();
                    } else {
                        connection.send(command);
                    }
                }
            }
        });

        return v;
    }

    /**
     * Works as in the presets screen: drops any held connection, reads "VmmIP", resolves it and
     * starts a new connection with the shared listener; any exception is only logged.
     */
    public void connect() {
        if (connection != null) {
            connection.disconnect();
        }

        String ip_string = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        ip_string = prefs.getString("VmmIP", "");
        Log.d("tiling", "Read IP "+ip_string);

        try {
            Log.d("tiling", "Connecting to " + ip_string);
            InetAddress vmm_addr = InetAddress.getByName(ip_string);
            connection = new SocketConnection(vmm_addr.getHostAddress(), 9092, 5000, listener);
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("tiling", "Get ip failed");
        }
    }

    /**
     * Passes the rectangle straight to the drawing view in x0, x1, y0, y1 order, the same order
     * the listener parses.
     */
    public void updateTile(int idx, int x0, int x1, int y0, int y1) {
        drawingView.setTileRect(idx, x0, x1, y0, y1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the tab index ID that was sent
        tilingId = getArguments().getInt("tiling");

        selectedSource = -1;
        selectedTile = -1;
        selectedSubwin = -1;

        Resources res = getActivity().getApplicationContext().getResources();
        // These resource values bound how many preference slots are scanned for sinks and sources.
        int maxSinks = res.getInteger(R.integer.max_sinks);
        int maxSources = res.getInteger(R.integer.max_sources);
        sourceButtons = new ArrayList<Button>(maxSources+1);
        formatButtons = new ArrayList<Button>(8);
        subwinButtons= new ArrayList<Button>(16);
        sinkNames = new ArrayList<String>(maxSinks+1);
        sinkIds = new ArrayList<Integer>(maxSinks+1);
        sinkRoutes = new ArrayList<Integer>(maxSinks+1);

        // Get the sinks
        PrefsStore prefs = new PrefsStore(getActivity().getApplicationContext());
        ArrayList<String> names = prefs.getStringList("sinkName");
        ArrayList<Boolean> mask = prefs.getBooleanList("sinkMask");

        // Cleared so each list holds only the entries added below.
        sinkNames.clear();
        sinkIds.clear();
        sinkRoutes.clear();

        // Row 0 is a fixed "All Zones" entry with id 0; preference slot i becomes sink id i+1, so
        // masks false, true, false give ids 0, 1, 3.
        sinkNames.add("All Zones");
        sinkIds.add(0);
        sinkRoutes.add(0);

        for (int i = 0; i < maxSinks; i++) {
            // A slot is listed only when its mask entry exists and is false; every listed slot
            // needs a name entry.
            if (i < mask.size() && mask.get(i) == false) {
                sinkNames.add(names.get(i));
                sinkIds.add(i+1);
                sinkRoutes.add(0);
                Log.d("tiling", "Adding sink " + names.get(i)+ "Index: " + i);
            }
        }

        sourceNames = new ArrayList<String>(maxSources+1);
        sourceIds = new ArrayList<Integer>(maxSources+1);
        sourceIcons = new ArrayList<Integer>(maxSources+1);

        // Get the sources
        names = prefs.getStringList("sourceName");
        mask = prefs.getBooleanList("sourceMask");
        ArrayList<Integer> icons = prefs.getIntList("sourceIcon");

        sourceNames.clear();
        sourceIds.clear();
        sourceIcons.clear();

        // Sources follow the same scheme: a fixed "Off" entry with id 0 and icon 0, then slot i as
        // id i+1; each listed slot also needs an entry in the icon list.
        sourceNames.add("Off");
        sourceIds.add(0);
        sourceIcons.add(0);

        for (int i = 0; i < maxSources; i++) {
            if (i < mask.size() && mask.get(i) == false) {
                sourceNames.add(names.get(i));
                sourceIds.add(i+1);
                sourceIcons.add(icons.get(i));
                Log.d("tiling", "Adding source " + names.get(i)+ "Index: " + i);
            }
        }

        tileNames = new ArrayList<String>(8);
        tileIds = new ArrayList<Integer>(8);

        // Get the tiles
        names = prefs.getStringList("tileName");
        mask = prefs.getBooleanList("tileMask");

        tileNames.clear();
        tileIds.clear();

        // Tile ids stay zero-based, 0..7, unlike sinks and sources; the commands add one.
        for (int i = 0; i < 8; i++) {
            if (i < mask.size() && mask.get(i) == false) {
                tileNames.add(names.get(i));
                tileIds.add(i);
                Log.d("tiling", "Adding tile " + names.get(i)+ "Index: " + i);
            }
        }

        // Created once per fragment; every connection opened by connect() reports to it.
        listener = new TilingVmmListener();
    }

    /**
     * Redraws the drawing view, then shows buttons 0..last_idx and hides the rest; last_idx 0
     * leaves only "Sub 1" visible even when every rectangle is empty.
     */
    public void showSubwins(int last_idx) {
        drawingView.invalidate();
        for (int i = 0; i < subwinButtons.size(); i++) {
            if (i <= last_idx) {
                subwinButtons.get(i).setVisibility(View.VISIBLE);

            } else {
                subwinButtons.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the given rectangle as selected in the drawing view, then redraws it.
     */
    public void selectSubwin(int subwin) {
        drawingView.selectTile(subwin);
        drawingView.invalidate();
    }

    @Override
    public void onDestroyView() {

        // The buttons are removed from their layouts and the lists emptied, so the next
        // onCreateView appends from index 0; otherwise get(i) in its loops would return buttons
        // from the previous view.
        super.onDestroyView();
        for (int i = 0; i < sourceButtons.size(); i++) {
            sourceLayout.removeView(sourceButtons.get(i));
        }
        sourceButtons.clear();

        for(int i = 0; i < formatButtons.size(); i++) {
            formatLayout.removeView(formatButtons.get(i));
        }
        formatButtons.clear();

        for(int i = 0; i < subwinButtons.size(); i++) {
            subwinLayout.removeView(subwinButtons.get(i));
        }
        subwinButtons.clear();
    }

    /**
     * Sends the pending command on connect, opens NsdLoginActivity after a disconnect with an
     * error, and parses tile rectangles from received lines.
     */
    public class TilingVmmListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("tiling", "Vmm connected");
            // Send the message
            if (command.length() > 2) {
                connection.send(command);
            }
        }

        @Override
        public void onDisconnected(Exception e) {
            Log.d("tiling", "Vmm disconnected");
            if (e != null) {
                Log.d("tiling", "Connection Error, loading config page");
                // Open the config page
                Intent config_intent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                startActivity(config_intent);
            }
        }

        /**
         * tileIndex counts lines since the last "QGETTILE" header, parsingTiles is true while
         * rectangles are being collected, and tileRects keeps 16 rows of x1, x2, y1, y2 from one
         * reply to the next.
         */
        private int tileIndex = 0;
        private int x1;
        private int x2;
        private int y1;
        private int y2;
        private boolean parsingTiles = false;
        private int[][] tileRects = new int[16][4];

        @Override
        public void onReceive(String s) {
            Log.d("tiling", "Vmm receive "+s);
            boolean do_update = false;
            // Parse out the state string and update our UI based
            // X1 X2 Y1 Y2
            if (s.startsWith("QGETTILE")) {
                // The header line itself counts as index 0, so the next 16 lines become indices
                // 1..16.
                tileIndex = 0;
                parsingTiles = true;
            } else if (parsingTiles) {
                if (tileIndex >= 1 && tileIndex < 17) {
                    // The whole line must be four unsigned integers separated by single spaces,
                    // such as "0 960 0 540".
                    String pattern = "(\\d+) (\\d+) (\\d+) (\\d+)";
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(s);
                    // A line that does not match leaves that slot's previous rectangle in place
                    // but still counts toward the 16.
                    if (m.matches()) {
                        Log.d("tiling", "storing idx" + tileIndex);
                        x1 = Integer.parseInt(m.group(1));
                        x2 = Integer.parseInt(m.group(2));
                        y1 = Integer.parseInt(m.group(3));
                        y2 = Integer.parseInt(m.group(4));
                        tileRects[tileIndex - 1][0] = x1;
                        tileRects[tileIndex - 1][1] = x2;
                        tileRects[tileIndex - 1][2] = y1;
                        tileRects[tileIndex - 1][3] = y2;
                    }
                    // The 16th rectangle line ends collection and starts the update below.
                    if (tileIndex == 16) {
                        parsingTiles = false;
                        do_update = true;
                    }
                }
                // Counts every line while collecting, including the one that ends the pass; the
                // next header resets it to 0.
                tileIndex++;
            }
            if (do_update) {
                int last_idx = 0;
                // last_idx ends as the highest slot with positive width and height; if only slots
                // 0..3 qualify, it is 3 and "Sub 1" to "Sub 4" stay visible.
                for (int i = 0; i < 16; i++) {
                    x1 = tileRects[i][0];
                    x2 = tileRects[i][1];
                    y1 = tileRects[i][2];
                    y2 = tileRects[i][3];

                    // Update the tile UI
                    updateTile(i, x1, x2, y1, y2);

                    if (x2 > x1 && y2 > y1) {
                        last_idx = i;
                    }
                }

                // Set the showing active tiles and remove others
                final int l_last_idx = last_idx;
                // Button visibility changes are posted to the UI thread with runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSubwins(l_last_idx);
                    }
                });
            }
        }
    }


    /**
     * Gives each sink row an id equal to its name's position in the list passed in; a duplicated
     * name gets the position of its last occurrence.
     */
    private class SinkListAdapter extends ArrayAdapter<String> {
        HashMap<String, Integer> positionMap = new HashMap<String, Integer>();

        public SinkListAdapter(Context context, int resource, List<String> objects) {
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

}

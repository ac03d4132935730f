/*
 * Builds a tab for placing overlay windows: the user picks a source, then a format, then checks or
 * unchecks sinks, and each sink click sends a command over a SocketConnection to the "VmmIP"
 * address on port 9092. onCreate turns stored preferences into parallel name and number lists for
 * sinks (All Zones as 0), sources (Off as 0) and up to eight formats. onCreateView then makes one
 * button per source and per format and binds the sink list. Picking a format sends QGETOSDF, and
 * OverlayListener reads the reply's coordinates and draws that rectangle in OsdDrawableView on the
 * UI thread. The click handlers and the listener share selectedSource, selectedFormat and
 * pendingCommand; commands queued while disconnected go out from onConnected.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class OverlayFragment extends androidx.fragment.app.Fragment {
    // Store instance variables
    private int tabIndex;

    /**
     * Last command built by a click; onConnected sends it when it is longer than two characters.
     */
    private String pendingCommand = "";
    /**
     * -1 means no source is picked, so sink clicks are ignored; 0 is the Off entry; any other
     * value is a stored source number.
     */
    private int selectedSource;
    /**
     * Zero-based format number taken from osdIndices, or -1 when none is picked; commands send it
     * plus one.
     */
    private int selectedFormat;
    /**
     * Null until connect runs, and set back to null in onPause and onDestroy.
     */
    private SocketConnection connection;
    private OverlayListener listener;
    private LinearLayout sourcesLayout;
    private LinearLayout formatsLayout;
    private ListView sinkList;
    /**
     * Filled in onCreateView and emptied in onDestroyView, so each new view builds its buttons
     * from empty lists and the indexes used in get(i) line up.
     */
    private ArrayList<Button> sourceButtons;
    private ArrayList<Button> formatButtons;

    private ArrayList<String> sinkNames;
    private ArrayList<Integer> sinkIndices;
    private ArrayList<Integer> sinkSourceIds;

    private ArrayList<String> sourceNames;
    /**
     * Parallel to sourceNames and sourceButtons: button i selects source number sourceIndices[i].
     */
    private ArrayList<Integer> sourceIndices;
    private ArrayList<Integer> sourceIcons;
    private ArrayList<String> osdNames;
    /**
     * Parallel to osdNames and formatButtons: format button i stands for zero-based format
     * osdIndices[i].
     */
    private ArrayList<Integer> osdIndices;
    /**
     * Found in onCreateView; drawRegion uses it, so it must be present in the layout.
     */
    private OsdDrawableView drawingView;
    // newInstance constructor for creating fragment with arguments
    public static OverlayFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("overlay", page);
        Log.d("overlay", "tab instance created");
        OverlayFragment fragment = new OverlayFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        View view = inflater.inflate(R.layout.frag_overlay, container, false);
        sourcesLayout = view.findViewById(R.id.sourceListView);
        formatsLayout = view.findViewById(R.id.formatListView);
        drawingView = view.findViewById(R.id.drawingWinView);
        sinkList = view.findViewById(R.id.sinkList);
        if(drawingView == null) {Log.d("overlay","Can't find drawing window");}
        // Setup any handles to view objects here
        for (int i = 0; i < sourceNames.size(); i++)
        {
           // One button per entry in sourceNames, so button i lines up with sourceIndices[i].
           sourceButtons.add(new Button(getActivity().getApplicationContext()));
           sourceButtons.get(i).setText(sourceNames.get(i));
           sourceButtons.get(i).setTextColor(Color.WHITE);
           sourceButtons.get(i).setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   // Finds the clicked button by identity while resetting all text to white, then
                   // marks only the clicked one red.
                   int selectedItemIdx = -1;
                   for (int i = 0; i < sourceButtons.size(); ++i) {
                       sourceButtons.get(i).setTextColor(Color.WHITE);
                       if (sourceButtons.get(i) == v) {
                           Log.d("overlay", "Selected source index: " + i);
                           sourceButtons.get(i).setTextColor(Color.RED);
                           selectedItemIdx = i;
                       }
                   }
                   // Guards against a button list longer than sourceIndices; -1 then counts as no
                   // source picked.
                   if (selectedItemIdx >= sourceIndices.size()) {
                       Log.d("overlay", "Selected IDX out of range " + selectedItemIdx);
                       selectedItemIdx = -1;
                   }
                   // Picking a source keeps its source number and clears the format choice and
                   // all sink checks.
                   selectedSource = selectedItemIdx >= 0 ? sourceIndices.get(selectedItemIdx) : -1;
                   // A new source voids the earlier format, so the next sink check sends QVOSSP
                   // until a format is picked again.
                   selectedFormat = -1;
                   for (int i = 0; i < formatButtons.size(); i++)
                   {
                       formatButtons.get(i).setTextColor(Color.WHITE);
                   }
                   for (int i = 0; i < sinkList.getAdapter().getCount(); i++ ) {
                       // setItemChecked changes only the display and does not call the item click
                       // listener, so no commands are sent here.
                       sinkList.setItemChecked(i, false);
                   }
               }
            });
            sourcesLayout.addView(sourceButtons.get(i));
        }
        for (int i = 0; i < osdNames.size(); i++)
        {
           // One button per entry in osdNames; at most eight, since onCreate reads only max_osds
           // entries.
           formatButtons.add(new Button(getActivity().getApplicationContext()));
           formatButtons.get(i).setText(osdNames.get(i));
           formatButtons.get(i).setTextColor(Color.WHITE);
           formatButtons.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same identity search as the source buttons: all text reset to white, the
                    // clicked one red.
                    int selectedItemIdx = -1;
                    for (int i = 0; i < formatButtons.size(); ++i) {
                        formatButtons.get(i).setTextColor(Color.WHITE);
                        if (formatButtons.get(i) == v) {
                            Log.d("overlay", "Selected format " + osdNames.get(i) + "Index: " + i + " Fmtidx: " + osdIndices.get(i));
                            selectedItemIdx = i;
                            formatButtons.get(selectedItemIdx).setTextColor(Color.RED);
                        }
                    }
                    if (selectedItemIdx >= osdIndices.size()) {
                        Log.d("overlay", "Selected IDX out of range " + selectedItemIdx);
                        selectedItemIdx = -1;
                    }
                    selectedFormat = selectedItemIdx >= 0 ? osdIndices.get(selectedItemIdx) : -1;
                    // Asks the device for the format's region; example: zero-based format 2 gives
                    // "QGETOSDF003\r". The reply is handled in OverlayListener.onReceive.
                    pendingCommand = String.format("QGETOSDF%03d\r",selectedFormat + 1);
                    // Sends at once if the link is live; otherwise connect opens one and
                    // onConnected sends pendingCommand.
                    if (connection != null && connection.isConnected() && !connection.hasFailed() ) {
                        connection.send(pendingCommand);
                    } else {
                        connect();
                    }
                    // Sink checks are cleared so that each sink must be checked again under the
                    // new format.
                    for (int i = 0; i < sinkList.getAdapter().getCount(); i++ ) {
                        sinkList.setItemChecked(i, false);
                    }
                }
            });
            formatsLayout.addView(formatButtons.get(i));
        }
        SinkAdapter adapter = new SinkAdapter(getActivity().getApplicationContext(), R.layout.multi_sink_list, sinkNames);
        sinkList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        sinkList.setAdapter(adapter);
        sinkList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id)
            {

                // Sink clicks do nothing until a source button has been picked.
                if (selectedSource < 0) return;
                // The list has already toggled the row before this listener runs, so an unchecked
                // row means the user just cleared it. Clearing a row, or any click while Off is
                // picked, sends QVOSSP for that sink; example: sink number 2 gives "QVOSSP002\r".
                if ((selectedSource == 0) || (!sinkList.isItemChecked(position))) {
                    pendingCommand = String.format("QVOSSP%03d\r", sinkIndices.get(position));
                } else {
                   if ((selectedFormat >= 0) && (selectedFormat < 8)) {
                       // Example: sink number 3, source number 2 and zero-based format 0 give
                       // "QVOSD003002 1 0\r". The bound of 8 matches max_osds in onCreate.
                       pendingCommand = String.format("QVOSD%03d%03d %d 0\r", sinkIndices.get(position), selectedSource, selectedFormat + 1);
                   } else {
                       // No format picked: nothing to place, and no earlier command is sent again.
                       pendingCommand = "";
                   }
                }
                if (connection != null && connection.isConnected() && !connection.hasFailed() ) {
                    connection.send(pendingCommand);
                } else {
                    // When there is no link, the command waits in pendingCommand; an empty one is
                    // skipped by onConnected's length check.
                    connect();
                }
            }
        });
        return view;
    }

    /**
     * Replaces any held connection with a new one to the address stored under
     * "VmmIP". Exceptions are only logged and nothing retries here.
     */
    public void connect() {
        // Look in the shared preferences to get the IP of the VMM
        if(connection != null) {
            connection.disconnect();
        }
        String desiredAddress;
        // A missing "VmmIP" preference falls back to an empty string.
        desiredAddress = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("VmmIP", "");
        Log.d("overlay","Read IP " + desiredAddress);
        try
        {
            Log.d("overlay","Connecting to " + desiredAddress);
            // getByName accepts either a host name or a literal address; a lookup failure lands in
            // the catch below, leaving connection as it was.
            InetAddress address = InetAddress.getByName(desiredAddress);
            connection = new SocketConnection(address.getHostAddress(), 9092, 5000, listener);
            // The socket is opened through AsyncTask's shared thread pool; queued commands go out
            // from OverlayListener.onConnected.
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            Log.d("overlay","Get ip failed");
        }

    }

    /**
     * The arguments go in the order left, right, top, bottom. This touches a View, so it must run
     * on the UI thread; onReceive posts it there.
     */
    public void drawRegion(int left, int right, int top, int bottom)
    {
        drawingView.setHighlightBounds(left, right, top, bottom);
        // invalidate makes the view redraw with the new bounds.
        drawingView.invalidate();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabIndex = getArguments().getInt("overlay");
        // Both start at -1, meaning nothing is picked, so sink clicks are ignored until a source
        // is chosen.
        selectedSource = -1;
        selectedFormat = -1;

        int max_sinks = getActivity().getApplicationContext().getResources()
                .getInteger(R.integer.max_sinks);
        int max_sources = getActivity().getApplicationContext().getResources()
                .getInteger(R.integer.max_sources);
        // Fixed count of format slots; the sink click handler accepts only formats below the same
        // bound.
        int max_osds = 8;
        sourceButtons  = new ArrayList<Button>(max_sources + 1);
        formatButtons  = new ArrayList<Button>(max_osds );

        sinkNames = new ArrayList<>(1 + max_sinks); // plus 1 for All Zones
        sinkIndices = new ArrayList<>(1 + max_sinks); // plus 1 for All Zones
        sinkSourceIds = new ArrayList<>(1 + max_sinks); // plus 1 for All Zones
        PrefsStore prefsStore = new PrefsStore(getActivity().getApplicationContext());
        ArrayList<String> prefsSinkNames = prefsStore.getStringList("sinkName");
        ArrayList<Boolean> prefsSinkMasks = prefsStore.getBooleanList("sinkMask");

        sinkNames.clear();
        sinkIndices.clear();
        sinkSourceIds.clear();
        sinkNames.add("All Zones");
        sinkIndices.add(0);
        sinkSourceIds.add(0);
        // A mask of true hides a sink; stored entry idx becomes sink number idx + 1 because 0 is
        // All Zones. Example: masks [true, false] give rows All Zones (0) and name 1 (2).
        for (int idx = 0; idx < max_sinks; idx++)
        {
            if (idx < prefsSinkMasks.size()) {
                if (!prefsSinkMasks.get(idx)) {
                    sinkNames.add(prefsSinkNames.get(idx));
                    sinkIndices.add(idx + 1);
                    // Each shown sink gets a 0 here, keeping this list the same length as
                    // sinkNames.
                    sinkSourceIds.add(0);
                    Log.d("overlay", "Adding sink " + prefsSinkNames.get(idx) + "Index: " + idx);
                }
            }
        }

        sourceNames = new ArrayList<>(1 + max_sources); // plus 1 for Off
        sourceIndices = new ArrayList<>(1 + max_sources); // plus 1 for Off
        sourceIcons = new ArrayList<>(1 + max_sources); // plus 1 for Off

        ArrayList<String> prefsSourceNames = prefsStore.getStringList("sourceName");
        ArrayList<Boolean> prefsSourceMasks = prefsStore.getBooleanList("sourceMask");
        ArrayList<Integer> prefsSourceIcons = prefsStore.getIntList("sourceIcon");

        sourceNames.clear();
        sourceIndices.clear();
        sourceIcons.clear();
        sourceNames.add("Off");
        sourceIndices.add(0);
        sourceIcons.add(0);
        // Same masking as the sinks, with Off taking number 0; the name and icon lists need an
        // entry for every shown index.
        for (int idx = 0; idx < max_sources; idx++) {
            if (idx < prefsSourceMasks.size()) {
                if (!prefsSourceMasks.get(idx)) {
                    sourceNames.add(prefsSourceNames.get(idx));
                    sourceIndices.add(idx + 1);
                    sourceIcons.add(prefsSourceIcons.get(idx));
                    Log.d("overlay", "Adding source " + prefsSourceNames.get(idx) + "Index: " + idx);
                }
            }
        }

        osdNames = new ArrayList<>(max_osds);
        osdIndices = new ArrayList<>(max_osds);
        ArrayList<String> prefsOsdNames = prefsStore.getStringList("osdName");
        ArrayList<Boolean> prefsOsdMasks = prefsStore.getBooleanList("osdMask");

        osdNames.clear();
        osdIndices.clear();
        // Unlike sinks and sources, formats have no leading entry and keep zero-based numbers;
        // example: masks [true, false, false] give formats 1 and 2.
        for (int idx = 0; idx < max_osds; idx++) {
            if (idx < prefsOsdMasks.size()) {
                if (!prefsOsdMasks.get(idx)) {
                    osdNames.add(prefsOsdNames.get(idx));
                    osdIndices.add(idx);
                    Log.d("overlay", "Adding osd " + prefsOsdNames.get(idx) + "Index: " + idx);
                }
            }
        }

        // Made after the lists exist; connect passes it to each new SocketConnection.
        listener = new OverlayListener();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Buttons are detached from the layouts and the lists emptied, so the next onCreateView
        // builds a fresh set instead of adding to the old one.
        for(int i = 0; i < sourceButtons.size(); i++)
        {
            sourcesLayout.removeView(sourceButtons.get(i));
        }
        sourceButtons.clear();
        for(int i = 0; i < formatButtons.size(); i++)
        {
            formatsLayout.removeView(formatButtons.get(i));
        }
        formatButtons.clear();
    }
    private class SinkAdapter extends ArrayAdapter<String> {

        /**
         * Maps each row's text to its position; when two sinks share a name, the later position
         * overwrites the earlier one.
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
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the fixed name list, which lets the list keep checked rows matched
            // across redraws.
            return true;
        }

    }
    public class OverlayListener implements SocketListener {
        /**
         * Parser state for a QGETOSDF reply: awaitingReply is set by the header line, and
         * parseStep counts the lines after it.
         */
        private boolean awaitingReply = false;
        private int parseStep = 0;
        private int startX;
        private int endX;
        private int startY;
        private int endY;

        @Override
        public void onConnected() {
            Log.d("overlay", "Vmm connected");
            // Commands shorter than three characters, including the cleared empty command, are not
            // sent.
            if (pendingCommand.length() > 2)
                connection.send(pendingCommand);
        }

        @Override
        public void onDisconnected(Exception exception) {
            Log.d("overlay", "Vmm disconnected");
            // Only a disconnect that carries an exception opens NsdLoginActivity; a normal
            // disconnect just logs.
            if(exception != null) {
                Log.d("overlay", "Connection Error, loading config page");
                Intent myIntent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                startActivity(myIntent);
            }
        }

        @Override
        public void onReceive(String message) {
            Log.d("overlay", "Vmm receive "+ message);
            int doUpdate = 0;
            // A header line restarts the parse, so a new reply replaces any half-read earlier one.
            if(message.startsWith("QGETOSDF"))
            {
                parseStep = 0;
                awaitingReply = true;
            } else if (awaitingReply) {
                // The first line after the header only moves parseStep to 1; the coordinates are
                // read from the second line, after which parsing stops.
                if(parseStep == 1) {
                    // matches() needs the whole line to be exactly four digit runs separated by
                    // single spaces; otherwise the old coordinates stay in place, and doUpdate
                    // still redraws them. A digit run too large for int makes parseInt throw
                    // NumberFormatException.
                    Pattern pat = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+)");
                    Matcher mat = pat.matcher(message);
                    if (mat.matches()) {
                        Log.d("overlay","storing idx"+parseStep);
                        startX =  Integer.parseInt(mat.group(1));
                        endX =  Integer.parseInt(mat.group(2));
                        startY =  Integer.parseInt(mat.group(3));
                        endY =  Integer.parseInt(mat.group(4));
                    }
                    doUpdate = 1;
                    awaitingReply = false;
                }
                parseStep++;
            }
            // Only a rectangle with positive width and height is drawn; example: "10 200 20 150"
            // gives drawRegion(10, 200, 20, 150).
            if ((doUpdate != 0) && (endX > startX) && (endY > startY) ) {
                // Copies the fields into finals so the Runnable sees the values from this reply.
                final int tmpEndX  = endX;
                final int tmpStartX  = startX;
                final int tmpEndY  = endY;
                final int tmpStartY  = startY;
                // onReceive may not run on the UI thread, so the drawing is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        drawRegion(tmpStartX,tmpEndX,tmpStartY,tmpEndY);
                    }
                });
            }
        }
    }
}

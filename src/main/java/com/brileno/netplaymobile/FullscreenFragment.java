/*
 * Shows a routing screen of source buttons and a multi-choice list of sinks, and switches sinks to
 * sources over a socket. onCreate builds parallel source and sink lists from stored preferences,
 * with slot 0 reserved for "Off" and "All Zones", so it must run before onCreateView turns those
 * lists into widgets. Picking a source button records its source number, checks the sinks that the
 * last replies say are showing it, and updates the IR panel and video preview. Tapping a sink
 * builds a "V" command of sink and source numbers, three digits each, sent on port 9092.
 * FullscreenVmmListener parses "V" replies into sinkSources. The connection opens in onResume and
 * closes in onPause and onDestroy.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FullscreenFragment extends androidx.fragment.app.Fragment   {
    /**
     * Parallel lists indexed by button position, with position 0 the "Off" entry; sourceIndices
     * maps a position to its 1-based source number, which can skip numbers when sources are
     * hidden.
     */
    private ArrayList<String> sourceNames;
    private ArrayList<Integer> sourceIndices;
    /**
     * Parallel lists indexed by list row, with row 0 "All Zones" mapped to sink 0; sinkIndices
     * maps a row to its 1-based sink number.
     */
    private ArrayList<String> sinkNames;
    private ArrayList<Integer> sinkIndices;
    private ArrayList<Button> sourceButtons;
    private ArrayList<Integer> sourceIcons;
    private ArrayList<String> sourceUrls;
    private ArrayList<Boolean> sourceStreams;

    /**
     * Indexed by sink number, not by list row, holding the source each sink is last reported to
     * show; it has maxSinks + 1 entries, hidden sinks included, so any sink number from a reply is
     * in range.
     */
    private ArrayList<Integer> sinkSources;
    private ToggleButton showIrToggle;
    private ToggleButton showVideoToggle;
    private LinearLayout sourceList;
    private ListView sinkList;
    private RelativeLayout annotationWindow;
    private GridLayout rcWindow;
    private FrameLayout previewFrame;
    private TextView previewText;
    private vsmedia preview;
    /**
     * Set in onCreate once at least one source is visible; without it onCreateView creates no
     * preview.
     */
    private boolean hasSources;
    /**
     * When set, the preview is given the button position through Set_fload_idx instead of -1.
     */
    private boolean profiling;
    /**
     * Source number of the selected button, 0 for "Off", or -1 when nothing is selected.
     */
    private int selectedSource;
    private int screenIndex;
    private FullscreenVmmListener vmmListener;
    private SocketConnection connection = null;
    /**
     * Last routing command built and not yet sent. It is sent straight away when connected, or
     * from onConnected once a new connection is up, and then cleared.
     */
    private String pendingCommand = "";
    /**
     * Indexed by source number with a placeholder at 0, so selectedSource indexes them directly.
     */
    private ArrayList<Boolean> sourceIrFlags;
    private ArrayList<String> sourceIrNames;
    private IrRemotePanel rcOverlay;
    /**
     * Socket callbacks: flushes the pending command on connect, opens the login screen on an error
     * disconnect, and tracks routing from replies.
     */
    public class FullscreenVmmListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("fscreen", "Vmm connected");
            // An empty pending command, shorter than 2 characters, sends STAT instead. Otherwise
            // the command queued while disconnected is sent, then cleared so the next connect does
            // not resend it.
            if (pendingCommand.length() < 2)
                connection.send("STAT\r"); // just get status to confirm we are connected
            else {
                connection.send(pendingCommand);
                pendingCommand = "";
            }

        }
        @Override
        public void onDisconnected(Exception e) {
            Log.d("fscreen", "Vmm disconnected");

            // Only a disconnect that carries an exception opens NsdLoginActivity. A plain
            // disconnect, as from onPause, does nothing.
            if (e != null) {
                // We have a socket error, go to the config page!
                Log.d("fscreen", "Connection Error, loading config page");
                Intent intent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                FullscreenFragment.this.startActivity(intent);
            }

        }
        @Override
        public void onReceive(String msg) {
            Log.d("fscreen", "Vmm receive " + msg);
            int maxSinks = getActivity().getApplicationContext().getResources().getInteger(R.integer.max_sinks);
            int maxSources = getActivity().getApplicationContext().getResources().getInteger(R.integer.max_sources);
            // A routing reply is "V", a 3-digit sink and a 3-digit source, exactly 7 characters;
            // "V003012" gives sink 3, source 12. Non-digit characters make parseInt throw
            // NumberFormatException.
            if (msg.startsWith("V") && msg.length() == 7)
            {
                int sink = Integer.parseInt(msg.substring(1,4));
                int source = Integer.parseInt(msg.substring(4,7));
                Log.d("fscreen", "Sink " + sink + " is " + source);
                // A sink from 1 to maxSinks updates one entry. Sink "000" is All Zones: "V000005"
                // sets every sink from 1 up to source 5. Values out of range are ignored.
                if (sink > 0 && sink <= maxSinks && source >= 0 && source <= maxSources)
                    sinkSources.set(sink, source);
                else if (msg.substring(1,4).equals("000") && source>= 0 && source <= maxSources){
                    for (int i=1; i<sinkSources.size(); i++){
                        sinkSources.set(i, source);
                    }
                }
            }
        }
    }


    public FullscreenFragment() {
    }


    /**
     * The screen number is stored under "fscreen" and read back into screenIndex by onCreate.
     */
    public static FullscreenFragment newInstance(int fscreen)
    {
        Bundle args = new Bundle();
        args.putInt("fscreen", fscreen);

        Log.d("fscreen", "tab instance created");
        FullscreenFragment fragment = new FullscreenFragment();
        fragment.setArguments(args);

        return(fragment);
    }



    /**
     * Reconnects every time this runs, hides the panel and preview and resets both toggles to
     * unchecked to match.
     */
    @Override
    public void onResume() {
        super.onResume();
        connect();
        if (previewFrame != null) {
            if (preview != null) preview.hideView();
        }
        if (rcOverlay != null) rcOverlay.hide();
        showIrToggle.setChecked(false);
        showVideoToggle.setChecked(false);


    }

    /**
     * Nulling the connection makes both the sink click handler and connect() treat it as absent.
     * The preview is closed here but its view is only deleted in onDestroyView.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (previewFrame != null && preview != null) {
            preview.Close();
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
        // Everything built below reads the lists filled in onCreate.
        View view = inflater.inflate(R.layout.frag_fullscreen, container, false);

        // join the widgets as class members
        sourceList = view.findViewById(R.id.sourceListView);
        sinkList = view.findViewById(R.id.sinkList);
        showIrToggle = view.findViewById(R.id.togglePane);
        showIrToggle.setTextOff("Show IR");
        showIrToggle.setTextOn("Hide IR");
        showIrToggle.setChecked(false);
        // isChecked already holds the state after this click, so "on" means the panel should now
        // appear.
        showIrToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the toggle on?
                boolean on = ((ToggleButton) v).isChecked();
                Animation animation2;
                if (rcOverlay != null) {
                    if (on) {
                        // fade in and slide in the panel
                        rcOverlay.show();
                        animation2 = new AlphaAnimation(0.0f, 1.0f);
                        animation2.setDuration(800);
                        animation2.setFillAfter(true);

                        // Slides in from rcWindow's width to 0 while fading from 0 to 1 over 800
                        // ms. fillAfter keeps the final position, and the set runs on
                        // annotationWindow.
                        TranslateAnimation anim = new TranslateAnimation(rcWindow.getWidth(), 0.0f, 0.0f, 0.0f);
                        anim.setDuration(800);
                        anim.setFillAfter(true);

                        AnimationSet set = new AnimationSet(true);
                        set.setInterpolator(new AccelerateInterpolator());
                        set.setRepeatCount(0);
                        set.addAnimation(anim);
                        set.addAnimation(animation2);
                        annotationWindow.startAnimation(set);

                    } else {
                        // fade out and slide out the panel
                        animation2 = new AlphaAnimation(1.0f, 0.0f);
                        animation2.setDuration(800);
                        // The overlay is hidden only when the fade ends, so it stays visible while
                        // it slides and fades out.
                        animation2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) { // hide the panel once it has faded out
                                rcOverlay.hide();
                            }
                        });
                        animation2.setFillAfter(true);

                        // Slides right by annotationWindow's own width while fading to 0.
                        TranslateAnimation anim = new TranslateAnimation(0.0f, annotationWindow.getWidth(), 0.0f, 0.0f);
                        anim.setDuration(800);
                        anim.setFillAfter(true);

                        AnimationSet set = new AnimationSet(true);
                        set.setInterpolator(new AccelerateInterpolator());
                        set.setRepeatCount(0);
                        set.addAnimation(anim);
                        set.addAnimation(animation2);
                        annotationWindow.startAnimation(set);
                    }
                }
            }
        });

        showVideoToggle = view.findViewById(R.id.togglePane2);
        showVideoToggle.setTextOff("Show Vid");
        showVideoToggle.setTextOn("Hide Vid");
        showVideoToggle.setChecked(false);
        showVideoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the toggle on?
                boolean on = ((ToggleButton) v).isChecked();
                // Only shows or hides the view. Opening a stream is done when a source button is
                // picked.
                if (preview != null) {
                    if (on) {
                        preview.showView();
                    } else {
                        preview.hideView();

                    }

                }


            }
        });


        // One button per entry, "Off" included, so button i matches index i of sourceNames,
        // sourceIndices and sourceUrls.
        for (int i = 0; i < sourceNames.size(); i++) {
            sourceButtons.add(new Button(getActivity().getApplicationContext()));
            sourceButtons.get(i).setText(sourceNames.get(i));
            sourceButtons.get(i).setTextColor(Color.WHITE);
            sourceButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selected = -1;


                    // All buttons are reset to white and the clicked one is found by identity and
                    // turned red; selected stays -1 if none matches.
                    for (int i = 0; i < sourceButtons.size(); i++) {
                        sourceButtons.get(i).setTextColor(Color.WHITE);
                        if (sourceButtons.get(i) == v) {
                            Log.d("fscreen", "Selected source index: " + i);
                            sourceButtons.get(i).setTextColor(Color.RED);
                            selected = i;
                        }
                    }

                    // Ignore a selection that has no matching source index
                    if (selected >= sourceIndices.size()) {
                        Log.d("fscreen", "Selected IDX out of range " + selected);
                        selected = -1;
                    }

                    // With sourceIndices [0, 1, 3], the third button gives selectedSource 3.
                    if (selected >= 0)
                        selectedSource = sourceIndices.get(selected);
                    else
                        selectedSource = -1;

                    // flush the sink list and select current routing, based on current display
                    sinkList.setItemChecked(0, false);

                    for (int i = 1; i < sinkNames.size(); i++) {

                        if (i < sinkIndices.size()) {
                            // Set the selection based on current routing, unless 'off' is selected
                            int sinkIdx = sinkIndices.get(i);
                            // -2 means "unknown" and can never equal selectedSource, which is at
                            // least -1, so such a sink stays unchecked. Picking "Off" checks the
                            // sinks last reported at source 0.
                            int viewingIdx = -2;
                            if (sinkIdx >= 0 && sinkIdx < sinkSources.size())
                                viewingIdx = sinkSources.get(sinkIdx);
                            if (selected >= 0 && viewingIdx == selectedSource)
                                sinkList.setItemChecked(i, true);
                            else
                                sinkList.setItemChecked(i, false);
                        }
                        else {
                            // Sanity test
                            Log.d("fscreen", "SinkName size exceeded sindIdx size!");

                        }

                    }
                    // Update IR
                    if (selectedSource > 0 && rcOverlay != null) {
                        rcOverlay.setTvIndex(selectedSource);
                        rcOverlay.updateGrid(sourceIrNames.get(selectedSource));

                    }
                    // Update preview
                    if (preview != null) {
                        preview.Close();
                        if (selected >= 0 && selected < sourceUrls.size()) {
                            preview.Set_url(sourceUrls.get(selected));
                            preview.Set_live(1);
                            preview.Set_fullscreen(0);
                            preview.Set_adjust_display(0);
                            preview.Set_drift_adj(0);
                            preview.Set_audio_en(0);
                            preview.Set_target(0.4f);
                            preview.Set_force_lowlat(1);
                            preview.Set_use_hwaccel(1);
                            if (profiling)
                                preview.Set_fload_idx(selected);
                            else
                                preview.Set_fload_idx(-1);
                            // rtsp and http URLs open as live low-latency streams, and smb URLs
                            // open with live and low-latency off. Anything else, including the
                            // empty URL of "Off", shows "No preview available" and returns before
                            // Open.
                            if (!sourceUrls.get(selected).startsWith("rtsp://") && !sourceUrls.get(selected).startsWith("http://")) {
                                if (!sourceUrls.get(selected).startsWith("smb://")) {
                                    // Can't stream this one
                                    previewText.setText("No preview available");
                                    previewText.setVisibility(View.VISIBLE);
                                    previewText.bringToFront();
                                    return;
                                }
                                preview.Set_live(0);
                                preview.Set_force_lowlat(0);
                            }
                            preview.Open();
                            previewText.setVisibility(View.GONE);


                        }
                    }


                }
            });

            sourceList.addView(sourceButtons.get(i));
        }

        // In multiple-choice mode ListView toggles a row's checked state before calling
        // onItemClick, so isItemChecked below gives the new state.
        SinkListAdapter adapter = new SinkListAdapter(getActivity().getApplicationContext(), R.layout.multi_sink_list, sinkNames);
        sinkList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        sinkList.setAdapter(adapter);
        sinkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // An unchecked sink is switched off, a checked one gets the selected source

                if (!sinkList.isItemChecked(position)) {
                    // An unchecked row switches its sink to source 0: sink 4 gives "V004000\r",
                    // and the "All Zones" row gives "V000000\r".
                    pendingCommand = String.format("V%03d000\r", sinkIndices.get(position));


                } else {
                    if (selectedSource >= 0) {
                        // Checking sink 4 with source 7 selected gives "V004007\r". With no source
                        // selected, pendingCommand keeps its previous value.
                        pendingCommand = String.format("V%03d%03d\r", sinkIndices.get(position), selectedSource);

                    }

                }
                // If there is no usable connection, connect() is started and onConnected sends the
                // command later. Otherwise it is sent now and cleared.
                if (connection == null || !connection.isConnected() || connection.hasFailed()) // if we are not connected, make sure we re-connect
                    connect();
                else {
                    connection.send(pendingCommand);
                    pendingCommand = "";
                }
            }

        });

        annotationWindow = view.findViewById(R.id.anniWin);
        rcWindow = view.findViewById(R.id.RcWin);
        if (rcWindow != null ) {
            // The IR panel exists only when the layout has RcWin; its size argument is scaled by
            // screen density. It starts hidden.
            rcOverlay = new IrRemotePanel(getActivity().getApplicationContext(), rcWindow, 11 * getActivity().getApplicationContext().getResources().getDisplayMetrics().density);
            rcOverlay.hide();
        }

        previewFrame = view.findViewById(R.id.previewWin);
        previewText = view.findViewById(R.id.previewText);
        // A preview is made only when the layout has a frame and some source is visible. The hint
        // text is shown and raised above the frame either way.
        if (previewFrame != null) {
            if (hasSources) {
                previewText.setText("Select source for video preview");
                preview = new vsmedia(getActivity().getApplicationContext(), previewFrame, 6*getActivity().getApplicationContext().getResources().getDisplayMetrics().density, false);
                preview.hideView();


            }
            else {
                previewText.setText("Mobile preview or better license needed for video preview");
                preview = null;
            }
            previewText.setVisibility(View.VISIBLE);
            previewText.bringToFront();
        }

        return view;
    }

    /**
     * Any held connection is closed before a new one is made. If the lookup or the
     * connect throws, it is only logged and nothing is retried.
     */
    public void connect() {
        // If we are already connected or still connecting, reconnect
        if (connection != null) {
            connection.disconnect();

        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The address comes from the default shared preferences under "VmmIP".
        String vmmIP = sharedPrefs.getString("VmmIP", "");
        Log.d("fscreen", "Read IP " + vmmIP);
        try {
            Log.d("fscreen", "Connecting to " + vmmIP);
            InetAddress address = InetAddress.getByName(vmmIP);
            connection = new SocketConnection(address.getHostAddress(), 9092, 5000, vmmListener);
            // Connecting runs on AsyncTask's thread pool, so the result arrives through
            // vmmListener's callbacks and not here.
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("fscreen", "Get ip failed");

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Which tab are we?
        Bundle args = getArguments();
        // Needs the arguments set by newInstance; getArguments() would be null otherwise.
        screenIndex = args.getInt("fscreen");
        selectedSource = -1;
        int maxSinks = getActivity().getApplicationContext().getResources().getInteger(R.integer.max_sinks);
        int maxSources = getActivity().getApplicationContext().getResources().getInteger(R.integer.max_sources);
        sourceButtons = new ArrayList<Button>(maxSources + 1);
        sinkNames = new ArrayList<String>(maxSinks + 1);
        sinkIndices = new ArrayList<Integer>(maxSinks + 1);
        sinkSources = new ArrayList<Integer>(maxSinks + 1);
        int  i, j;

        PrefsStore prefStore = new PrefsStore(getActivity().getApplicationContext());

        ArrayList<String> storedSinkName = prefStore.getStringList("sinkName");
        ArrayList<Boolean> storedSinkMask = prefStore.getBooleanList("sinkMask");
        profiling = prefStore.getBoolean("Profiling");
        sinkNames.clear();
        sinkIndices.clear();
        sinkSources.clear();
        // Slot 0 stands for all zones, matching sink 0 in "V" commands.
        sinkNames.add("All Zones"); // placeholder
        sinkIndices.add(0);
        sinkSources.add(0);
        for (j = 0; j < maxSinks; j++) {
            // Skip hidden sinks
            if (j >= storedSinkMask.size() || storedSinkMask.get(j)) {
                sinkSources.add(0); // still add them so that sinkSources will correctly index sinks
                continue;
            }

            sinkNames.add(storedSinkName.get(j));
            sinkIndices.add(j + 1);
            sinkSources.add(0);
            Log.d("fscreen", "Adding sink " + storedSinkName.get(j) + "Index: " + j);

        }

        sourceNames = new ArrayList<String>(maxSources + 1);
        sourceIndices = new ArrayList<Integer>(maxSources + 1);
        sourceIcons = new ArrayList<Integer>(maxSources + 1);
        sourceUrls = new ArrayList<String>(maxSources + 1);
        sourceStreams = new ArrayList<Boolean>(maxSources + 1);
        // Get all the stored items
        ArrayList<String> storedSourceName = prefStore.getStringList("sourceName");
        ArrayList<Boolean> storedSourceMask = prefStore.getBooleanList("sourceMask");
        ArrayList<Integer> storedSourceIcon = prefStore.getIntList("sourceIcon");
        ArrayList<String> storedSourceUrl = prefStore.getStringList("urls");
        ArrayList<Boolean> storedSourceIsStream = prefStore.getBooleanList("urlsStream");
        // The IR lists get an entry for every source, hidden or not, so they stay indexed by
        // source number.
        sourceIrFlags = new ArrayList<Boolean>(maxSources );
        sourceIrNames = new ArrayList<String>(maxSources );
        ArrayList<String> storedSourceIrNames = prefStore.getStringList("sourceIRlist");
        ArrayList<Boolean> storedSourceIrFlags = prefStore.getBooleanList("sourceIR");

        // so that indexing matches sources

        sourceIrFlags.add(false);
        sourceIrNames.add("");

        sourceNames.clear();
        sourceIndices.clear();
        sourceIcons.clear();
        sourceUrls.clear();
        sourceStreams.clear();
        sourceNames.add("Off"); // slot 0 is all off
        sourceIndices.add(0);
        sourceIcons.add(0);
        sourceUrls.add("");
        sourceStreams.add(false);
        hasSources = false;
        for (i = 0; i < maxSources; i++) {

            // Before the first sync nothing is stored: no IR keys then.
            sourceIrFlags.add(i < storedSourceIrFlags.size() && storedSourceIrFlags.get(i));
            sourceIrNames.add(i < storedSourceIrNames.size() ? storedSourceIrNames.get(i) : "");
            // A true mask entry, or a missing one, leaves the source without a button, though it
            // keeps its IR entries above.
            if (i >= storedSourceMask.size() || storedSourceMask.get(i) )
                continue;

            sourceNames.add(storedSourceName.get(i));
            sourceIndices.add(i+1);
            sourceIcons.add(storedSourceIcon.get(i));
            // URLs and stream flags are read at i + 1, one past the index used for the name, icon
            // and mask.
            Log.d("fscreen", "Adding source " + storedSourceName.get(i) + "Index: " + i + " Url:" + storedSourceUrl.get(i+1));
            sourceUrls.add(storedSourceUrl.get(i+1));
            sourceStreams.add(storedSourceIsStream.get(i+1));
            Log.d("fscreen", "Adding source url" + storedSourceUrl.get(i+1) + "Index: " + i);
            hasSources = true;

        }


        // Created here so the connect() in onResume has a listener to pass.
        vmmListener = new FullscreenVmmListener();

    }

    /**
     * The buttons are removed and the list emptied so the next onCreateView rebuilds it from index
     * 0. Button positions then line up with the source lists again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int i = 0; i < sourceButtons.size(); i++) {
            sourceList.removeView(sourceButtons.get(i));
        }
        sourceButtons.clear();
        if (rcWindow != null && rcOverlay != null)
            rcOverlay.clear();
        if (previewFrame != null && preview != null) {
            preview.deleteView();
        }

    }
    /**
     * Gives each row the position its name had when the adapter was built and reports stable IDs.
     * A duplicate name maps to the last position holding it.
     */
    private class SinkListAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> positions;

        public SinkListAdapter(Context context, int textViewresourceId, List<String> items) {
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

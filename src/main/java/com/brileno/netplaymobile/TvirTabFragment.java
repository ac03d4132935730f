/*
 * Shows the sinks stored in preferences as a column of buttons, lets the user pick one, and sends
 * CEC on, off and select commands or IR keys for it over a socket. onCreate(Bundle) builds the
 * sink lists once, onCreateView makes the buttons and an IrRemotePanel, and onDestroyView takes
 * the buttons off so the next view can rebuild them. Picking a sink sets selectedSinkIndex and
 * hands that sink's IR flag string to the panel. Each command is stored in lastCommand and sent at
 * once when connected; otherwise connect() opens a socket and TvirConnectionListener sends
 * lastCommand on connect.
 */
package com.brileno.netplaymobile;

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
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.InetAddress;
import java.util.ArrayList;

/*
    Fragment class for Tvir Tab
 */

public class TvirTabFragment extends androidx.fragment.app.Fragment {
    private LinearLayout sourceList;
    /**
     * One button per entry of sinkNames, in the same order, so a button's position is also its
     * position in sinkIndices.
     */
    private ArrayList<Button> sinkButtons;
    private TvirConnectionListener listener;
    /**
     * This fragment's own socket, separate from the one inside irPanel; onPause() and onDestroy()
     * close and null it.
     */
    private SocketConnection connection;
    /**
     * Starts empty so the length check in onConnected() skips it until a button builds a command.
     */
    private String lastCommand = "";
    /**
     * 1-based number of the picked sink, or -1 when none is picked; commands are only built while
     * it is above 0.
     */
    private Integer selectedSinkIndex = -1;
    private RelativeLayout annunciatorWindow;
    private GridLayout irGrid;

    private ArrayList<String> sinkNames;
    /**
     * Holds i + 1 for each stored sink i that is not masked, so a list position maps to the
     * 1-based number used in commands.
     */
    private ArrayList<Integer> sinkIndices;
    private ArrayList<String> sinkIrLists;
    private ArrayList<Boolean> sinkIrFlags;
    private int tabIndex;

    /**
     * Stays null when the layout has no RcWin view; the sink click handler checks for that.
     */
    private IrRemotePanel irPanel;



    /**
     * The tab number travels in the arguments bundle under the key "TVIR"; onCreate(Bundle) reads it back
     * into tabIndex under the same key.
     */
    public static TvirTabFragment newInstance(int tvirIn) {
        Bundle args = new Bundle();
        Log.d("TVIR", "tab instance created");
        args.putInt("TVIR", tvirIn);
        TvirTabFragment fragment = new TvirTabFragment();
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onResume() {
        Log.d("TVIR", "onresume");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only this fragment's connection is closed here; irPanel keeps its own.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TVIR", "ondestroy");
        super.onDestroy();

        // This is the same teardown as in onPause(); either one may run first, and the null check makes
        // the second a no-op.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.frag_tvir, container, false);
        sourceList = rootView.findViewById(R.id.sourceListView);
        Button cecOn_btn = rootView.findViewById(R.id.cecon_btn);
        cecOn_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Click action
                Log.d("TVIR","Onclick with ss = " + selectedSinkIndex);
                // Example: sink number 3 gives "QCECON003\r". Sink numbers start at 1, so > 0
                // means some sink is picked.
                if(selectedSinkIndex > 0) {
                    lastCommand = String.format("QCECON%03d\r", selectedSinkIndex);
                    if (connection != null && connection.isConnected() && !connection.hasFailed()) {
                        connection.send(lastCommand);
                    } else {
                        connect();
                    }
                }
            }
        });

        Button cecOff_btn = rootView.findViewById(R.id.cecoff_btn);
        cecOff_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Click action
                if(selectedSinkIndex > 0) {
                    lastCommand = String.format("QCECOFF%03d\r", selectedSinkIndex);
                    if (connection != null && connection.isConnected() && !connection.hasFailed()) {
                        connection.send(lastCommand);
                    } else {
                        connect();
                    }
                }
            }
        });
        Button cecSel_btn = rootView.findViewById(R.id.cecsel_btn);
        cecSel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Click action
                if(selectedSinkIndex > 0) {
                    // QCECSEL uses the same three-digit sink number and the same send-or-connect
                    // path as the on and off buttons.
                    lastCommand = String.format("QCECSEL%03d\r", selectedSinkIndex);
                    if (connection != null && connection.isConnected() && !connection.hasFailed()) {
                        connection.send(lastCommand);
                    } else {
                        connect();
                    }
                }
            }
        });

        // Create source list buttons
        for (int i = 0; i < sinkNames.size(); i++) {
            // sinkButtons is expected to be empty here, because get(i) must return the button just
            // added. onDestroyView() clears it for that reason.
            sinkButtons.add(new Button(getActivity().getApplicationContext()));
            sinkButtons.get(i).setText(sinkNames.get(i));
            sinkButtons.get(i).setTextColor(Color.WHITE);
            sinkButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Click action
                    // Every button is reset to white and only the clicked one is turned red, so at
                    // most one sink appears selected, and selected keeps its list position.
                    int selected = -1;
                    // Unselect Previously selected source
                    for (int j = 0; j < sinkButtons.size(); j++) {
                        sinkButtons.get(j).setTextColor(Color.WHITE);
                        if (sinkButtons.get(j) == view) {
                            Log.d("TVIR", "Selected sink " + sinkNames.get(j) + "Index: " + j + "Srcidx: " + sinkIndices.get(j));
                            sinkButtons.get(j).setTextColor(Color.RED);
                            selected = j;
                        }
                    }
                    // sinkButtons and sinkIndices are filled in step, so a found view gives
                    // selected below the size; selected is -1 when the view is not found.
                    if(selected >= sinkIndices.size()){
                        Log.d("TVIR", "Selected IDX out of range " + selected);
                        selectedSinkIndex = -1;
                    }
                    else {
                        // Example: with masks [true, false, false], the second button has selected
                        // 1, gets sink number 3, and its IR flags come from sinkIrLists.get(2).
                        selectedSinkIndex = selected >= 0 ? sinkIndices.get(selected) : -1;
                    }

                    if(selectedSinkIndex > 0 && irPanel != null){
                        irPanel.setTvIndex(selectedSinkIndex);
                        // sinkIrLists holds the placeholder first, so the button at position selected is row selected + 1.
                        irPanel.updateGrid(sinkIrLists.get(selected + 1));
                        irPanel.show();
                    }
                }
            });
            sourceList.addView(sinkButtons.get(i));
        }
        annunciatorWindow = rootView.findViewById(R.id.anniWin);
        irGrid = rootView.findViewById(R.id.RcWin);
        // The panel starts hidden, and hide() also closes any panel connection; it is shown only
        // after a sink numbered above 0 is picked.
        if(irGrid != null){
            irPanel = new IrRemotePanel(getActivity().getApplicationContext(), irGrid,
                    getActivity().getApplicationContext().getResources().getDisplayMetrics().density * 11.0F);
            irPanel.hide();
        }
        return rootView;
    }

    /**
     * Uses the same host as the panel's connect(): the "VmmIP" default preference, port 9092,
     * opened on the AsyncTask thread pool, with failures only logged.
     */
    public void connect() {
        // A connection that is up, still opening or has failed is closed before the field is
        // replaced.
        if (connection != null) {
            connection.disconnect();
        }
        String ip = "";
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        ip = pref.getString("VmmIP", "");
        Log.d("TVIR", "Read IP " + ip);
        try {
            Log.d("TVIR", "Connecting to " + ip);
            InetAddress address = InetAddress.getByName(ip);
            // listener is created in onCreate(Bundle), which runs before any click can reach this
            // method.
            connection = new SocketConnection(address.getHostAddress(), 9092, 5000, listener);
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("TVIR", "Get ip failed");
        }

    }

    public class TvirConnectionListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("TVIR", "Vmm connected");
            // Resends the command whose click found no live connection; the length check skips the
            // initial empty value.
            if (lastCommand.length() > 2) connection.send(lastCommand);

        }

        @Override
        public void onDisconnected(Exception e) {

            Log.d("TVIR", "Vmm disconnected");
            // An error close opens NsdLoginActivity so the host can be set again; getActivity() is
            // used, so the fragment must still be attached when this callback runs.
            if (e != null) {
                Log.d("TVIR", "Connection Error, loading config page");
                Intent configIntent = new Intent(getActivity().getApplicationContext(), NsdLoginActivity.class);
                startActivity(configIntent);
            }
        }

        @Override
        public void onReceive(String result) {

            Log.d("TVIR", "Vmm receive " + result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabIndex = getArguments().getInt("TVIR");
        // A stored sink is included only when its index is below both maxSinks and the size of the
        // sinkMask list and its mask is false.
        final int maxSinks = getActivity().getApplicationContext().getResources().getInteger(R.integer.max_sinks);

        sinkButtons = new ArrayList<>(maxSinks + 1);
        sinkNames = new ArrayList<>(maxSinks + 1);
        sinkIndices = new ArrayList<>(maxSinks + 1);
        PrefsStore prefStore = new PrefsStore(getActivity().getApplicationContext());

        ArrayList<String> sinks = prefStore.getStringList("sinkName");
        ArrayList<Boolean> masks = prefStore.getBooleanList("sinkMask");

        sinkNames.clear();
        sinkIndices.clear();
        sinkIrFlags = new ArrayList<>(maxSinks);
        sinkIrLists = new ArrayList<>(maxSinks);

        ArrayList<String> irLists = prefStore.getStringList("sinkIRlist");
        ArrayList<Boolean> irFlags = prefStore.getBooleanList("sinkIR");

        // These placeholders make sinkIrFlags and sinkIrLists one entry longer than sinkNames.
        sinkIrFlags.add(false);
        sinkIrLists.add("");
        for (int i = 0; i < maxSinks; i++) {
            // sinkName, sinkIRlist and sinkIR are read at the same index, so each must hold an
            // entry for every unmasked index in sinkMask.
            if (i < masks.size() && !masks.get(i)) {
                sinkNames.add(sinks.get(i));
                sinkIndices.add(i + 1);
                sinkIrFlags.add(irFlags.get(i));
                sinkIrLists.add(irLists.get(i));
                Log.d("TVIR", "Adding sink " + sinks.get(i) + "Index: " + i);

            }

        }
        // Set here, before onCreateView, so every connection opened from a click gets this
        // listener.
        listener = new TvirConnectionListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove source buttons

        for (int i = 0; i < sinkButtons.size(); i++) {
            sourceList.removeView(sinkButtons.get(i));

        }
        // The sink lists from onCreate(Bundle) are kept and selectedSinkIndex is not reset, so a
        // recreated view shows the same buttons with none highlighted while the old selection
        // still drives the CEC buttons.
        sinkButtons.clear();

    }
}

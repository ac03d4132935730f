/*
 * Builds a 48-slot grid of IR remote key buttons for one TV and sends the pressed key over a
 * socket. The constructor loads one icon per key index and fills irSlotMap, which puts key index k
 * at grid slot irSlotMap[k], or nowhere when that is -1. updateGrid(String) applies per-key enable
 * flags, rebuilds the grid slot by slot, and gives each visible button a click handler that
 * formats a QDIRCODE command from tvIndex and the key index. With no live connection the click
 * calls connect(), and IrConnectionListener sends lastCommand once the socket reports it is
 * connected, so the click that opened the connection is still delivered.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * tvIndex starts at 0, which passes the 0..999 check in the click handler, so a click before
 * setTvIndex(int) addresses TV 000.
 */
public class IrRemotePanel {
    private GridLayout gridLayout;
    /**
     * Sent as the first three digits of each command; a click only sends when this lies in 0..999.
     */
    private int tvIndex;
    /**
     * Null until the first connect(); each connect() disconnects the previous object before
     * replacing it.
     */
    private SocketConnection connection;
    /**
     * Most recent command built by a click, kept so IrConnectionListener.onConnected() can send it
     * when the connection opened for that click comes up.
     */
    private String lastCommand;
    private Context context;
    float iconSize;
    /**
     * Indexed by key index (icon position), not by grid slot; true keeps that key off the grid.
     * updateGrid(String) overwrites only as many entries as it receives flags.
     */
    private boolean[] keyDisabled = new boolean[48];
    private ArrayList<Button> buttons;
    /**
     * Position k holds the drawable for key index k, so the add order in the constructor must stay
     * in step with irSlotMap[k].
     */
    private ArrayList<Drawable> icons;
    /**
     * Maps key index to grid slot, -1 meaning the key never appears. Each slot value is used once
     * here; if two enabled keys shared a slot, the scans in updateGrid and onClick would both pick
     * the higher key index.
     */
    private int[] irSlotMap = new int[48];
    /**
     * Handed to every SocketConnection made by connect(), so callbacks act on this panel's
     * connection and lastCommand.
     */
    public IrConnectionListener listener;


    /**
     * icons receives exactly 48 drawables, added in blocks of four beside the slot assignments for
     * the same four key indices. Each drawable is found by name at run time; a name with no
     * resource makes getIdentifier return 0, and loading id 0 throws.
     */
    public IrRemotePanel(Context _context, GridLayout grid, float iconsize) {
        gridLayout = grid;
        context = _context;
        // Every key starts enabled.
        for(int i = 0; i < 48; i++){
            keyDisabled[i] = false;
        }
        icons = new ArrayList<>(48);
        buttons = new ArrayList<>(48);
        iconSize = iconsize;
        lastCommand = "";
        listener = new IrConnectionListener();
        Log.d("irtvwin","Adding icon 0 ");
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ion", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ioff", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ipower", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iup", null, _context.getPackageName())));
        // Key indices 0 and 1 have no slot, so their icons are loaded but never shown; key 2 takes
        // slot 0, the first cell added to the grid.
        irSlotMap[0] = -1;
        irSlotMap[1] = -1;
        irSlotMap[2] = 0;
        irSlotMap[3] = 10;
        Log.d("irtvwin","Adding icon 4 ");
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/idown", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ileft", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iright", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iselect", null, _context.getPackageName())));
        irSlotMap[4] = 26;
        irSlotMap[5] = 17;
        irSlotMap[6] = 19;
        irSlotMap[7] = 18;
        Log.d("irtvwin","Adding icon 8 ");
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iguide", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/imenu", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/icancel", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ichannelup", null, _context.getPackageName())));
        irSlotMap[8] = 11;
        irSlotMap[9] = 9;
        irSlotMap[10] = 25;
        irSlotMap[11] = 8;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ichanneldown", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ivolumeup", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ivolumedown", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/imute", null, _context.getPackageName())));
        irSlotMap[12] = 16;
        irSlotMap[13] = 32;
        irSlotMap[14] = 40;
        irSlotMap[15] = -1;
        // Key indices 15, 16 and 17 all load the mute drawable; only 17 has a slot (42), the other
        // two are never shown.
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/imute", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/imute", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iprevious", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iplay", null, _context.getPackageName())));
        irSlotMap[16] = -1;
        irSlotMap[17] = 42;
        irSlotMap[18] = 27;
        irSlotMap[19] = -1;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ipause", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ifastforward", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/irewind", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/inext", null, _context.getPackageName())));
        irSlotMap[20] = -1;
        irSlotMap[21] = -1;
        irSlotMap[22] = -1;
        irSlotMap[23] = -1;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iback", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/istop", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iyellow", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iblue", null, _context.getPackageName())));
        irSlotMap[24] = -1;
        irSlotMap[25] = -1;
        irSlotMap[26] = 4;
        irSlotMap[27] = 5;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ired", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/igreen", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iinput", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i0", null, _context.getPackageName())));
        irSlotMap[28] = 6;
        irSlotMap[29] = 7;
        irSlotMap[30] = 1;
        irSlotMap[31] = 38;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i1", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i2", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i3", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i4", null, _context.getPackageName())));
        irSlotMap[32] = 13;
        irSlotMap[33] = 14;
        irSlotMap[34] = 15;
        irSlotMap[35] = 21;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i5", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i6", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i7", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i8", null, _context.getPackageName())));
        irSlotMap[36] = 22;
        irSlotMap[37] = 23;
        irSlotMap[38] = 29;
        irSlotMap[39] = 30;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/i9", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/istar", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ipound", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ion", null, _context.getPackageName())));
        irSlotMap[40] = 31;
        irSlotMap[41] = 37;
        irSlotMap[42] = 39;
        irSlotMap[43] = -1;
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ioff", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/ipower", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iup", null, _context.getPackageName())));
        icons.add(ContextCompat.getDrawable(_context, _context.getResources().getIdentifier("@drawable/iup", null, _context.getPackageName())));
        // Key indices 43 to 47 repeat earlier drawables and have no slot; they only fill icons and
        // irSlotMap out to 48 entries.
        irSlotMap[44] = -1;
        irSlotMap[45] = -1;
        irSlotMap[46] = -1;
        irSlotMap[47] = -1;


    }
    /**
     * Reads the host from the "VmmIP" default preference and opens a SocketConnection to port 9092
     * on the shared AsyncTask thread pool. If resolving or opening throws, the exception is only
     * logged and connection still holds the object just disconnected.
     */
    public void connect() {
        if (connection != null) {
            connection.disconnect();
        }
        String ip = "";
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        ip = pref.getString("VmmIP", "");
        Log.d("irtvwin", "Read IP " + ip);
        try {
            Log.d("irtvwin", "Connecting to " + ip);
            // getHostAddress() turns a host name stored in the preference into its numeric address
            // before SocketConnection gets it.
            InetAddress address = InetAddress.getByName(ip);
            connection = new SocketConnection(address.getHostAddress(), 9092, 5000, listener);
            connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.d("irtvwin", "Get ip failed");
        }

    }
    /**
     * Inner class, so its callbacks read the panel's current connection and lastCommand fields at
     * the moment they run.
     */
    public class IrConnectionListener implements SocketListener {
        @Override
        public void onConnected() {
            Log.d("irtvwin", "Vmm connected");
            // The click handler sets lastCommand before calling connect(), so this delivers the
            // pending command as soon as the new socket is up.
            if (connection != null && lastCommand != null) connection.send(lastCommand);

        }

        @Override
        public void onDisconnected(Exception e) {

            Log.d("irtvwin", "Vmm disconnected");
            // A non-null exception marks an error close; here it is only logged, while the tab
            // fragment's listener opens the login screen instead.
            if (e != null) {
                Log.d("irtvwin", "Connection Error, loading config page");
            }
        }

        @Override
        public void onReceive(String result) {

            Log.d("irtvwin", "Vmm receive " + result);
        }

    }
    public void setTvIndex(int tvIndex){
        this.tvIndex = tvIndex;
    }

    /**
     * Out-of-range numbers are ignored, which is how updateGrid drops any flags past the 48th.
     */
    public void setKeyDisabled(int keyNum, boolean val){
        if(keyNum >=0 && keyNum < 48){
            keyDisabled[keyNum] = val;
        }
    }

    /**
     * Flags are applied even when gridLayout is null; only the view rebuild is skipped. The
     * rebuild always clears first and then makes one button per slot in slot order.
     */
    public void updateGrid(String keyFlags){
        final float scale = context.getResources().getDisplayMetrics().density;
        // keyFlags holds whitespace-separated flags, one per key. "0" disables the key and any other
        // token enables it, so "1 0 1" disables only key 1. Keys past the last token keep their
        // earlier state, and tokens past 48 are ignored. Leading whitespace yields an empty first
        // token, which shifts every flag by one.
        String[] split = keyFlags.split("\\s+");
        for(int i = 0; i < split.length; i++){
            if(split[i].equalsIgnoreCase("0")){
                setKeyDisabled(i,true);
            }else{
                setKeyDisabled(i,false);
            }
        }
        if(gridLayout != null) {
            clear();
            // For each slot the inner loop looks for an enabled key index mapped to it. Example:
            // slot 0 finds key 2; if the flags string has "0" at position 2, no key is found and
            // slot 0 gets an invisible placeholder instead.
            for (int i = 0; i < 48; i++) {
                int key = -1;
                for (int j = 0; j < 48; j++) {
                    if (irSlotMap[j] == i) {
                        if (!keyDisabled[j]) {
                            key = j;
                        }
                    }
                }
                if (key >= 0) {
                    // clear() emptied buttons and slots come in increasing order, so add(i, ...)
                    // appends and the list index equals the slot number.
                    buttons.add(i, new Button(context));
                    // Elevation of 11 dp and a 50 dp square cell, each converted to pixels with
                    // the display density.
                    buttons.get(i).setElevation(11*context.getResources().getDisplayMetrics().density);

                    buttons.get(i).setLayoutParams(new LinearLayout.LayoutParams((int) (50.0F * scale), (int) (50.0F * scale)));
                    // The background is the icon of the key found for this slot, so the slot
                    // number itself never picks an icon.
                    buttons.get(i).setBackground(icons.get(key));
                    buttons.get(i).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.clear)));
                    buttons.get(i).setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
                    // The focused button is tinted with R.color.selected and goes back to
                    // R.color.clear when focus leaves; the listener finds its button by identity
                    // in buttons.
                    buttons.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener(){
                        @Override
                        public void onFocusChange(View view, boolean b) {

                            for(int j = 0; j < buttons.size(); j++){
                                if(buttons.get(j) == view) {
                                    if(view.hasFocus()) {
                                        buttons.get(j).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.selected)));
                                    }else{
                                        buttons.get(j).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.clear)));


                                    }
                                }
                            }

                        }
                    });
                    // Recovers the slot from the clicked view's position in buttons, then the key
                    // index from irSlotMap, using keyDisabled as it stands at click time rather
                    // than when the grid was built.
                    buttons.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            int key = -1;
                            int mappedKey = -1;

                            // Find the key index mapped to the pressed button
                            for (int j = 0; j < buttons.size(); j++) {
                                if (buttons.get(j) == view) {
                                    for(int k=0; k < 48; k++){
                                        if (irSlotMap[k] == j) {
                                            if (!keyDisabled[k]) {
                                                mappedKey = k;
                                            }
                                        }
                                    }
                                    Log.d("irtvwin", "Selected ir " + j + " Index: " + mappedKey);
                                }
                            }
                            // After a rebuild buttons holds 48 entries and mappedKey is at most
                            // 47, so key takes mappedKey; it stays -1 only when no enabled key
                            // maps to the slot.
                            if (mappedKey >= buttons.size()) {
                                Log.d("irtvwin", "Selected IDX out of range " + mappedKey);
                            } else {
                                key = mappedKey;
                            }

                            if(tvIndex <0 || tvIndex > 999){
                                Log.d("irtvwin", "Selected Tv out of range " + tvIndex);
                            }else {
                                // Example: tvIndex 7 and the power key (index 2) give
                                // "QDIRCODE007002 R=01\r". The key index, not the grid slot, goes
                                // into the command.
                                lastCommand = String.format("QDIRCODE%03d%03d R=01\r", tvIndex, key);
                                // Without a live connection nothing is sent here; connect() opens
                                // a socket and IrConnectionListener.onConnected() sends
                                // lastCommand.
                                if (connection != null && connection.isConnected() && !connection.hasFailed()) {
                                    connection.send(lastCommand);
                                } else {
                                    Log.e("irtvwin", "Opening connection");
                                    connect();
                                }
                            }
                            // Both flags override the user's and the view's haptic settings, so
                            // the tick plays even where haptics are turned off.
                            gridLayout.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                            // Fades the button out over 200 ms as press feedback, then the end
                            // action sets it back to full opacity.
                            view.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    view.setAlpha(1);
                                }
                            });




                        }
                    });
                } else {
                    // Placeholders fill the 50 dp cell so visible keys keep their slot positions;
                    // they have no click or focus handler.
                    buttons.add(i, new Button(context));
                    buttons.get(i).setVisibility(View.INVISIBLE);
                    buttons.get(i).setLayoutParams(new LinearLayout.LayoutParams((int) (50.0F * scale), (int) (50.0F * scale)));

                }
                // Each slot adds exactly one view, so every rebuild gives the grid 48 children.
                gridLayout.addView(buttons.get(i));

            }
        }
    }

    /**
     * Takes the key buttons off the grid, as when the screen that holds the panel goes.
     */
    public void clear(){
        if(gridLayout != null){
            for (int i = 0; i < buttons.size(); i++) {
                gridLayout.removeView(buttons.get(i));
            }
        }
        // buttons is emptied even when there is no grid, which keeps the index-equals-slot rule of
        // updateGrid.
        buttons.clear();
    }

    /**
     * INVISIBLE counts as not shown, as does GONE, the value hide() uses.
     */
    public boolean isShown(){
        return gridLayout != null && gridLayout.getVisibility() == View.VISIBLE;
    }

    public void show(){
        if(gridLayout != null){
            gridLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Hides the grid and closes this panel's connection; a later click that finds no live
     * connection calls connect() again.
     */
    public void hide(){
        if(gridLayout != null){
            gridLayout.setVisibility(View.GONE);
        }
        // The field is not nulled here; connect() disconnects it again before replacing it.
        if(connection != null) {
            connection.disconnect();
        }
    }


}

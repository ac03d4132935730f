/*
 * Shows video previews of the configured sources with an IR remote overlay, and keeps a socket
 * open to the host saved as VmmIP. onCreate builds parallel lists of unmasked sources headed by an
 * Off entry and makes one button per entry in a scrolling strip; a click points the remote panel
 * at that source and reopens the preview player with its stream URL. Touches show the overlay and
 * restart a five-second timer that hides it. The host connection is opened in onCreate and
 * onResume and dropped in onPause and onDestroy; a disconnect that carries an error opens
 * NsdLoginActivity.
 */
package com.brileno.netplaymobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.net.InetAddress;
import java.util.ArrayList;

public class VideoActivity extends BaseDrawerActivity {

    private DrawerLayout drawerLayout2;
    private FrameLayout previewWindow;
    private TextView previewText;
    private GridLayout controlGrid;
    private HorizontalScrollView sourceScroll;
    private LinearLayout sourceListLayout;
    /**
     * sourceNames through sourceUrlStreamFlags are parallel lists indexed by button position:
     * position 0 is the Off entry and each later position is one unmasked source, so all of them
     * must grow together.
     */
    private ArrayList<String> sourceNames;
    private ArrayList<Integer> sourceIndices;
    private ArrayList<Integer> sourceIcons;
    private ArrayList<String> sourceUrls;
    private ArrayList<String> sourceIrList;
    private ArrayList<Boolean> sourceIrFlags;
    private ArrayList<Boolean> sourceUrlStreamFlags;
    /**
     * Holds the buttons in the same positions as the lists above; click handling finds a button's
     * position by identity in this list.
     */
    private ArrayList<Button> sourceButtons;
    /**
     * Source number of the last clicked button: 0 for Off, i + 1 for preference slot i, and -1
     * before any click.
     */
    private int selectedSourceIndex;
    /**
     * True when at least one slot is unmasked; decides whether a player is created at all.
     */
    private boolean hasSources;
    public VmmListener vmmListener;
    private SocketConnection vmmConnection;
    private String lastIp="";
    /**
     * Stays null when the layout has no RcWin grid.
     */
    private IrRemotePanel osd;
    /**
     * Pending hide timer; null means the overlay is hidden or hiding, so the next touch must show
     * it again.
     */
    private CountDownTimer osdHideTimer;
    /**
     * Null when the layout has no preview window or no source is unmasked; every player call
     * checks for it.
     */
    private vsmedia player;
    private boolean profilingEnabled;

    /**
     * Every touch, before any view receives it, either shows the overlay (no timer pending) or
     * cancels the pending timer, then starts a fresh one, so the overlay hides five seconds after
     * the last touch. Touches at 0 s and 3 s: shown at 0 s, hidden at 8 s.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("Video", "Dispatch called");
        Log.d("Video","Native mem alloc" + Debug.getNativeHeapAllocatedSize()  + " size: " + Debug.getNativeHeapSize() );

        if (osdHideTimer == null)
        {
            Log.d("Video","Show OSD");
            showOsd();
        }
        else
        {
            osdHideTimer.cancel();
            osdHideTimer = null;
        }
        // Ticks once a second, but only onFinish acts; it also clears the field so the next touch
        // counts as a new show.
        osdHideTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                Log.d("Video","Hide OSD");
                hideOsd();
                osdHideTimer = null;
            }
        };
        osdHideTimer.start();

        return super.dispatchTouchEvent( ev );
    }

    /**
     * Slides the source strip up by its own height and the control grid down by its own height
     * while both fade out over 800 ms; the panel is hidden and the strip set to GONE only when
     * those fades end.
     */
    public void hideOsd() {
        Log.d("Video","Hide OSD");
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation1.setDuration(800);
        alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if (osd != null) {
                    osd.hide();
                }
            }
        });
        // Fill-after keeps each view faded and shifted once the animation ends, so it does not
        // jump back before its end callback runs.
        alphaAnimation1.setFillAfter(true);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation2.setDuration(800);
        alphaAnimation2.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (sourceScroll != null) {
                    sourceScroll.setVisibility(View.GONE);
                }
            }
        } );
        alphaAnimation2.setFillAfter(true);


        // Offsets use the views' current heights: a 300 px grid moves 300 px down and a 120 px
        // strip moves 120 px up.
        TranslateAnimation trlAnimation1 = new TranslateAnimation(0,0,0, controlGrid.getHeight());
        trlAnimation1.setDuration(800);
        trlAnimation1.setFillAfter(true);
        TranslateAnimation trlAnimation2 = new TranslateAnimation(0,0,0, -sourceScroll.getHeight());
        trlAnimation2.setDuration(800);
        trlAnimation2.setFillAfter(true);

        AnimationSet animationSet1 = new AnimationSet(true);
        animationSet1.setInterpolator(new AccelerateInterpolator());
        animationSet1.setRepeatCount(0);
        animationSet1.addAnimation(trlAnimation1);
        animationSet1.addAnimation(alphaAnimation1);

        AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.setInterpolator(new AccelerateInterpolator());
        animationSet2.setRepeatCount(0);
        animationSet2.addAnimation(trlAnimation2);
        animationSet2.addAnimation(alphaAnimation2);

        sourceScroll.startAnimation(animationSet2);
        // The grid animates only while the panel is showing; otherwise its fade never starts and
        // osd.hide is not called a second time.
        if (osd.isShown() == true) {
            controlGrid.startAnimation(animationSet1);
        }
    }

    /**
     * Reverse of hideOsd: each part is made visible and brought to the front, then starts one
     * own-height away from its resting place and slides back while fading in over 800 ms.
     */
    public void showOsd() {
        Log.d("Video", "Unhide OSD");

        if (osd != null) {
            osd.show();
            controlGrid.bringToFront();

            AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation1.setDuration(800);
            alphaAnimation1.setFillAfter(true);

            TranslateAnimation trlAnimation1 = new TranslateAnimation(0, 0, controlGrid.getHeight(),0 );
            trlAnimation1.setDuration(800);
            trlAnimation1.setFillAfter(true);

            AnimationSet animationSet1 = new AnimationSet(true);
            animationSet1.setInterpolator(new AccelerateInterpolator());
            animationSet1.setRepeatCount(0);
            animationSet1.addAnimation(trlAnimation1);
            animationSet1.addAnimation(alphaAnimation1);

            controlGrid.startAnimation(animationSet1);
        }

        if (sourceListLayout != null) {
            sourceScroll.setVisibility(View.VISIBLE);
            sourceScroll.bringToFront();
            AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation1.setDuration(800);
            alphaAnimation1.setFillAfter(true);
            TranslateAnimation trlAnimation1 = new TranslateAnimation(0, 0, -sourceScroll.getHeight(),0 );
            trlAnimation1.setDuration(800);
            trlAnimation1.setFillAfter(true);
            AnimationSet animationSet1 = new AnimationSet(true);
            animationSet1.setInterpolator(new AccelerateInterpolator());
            animationSet1.setRepeatCount(0);
            animationSet1.addAnimation(trlAnimation1);
            animationSet1.addAnimation(alphaAnimation1);
            sourceScroll.startAnimation(animationSet1);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // The screen is kept on and turned on while this window is shown, so a preview is not cut
        // off by the display sleeping.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Runs the BaseDrawerActivity override, which also builds the drawer, so the views looked
        // up below exist only after this call.
        setContentView(R.layout.videoactivity);
        profilingEnabled = false;
        osdHideTimer = null;
        selectedSourceIndex= -1;
        // Number of source slots read from the stored preference lists; the lists that carry the
        // Off entry get one extra slot of capacity.
        int maxSrcNo = getApplicationContext().getResources().getInteger(R.integer.max_sources);

        //Drawer
        drawerLayout2 = findViewById(R.id.drawer_layout);
        sourceScroll = findViewById(R.id.sourceList);
        sourceButtons = new ArrayList<Button>(maxSrcNo + 1 );

        PrefsStore preferences = new PrefsStore(getApplicationContext());
        profilingEnabled = preferences.getBoolean("Profiling");

        sourceNames = new ArrayList<String>(maxSrcNo + 1 );
        sourceIndices = new ArrayList<Integer>(maxSrcNo + 1 );
        sourceIcons = new ArrayList<Integer>(maxSrcNo + 1 );
        ArrayList<String> allSourceNames = new ArrayList<String>( maxSrcNo );
        ArrayList<Boolean> allSourceMasks = new ArrayList<Boolean>( maxSrcNo );
        ArrayList<Integer> allSourceIcons = new ArrayList<Integer>( maxSrcNo );
        sourceUrls = new ArrayList<String>( maxSrcNo + 1 );
        sourceUrlStreamFlags =  new ArrayList<Boolean>( maxSrcNo + 1 );

        ArrayList<String> allSourceUrls = new ArrayList<String>( maxSrcNo + 1);
        ArrayList<Boolean> allSourceUrlStreams = new ArrayList<Boolean>( maxSrcNo + 1);
        ArrayList<String> allSourceIrLists = new ArrayList<String>( maxSrcNo );
        ArrayList<Boolean> allSourceIrs = new ArrayList<Boolean>( maxSrcNo );

        allSourceNames = preferences.getStringList("sourceName");
        allSourceMasks = preferences.getBooleanList("sourceMask");
        allSourceIcons = preferences.getIntList("sourceIcon");

        // Names, masks, icons and IR data are read at slot i, but the URL lists at i + 1, so the
        // stored URL lists hold one leading entry before slot 0.
        allSourceUrls =  preferences.getStringList( "urls" );
        allSourceUrlStreams = preferences.getBooleanList("urlsStream" );

        sourceIrFlags = new ArrayList<Boolean>( maxSrcNo );
        sourceIrList = new ArrayList<String>( maxSrcNo );
        allSourceIrLists = preferences.getStringList("sourceIRlist" );
        allSourceIrs = preferences.getBooleanList("sourceIR" );
        sourceIrFlags.add(false); //Source 0 has no IR, off mode
        sourceIrList.add("");

        sourceNames.clear();
        sourceIndices.clear();
        sourceIcons.clear();
        sourceUrls.clear();
        sourceUrlStreamFlags.clear();

        // Every parallel list starts with this Off entry: no URL, no stream, source number 0, so a
        // button at position p maps to element p in each list.
        sourceNames.add( "Off" );
        sourceIndices.add( 0 );
        sourceIcons.add( 0 );
        sourceUrls.add( "" );
        sourceUrlStreamFlags.add(false);

        hasSources = false;

        // Slots whose mask is false are kept and numbered i + 1; slots past the end of the mask
        // list are skipped. Masks [false, true, false] give positions Off, slot 0 (number 1) and
        // slot 2 (number 3). Name, icon and IR lists need at least as many entries as the mask
        // list, the URL lists one more.
        for (int i = 0; i < maxSrcNo; i++) {
            if (i < allSourceMasks.size()) {
                if (allSourceMasks.get(i) == false) {
                    sourceNames.add(allSourceNames.get(i));
                    sourceIndices.add(i + 1);
                    sourceIcons.add(allSourceIcons.get(i));
                    sourceIrFlags.add(allSourceIrs.get(i));
                    sourceIrList.add(allSourceIrLists.get(i));
                    Log.d("Video", "Adding source " + allSourceNames.get(i) + "Index: " + i + " Url:" + allSourceUrls.get(i + 1) );
                    sourceUrls.add(allSourceUrls.get(i+1));
                    sourceUrlStreamFlags.add(allSourceUrlStreams.get(i+1));

                    Log.d("Video", "Adding source url" + allSourceUrls.get(i + 1)  + "Index: " + i );

                    hasSources = true;
                }
            }
        }

        sourceListLayout = findViewById(R.id.sourceListView);

        // One button per list entry, Off included; the click listeners read the shared lists at
        // click time, so those lists must stay unchanged after this loop.
        for (int i = 0; i < sourceNames.size(); i++) {
            sourceButtons.add( new Button(getApplicationContext() ) );
            sourceButtons.get(i).setText(sourceNames.get(i));
            sourceButtons.get(i).setTextColor(Color.WHITE);
            sourceButtons.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int selected =-1;
                    // Resets all buttons to white and marks only the clicked one red. The match is
                    // by identity, so selected becomes the clicked button's position.
                    for (int i=0; i<sourceButtons.size(); i++) {
                        sourceButtons.get(i).setTextColor(Color.WHITE);
                        if (sourceButtons.get(i) == v) {
                            Log.d("Video", "Selected source " + sourceNames.get(i) + "Index: " + i + "Srcidx: " + sourceIndices.get(i) );
                            sourceButtons.get(i).setTextColor(Color.RED);
                            selected = i;
                        }
                    }
                    if (selected >= sourceIndices.size() ) {
                        Log.d("Video", "Selected IDX out of range " + selected );
                        selected = -1;
                    }
                    // The Off button maps to 0, so the panel update below is skipped for it.
                    if (selected >= 0 ) {
                        selectedSourceIndex = sourceIndices.get(selected);
                    } else {
                        selectedSourceIndex = -1;
                    }

                    // The panel receives the source number and that source's stored IR list; Off
                    // leaves the panel as it was.
                    if ( selectedSourceIndex > 0 && osd != null ) {
                        osd.setTvIndex(selectedSourceIndex);
                        osd.updateGrid(sourceIrList.get(selected));
                    }

                    // The player is closed on every click and reopened only for a stream-enabled
                    // source with a known URL scheme. Off and sources without streaming show the
                    // licence message; other schemes show the no-stream message.
                    if ( player != null ) {
                        player.Close();
                        if ( sourceUrlStreamFlags.get(selected) == true ) {
                            player.Set_url(sourceUrls.get(selected));
                            player.Set_live(1);
                            player.Set_fullscreen(1);
                            player.Set_adjust_display(0);
                            player.Set_force_lowlat(0);
                            player.Set_audio_en(1);
                            player.Set_target(0.4f);
                            player.Set_drift_adj(0);
                            player.Set_use_hwaccel(1);
                            if ( profilingEnabled == true ) {
                                player.Set_fload_idx(selected);
                            } else {
                                player.Set_fload_idx(-1);
                            }

                            // The URL prefix picks the settings: rtsp turns drift adjustment on,
                            // http raises the target to 0.7, and smb does the same and also sets
                            // live to 0; each of these hides the preview text after Open.
                            if (sourceUrls.get(selected).startsWith("rtsp://")) {
                                player.Set_drift_adj(1);
                                player.Open();
                                previewText.setVisibility(View.GONE);
                            } else if (sourceUrls.get(selected).startsWith("http://")) {
                                player.Set_target(0.7f);
                                player.Open();
                                previewText.setVisibility(View.GONE);
                            } else if (sourceUrls.get(selected).startsWith("smb://")) {
                                player.Set_target(0.7f);
                                player.Set_live(0);
                                player.Open();
                                previewText.setVisibility(View.GONE);
                            } else {
                                previewText.setText("No mobile stream available");
                                previewText.setVisibility(View.VISIBLE);
                                previewText.bringToFront();
                            }
                        } else {
                            previewText.setText("Need Mobile Streaming License");
                            previewText.setVisibility(View.VISIBLE);
                            previewText.bringToFront();
                        }
                     }
                }
            });
            sourceListLayout.addView( sourceButtons.get(i) );
        }

        // The strip stays hidden until the first touch shows it.
        sourceScroll.setVisibility(View.GONE);

        controlGrid = findViewById(R.id.RcWin);
        if (controlGrid != null) {
            // Sizes are given in density-scaled pixels, e.g. 11 × 2.0 = 22 px on a density-2
            // screen; the player below gets 6 × density the same way.
            osd = new IrRemotePanel(getApplicationContext(), controlGrid, 11*getApplicationContext().getResources().getDisplayMetrics().density);
            osd.hide();
        }

        previewWindow = findViewById(R.id.previewWin);
        previewText = findViewById(R.id.previewText);
        // Without any unmasked source no player is made, so a button click only recolours buttons.
        if (previewWindow != null) {
            if ( hasSources == true) {
                previewText.setText("Select source for video preview");
                player = new vsmedia(getApplicationContext(), previewWindow, 6 * getApplicationContext().getResources().getDisplayMetrics().density, false);
                player.Set_intpath(getFilesDir().getAbsolutePath());
            } else {
                previewText.setText("Mobile preview or better license needed for video preview");
                player = null;
            }
            previewText.setVisibility(View.VISIBLE);
            previewText.bringToFront();
        }
        // The listener must exist before connectVmm, which hands it to the new connection.
        vmmListener = new VmmListener();
        connectVmm();
    }

    /**
     * Undoes onCreate: closes the host connection, takes the source buttons out of the strip,
     * clears the panel and releases the player's view before the base teardown runs.
     */
    @Override
    protected void onDestroy() {
        //Remove vmm connection
        if (vmmConnection != null) {
            vmmConnection.disconnect();
            vmmConnection = null;
        }
        //Remove buttons
        for (int i = 0; i < this.sourceButtons.size(); i++) {
            this.sourceListLayout.removeView(this.sourceButtons.get(i));
        }
        this.sourceButtons.clear();
        if (controlGrid != null && osd !=null) {
            osd.clear();
        }
        if (player != null) {
            player.deleteView();
        }
        super.onDestroy();
    }

    /**
     * Pairs with onResume: the connection and playback stop while the activity is not in front.
     * The player is closed but kept, so a later button click reopens it, and onResume opens a
     * fresh connection.
     */
    @Override
    protected void onPause() {
        //Remove vmm connection
        if (vmmConnection != null) {
            vmmConnection.disconnect();
            vmmConnection = null;
        }
        if (player != null) {
            player.Close();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        lastIp="";
        connectVmm();
    }


    /**
     * These callbacks run on the connection's worker thread, not the main thread; received lines
     * are only logged.
     */
    public class VmmListener implements SocketListener {

        public void onConnected() {
            Log.d("Video", "Vmm connected");
        }
        public void onReceive(String message) {
            Log.d("Video", "Vmm receive " + message);
        }
        public void onDisconnected(Exception lastError) {
            Log.d("Video", "Vmm disconnected");
            // In SocketConnection.readLoop, lastError is non-null only for an unknown host or a
            // non-I/O exception while the worker is not interrupted; refused or timed-out connects
            // report null and so do not open the login screen.
            if (lastError != null) {
                Log.d("Video", "Connection Error, loading config page");

                Intent intent = new Intent( getApplicationContext(),NsdLoginActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Resolves the VmmIP preference, a host name or an address, to a numeric address and opens a
     * new connection to port 9092 with a 5000 ms connect timeout. If resolving throws, the error
     * is only logged and vmmConnection keeps the previous, already disconnected object.
     */
    public void connectVmm() {

        if (vmmConnection != null) {
            // A connection still opening, as the one onCreate starts when onResume follows, is
            // closed too.
            vmmConnection.disconnect();
        }

        String hostAddress;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        hostAddress = sharedPref.getString("VmmIP","");
        Log.d("Video", "Read IP " + hostAddress);
        try {
            Log.d("Video", "Connecting to " + hostAddress);

            InetAddress host = InetAddress.getByName(hostAddress);
            vmmConnection = new SocketConnection( host.getHostAddress(), 9092, 5000, vmmListener);
            vmmConnection.connect( AsyncTask.THREAD_POOL_EXECUTOR );

        } catch (Exception e) {
            Log.d("Video", "Get ip failed");
        }
    }

}

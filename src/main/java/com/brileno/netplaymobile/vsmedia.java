/*
 * Wraps a native media object and the Android pieces it needs. The constructor loads the wrapper
 * library, creates the native object and runs the Init/Enable exchange. Only if Enable succeeds
 * does it add a SurfaceView to the given FrameLayout, register this class as the view's holder
 * callback and start a Choreographer loop that passes every vsync timestamp to doFrameNative. The
 * surface callbacks hand each new surface to the native side, and adjust_display,
 * prepare_AudioTrack and the static URL clock support playback. deleteView undoes construction.
 */
package com.brileno.netplaymobile;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class vsmedia implements SurfaceHolder.Callback
{
    public static String debugString;

    private static final String TAG = "vsmedia";
    private FrameLayout theview;
    private Context savedContext;
    private SurfaceView surfv;
    /**
     * Elevation given to every SurfaceView this class creates; setZ updates it and regenSurface
     * reuses it.
     */
    private float Zval;
    private boolean hovering;
    /**
     * Zero means the native object is gone: deleteView sets it, and the frame callback stops
     * reposting itself when it sees zero.
     */
    private long nativeHandle;
    private Choreographer.FrameCallback vsync;
    /**
     * Set true only when Enable returned a positive value.
     */
    private boolean enableok;
    /**
     * Static, so it is shared by all instances; it maps a URL to the time of its last updateURL
     * call, in whole seconds since the epoch.
     */
    private static HashMap<String, Long> URLTime = new HashMap<>();


    /**
     * lowest is the starting elevation and hover chooses media-overlay stacking. If Enable fails,
     * the instance still holds a native handle, but surfv stays null and no frame callback is
     * posted.
     */
    public vsmedia(Context baseContext, FrameLayout v, float lowest, boolean hover)
    {
        theview = v;
        savedContext = baseContext;
        Zval = lowest;
        hovering = hover;

        surfv = null;


        // getArchInfo returns the whole of /proc/cpuinfo, and hasNeon reads the file a second
        // time.
        Log.d(TAG, "Architecture: " + getArchInfo());
        hasNeon();

        // Init the new VSLib object
        System.loadLibrary("vsmedia_wrapper");
        // The handle is kept so deleteView can pass it to KillObj and so the frame loop can tell
        // whether the object still exists.
        nativeHandle = NewObj();
        Log.d(TAG, "vsmedia object " + nativeHandle);

        // Unlock the native object
        int x = Init();
        // The int from Init is passed to RequestSigner.sign, and the bytes it returns go to
        // Enable; a result of zero or less ends setup here.
        byte[] rand = RequestSigner.sign(x);
        int res = Enable(rand);
        if (res <= 0)
        {
            Log.d(TAG, "vsmedia failed to enable");
            surfv = null;
        }
        else
        {
            Log.d(TAG, "vsmedia enabled");
            enableok = true;

            // Get the surface view and put it on top
            surfv = new SurfaceView(savedContext);
            surfv.setElevation(Zval);
            Log.d(TAG, "Elevation is " + surfv.getElevation());
            if (hover)
            {
                surfv.setZOrderMediaOverlay(true);
            }
            theview.addView(surfv);
            // Registering the callback means surfaceChanged will pass this view's surface to the
            // native side.
            surfv.getHolder().addCallback(this);

            // set up the vsync callback
            vsync = new Choreographer.FrameCallback()
            {
                @Override
                public void doFrame(long frameTimeNanos)
                {
                    // The callback posts itself again after each frame so that it runs once per
                    // vsync. Once nativeHandle is zero it does not repost, and the loop ends.
                    if (nativeHandle != 0)
                    {
                        doFrameNative(frameTimeNanos);
                        Choreographer.getInstance().postFrameCallback(vsync);
                    }
                }
            };

            Choreographer.getInstance().postFrameCallback(vsync);
        }
    }


    /**
     * Stores the value in a static field that all instances share.
     */
    public static void debugVal(String val)
    {
        debugString = val;
    }

	public static void updateURL(String url) {
		// Calling this again for the same URL moves its timestamp forward, which keeps it counted
		// as playing.
		long t = System.currentTimeMillis() /1000;
		URLTime.put(url, t);
	}

	public static void stopURL(String url) {
    	// Removing the entry makes isPlaying false at once instead of after the 8-second window.
    	if(URLTime.containsKey(url)) {
			URLTime.remove(url);		
		}

    	Log.d(TAG, "Stop on " + url);
	}

	/**
	 * True only if the URL was updated less than 8 seconds ago. For example, if it was updated at
	 * second 100, a call at 107 gives 7 and true, and a call at 108 gives false. A URL that is not
	 * in the map gives false.
	 */
	public static Boolean isPlaying(String url) {
		long now = System.currentTimeMillis() /1000;
    	Boolean res = false;
    	if(URLTime.containsKey(url)) { 
    		if(now - URLTime.get(url) < 8) {
    			res = true;
			} else {
    			res = false;
			}
		}
		return res;
	}


	/**
	 * Uses the same 8-second test as isPlaying. Stale entries stay in the map but are not counted.
	 */
	public static Integer getPlaying() {
		long now = System.currentTimeMillis() /1000;
    	Integer cnt = 0;

		Iterator<Map.Entry<String,Long>> entries = URLTime.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String,Long> entry = entries.next();
			long diff = now - entry.getValue();
			if (diff < 8) {
				cnt ++;
			}
		}

		return cnt;
	}

    /**
     * Same filter as getPlaying, but returns the keys, in HashMap iteration order.
     */
    public static ArrayList<String> getURLs() {
		long now = System.currentTimeMillis() /1000;
		ArrayList<String> playing = new ArrayList<>();

		Iterator<Map.Entry<String,Long>> entries = URLTime.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String,Long> entry = entries.next();
			String k = entry.getKey();
			long diff = now - entry.getValue();
			if (diff < 8) {
				playing.add(k);
			}
		}

		return playing;
	}


    /**
     * If there is no view, the value is only stored, and regenSurface applies it as elevation
     * later.
     */
    public void setZ(float z)
    {
        Zval = z;
        if (null != surfv)
        {
            surfv.setZ(Zval);
        }
    }

    public long GetHandle() { return nativeHandle; }

	/**
	 * Close runs before KillObj. Zeroing the handle makes a repeat call skip native teardown and
	 * stops the frame loop. surfv is cleared even if removeView throws, and the callback is
	 * removed last with any exception ignored.
	 */
	public void deleteView()
	{
        Log.d(TAG, "vsmedia deleted");
        if (nativeHandle != 0)
        {
            Close();
            KillObj(nativeHandle);
            nativeHandle = 0;
        }

        if (surfv != null)
        {
            // remove the view
            try
            {
                theview.removeView(surfv);
            }
            catch (IllegalArgumentException i)
            {
                Log.d(TAG, "Could not remove surfv");
            }
            surfv = null;
        }

        // Cancel vsync callback
        try
        {
            Choreographer.getInstance().removeFrameCallback(vsync);
        }
        catch (Exception e)
        {
        }
	}

	/**
	 * Hides the whole FrameLayout, not only the surface view.
	 */
	public void hideView()
	{
		if (theview != null) theview.setVisibility(View.GONE);
	}

    /**
     * Each line of /proc/cpuinfo ends with a newline. The result is an empty string if the file is
     * absent, and if a read error occurs it holds whatever was read before the error.
     */
    private static String getArchInfo()
    {
        StringBuffer sb = new StringBuffer();
        if (new File("/proc/cpuinfo").exists())
        {
            try
            {
                BufferedReader br = new BufferedReader(new FileReader(
                        new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null)
                {
                    sb.append(aLine + "\n");
                }
                br.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * A case-insensitive substring test on the cpuinfo text.
     */
    private static boolean hasNeon()
    {
        String archInfo = getArchInfo().toLowerCase(Locale.ENGLISH);
        return archInfo.contains("neon");
    }

    /**
     * True when the default display carries Display.FLAG_SECURE.
     */
    public boolean check_display()
    {
        WindowManager wm = (WindowManager) savedContext.getSystemService(
                Context.WINDOW_SERVICE);

        int flags = wm.getDefaultDisplay().getFlags();
        return((flags & Display.FLAG_SECURE) > 0);
    }

    /**
     * Returns a fixed 2.
     */
    public int get_speaker_channels()
    {
        int ret = 2;

        Log.d(TAG, "Java getting speaker channels");
        return ret;
    }


    /**
     * Returns 1 for every rate.
     */
    public int test_samplerate(int rate)
    {
        int ret = 1;

        if (Build.VERSION.SDK_INT >= 23)
        {
        }

        return ret;
    }


    /**
     * Builds a streaming float-PCM AudioTrack on the music stream, with the minimum buffer size
     * for the rate and mask. If the constructor throws IllegalArgumentException, the channel count
     * goes down by one while it is above 2, then from 2 to 1, and after a failure at 1 or below
     * the last exception is rethrown. Example: 6 fails, then 5, 4, 3, 2 and 1 are tried in turn
     * before the exception is thrown.
     */
    public AudioTrack prepare_AudioTrack(int srate, int channels)
    {
        AudioTrack atrack = null;
        IllegalArgumentException iargs = null;

        // Retry with fewer channels until a track can be created
        while (true)
        {
            // Counts with no branch below, such as 7 or 0, keep this stereo mask, but they still
            // step down on failure, so 7 retries as 6.
            int chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT;

            if (channels == 1)
            {
                chan = AudioFormat.CHANNEL_OUT_MONO;
            }
            else if (channels == 2)
            {
                chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
            }
            else if (channels == 3)
            {
                chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            }
            else if (channels == 4)
            {
                chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                      AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            }
            else if (channels == 5)
            {
                chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            }
            else if (channels == 6)
            {
                chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER |
                    AudioFormat.CHANNEL_OUT_LOW_FREQUENCY | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            }
            else if (channels == 8)
            {
                chan = AudioFormat.CHANNEL_OUT_FRONT_LEFT |  AudioFormat.CHANNEL_OUT_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_FRONT_CENTER |
                    AudioFormat.CHANNEL_OUT_SIDE_LEFT |  AudioFormat.CHANNEL_OUT_SIDE_RIGHT | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                    AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            }

            try
            {
                int AFormat = AudioFormat.ENCODING_PCM_FLOAT;
                int buffsize = AudioTrack.getMinBufferSize(srate, chan, AFormat);
                atrack = new AudioTrack(AudioManager.STREAM_MUSIC, srate, chan, AFormat, buffsize, AudioTrack.MODE_STREAM);
                break;
            }
            catch(IllegalArgumentException iarg)
            {
                iargs = iarg;
                if (channels > 2)
                {
                    channels -= 1;
                }
                else if (channels > 1)
                {
                    channels = 1;
                }
                else
                {
                    break;
                }
            }
        }

        // atrack is null only when the loop broke from the catch, so iargs then holds the
        // exception from the last attempt.
        if (atrack == null) throw(iargs);

        return atrack;
    }


	public void showView() 
	{
		if (null != theview) theview.setVisibility(View.VISIBLE);
	}

    /**
     * If the native side reports that it has started, it is closed, given the new surface and
     * reopened. Otherwise only the surface is set.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (Get_started() > 0)
        {
            Close();
            Set_surface(holder.getSurface());
            Open();
        }
        else
        {
            Set_surface(holder.getSurface());
        }

    }

    /**
     * Closes first and then clears the native surface, so the native side no longer holds a
     * destroyed surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Close();
        Set_surface(null);
    }

    /**
     * Nothing is needed here because surfaceChanged always follows creation and passes the surface
     * on.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /**
     * Replaces the SurfaceView with a fresh one, which goes through the holder callbacks again so
     * the native side gets its surface via surfaceChanged. It does not check enableok, and unlike
     * the constructor it always sets overlay stacking from hovering, including false.
     */
    public void regenSurface()
    {
        if (null != surfv)
        {
            theview.removeView(surfv);
        }
        surfv = new SurfaceView(savedContext);
        // The new view keeps the old one's elevation and stacking.
        surfv.setElevation(Zval);
        surfv.setZOrderMediaOverlay(hovering);
        theview.addView(surfv);
        surfv.getHolder().addCallback(this);
    }

    /**
     * Picks a display refresh rate below API 23, or a display mode from API 23, to suit video of w
     * by h at fps. It posts the change to the UI thread and returns true only when a change was
     * posted.
     */
    public boolean adjust_display(int w, int h, float fps)
    {
        boolean res = false;
        int newmode = -1;
        float bestrate = 0;
        boolean needsresize = false;

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        WindowManager wm = (WindowManager) savedContext.getSystemService(
                Context.WINDOW_SERVICE);

        if (sdkVersion < 23)
        {
            float currentFPS = wm.getDefaultDisplay().getRefreshRate();
            float[] availFPS = wm.getDefaultDisplay().getSupportedRefreshRates();
            for (float f : availFPS)
            {
                Log.d(TAG, "Test " + f + " total " + availFPS.length + " current " + currentFPS);
                // A rate matches if it is within 10% of itself from fps, and the last match in the
                // list wins. For example, with fps 25 and rates {24, 60}, |24-25| = 1 is under
                // 2.4, so 24 is chosen.
                if (Math.abs(f - fps) < 0.1 * f)
                {
                    bestrate = f;
                }
            }

            // Only adjust if not current
            if (bestrate == currentFPS)
            {
                bestrate = 0;
            }
        }
        else
        {
            Display.Mode m = wm.getDefaultDisplay().getMode();
            Display.Mode[] availM = wm.getDefaultDisplay().getSupportedModes();
            Log.d(TAG, "Current mode " + m.getPhysicalWidth() + " x " + m.getPhysicalHeight() + " at " + m.getRefreshRate());
            // Step through the list of modes
            HashMap<Integer, Integer> scores = new HashMap<Integer, Integer>();
            int vrs = 0;
            for(Display.Mode candid : availM)
            {
                scores.put(candid.getModeId(), 0);
                if (Math.abs(candid.getRefreshRate() - fps) < 0.01)
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 5);
                }
                else if (Math.abs(candid.getRefreshRate() - 2 * fps) < 0.01)
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 4);
                }
                else if (Math.abs(candid.getRefreshRate() - fps) < 1)
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 2);
                }
                else if (Math.abs(candid.getRefreshRate() - 2 * fps) < 1)
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 1);
                }

                if ((candid.getPhysicalHeight() == h) && (candid.getPhysicalWidth() == w))
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 3);
                }
                else if ((Math.abs(candid.getPhysicalHeight() - h) < 10) && (Math.abs(candid.getPhysicalWidth() - w) < 10))
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 2);
                }
                else if ((candid.getPhysicalHeight() == m.getPhysicalHeight()) && (candid.getPhysicalWidth() == m.getPhysicalWidth()))
                {
                    scores.put(candid.getModeId(), scores.get(candid.getModeId()) + 1);
                }

                Log.d(TAG, "Available mode " + candid.getModeId() + " " + candid.getPhysicalWidth() +
                        " x " + candid.getPhysicalHeight() + " at " + candid.getRefreshRate() + " score " + scores.get(candid.getModeId()));

                // The strict > keeps the earliest of tied modes, and a mode scoring 0 is never
                // picked. Example: for fps 30 at 1920x1080, with the current mode 1920x1080 at 60,
                // that mode scores 4+3=7, 1920x1080 at 30 scores 5+3=8 and is picked, and
                // needsresize is false.
                if (scores.get(candid.getModeId()) > vrs)
                {
                    newmode = candid.getModeId();

                    // needsresize always reflects the mode picked so far, so a later pick can
                    // clear it.
                    if ((m.getPhysicalHeight() != candid.getPhysicalHeight()) || (m.getPhysicalWidth() != candid.getPhysicalWidth()))
                    {
                        needsresize = true;
                    }
                    else
                    {
                        needsresize = false;
                    }
                    Log.d(TAG, "Selected mode " + newmode + " " + candid.getPhysicalWidth() +
                            " x " + candid.getPhysicalHeight() + " at " + candid.getRefreshRate() + " score " + scores.get(candid.getModeId()) + " vrs " + vrs);
                    vrs = scores.get(candid.getModeId());
                }
            }

            // Only adjust if not current
            if (newmode == m.getModeId())
            {
                newmode = -1;
                bestrate = 0;
            }
        }

        int encrypt = Get_encrypted();
        int fullscreen = Get_fullscreen();
        // Adjust the fps and mode
        final Window window = ((Activity)theview.getContext()).getWindow();

        // Only one branch above can set a value: bestrate below API 23 and newmode from API 23.
        if ((bestrate > 0) || (newmode > -1))
        {
            Log.d(TAG, "Adjust_display " + encrypt + " " + fullscreen + " FPS: " + fps + "/" + bestrate + " ID:" + newmode);
            final float fpsval = bestrate;
            final int modeval = newmode;
            final boolean chgres = needsresize;

            ((Activity) theview.getContext()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // These four flags are added on every posted change, whatever encrypt and
                    // fullscreen hold.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                    // A bestrate of 0 means no rate was chosen, so it never passes this test.
                    if (fpsval > 10)
                    {
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.preferredRefreshRate = fpsval;
                        window.setAttributes(lp);
                        Log.d(TAG, "Updated fps " + fpsval);
                    }

                    if (modeval > 0)
                    {
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.preferredDisplayModeId = modeval;
                        window.setAttributes(lp);
                        Log.d(TAG, "Updated mode " + modeval);
                        // A size change rebuilds the SurfaceView, so the surface is recreated for
                        // the new mode.
                        if (chgres)
                        {
                            regenSurface();
                        }
                    }
                }
            });
            // true means the change was posted. The Runnable may not have run yet.
            res = true;
        }
        else
        {
            Log.d(TAG, "Failed to adjust display");
        }

        return res;
    }

    /**
     * These are implemented in the vsmedia_wrapper library that the constructor loads.
     * surfaceChanged reads Get_started, and the frame loop feeds doFrameNative.
     */
    public native void Set_analyze(float anal);
    public native void Set_rotation(int rot);
	private native long NewObj();  
	public native void Set_surface(Surface s);
	private native int Init();
	private native int Enable(byte[] r);
	public native void Open();
	public native void Close();
	private native void KillObj(long h);
	public native void Set_intpath(String s);
	public native void Play();
	public native void Mute();
	public native void UnMute();
	public native void SetLowlat();
	public native void SetNormlat();
	public native void Pause();
	public native void Show();
	public native void Hide();
	public native void Set_target(float t);
	public native void Set_lowlat_target(float t);
    public native void Set_live(int t);
    public native void Set_lowlat(int t);
    public native void Set_audio_en(int t);
    public native void Set_force_lowlat(int t);
    public native void Set_fload_idx(int t);
    public native void Set_use_hwaccel(int v);
    public native void Set_use_rat(int v);
    public native void Set_url(String s);
    public native void doFrameNative(long timestamp);
    public native void Set_drift_adj(int t);
    public native void Set_audio_delay(float delay);
    public native void Set_force_passthrough(int v);
    public native int Get_force_passthrough();
	public native float Get_lowlat_target();
	public native float Get_target();
	public native int Get_live();
	public native int Get_audio_en();
	public native int Get_started();
	public native int Get_force_lowlat();
	public native String Get_url();
	public native void Set_encrypted(int hide);
	public native int Get_encrypted();
	public native void Set_debug(int v);
	public native void Set_sync_at(int v);
	public native int Get_fullscreen();
	public native void Set_fullscreen(int v);
    public native void Set_adjust_display(int v);
    public native int Get_adjust_display();
    public native void Set_crop_win(float x, float y, float w, float h);
    public native void Set_crop_mode(int m);
    public native int Get_crop_mode();
}

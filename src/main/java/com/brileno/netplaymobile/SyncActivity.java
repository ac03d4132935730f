/*
 * Pulls the device configuration over socket connections and saves it in preferences for the other
 * screens. connect() reads the addresses from the default shared preferences and opens a VMM
 * connection and, when a second address is set, an A2 connection. Each listener walks a fixed
 * chain of query commands, sending the next one when an OK answers the current one. It collects
 * the reply lines into lists and, once the status reply arrives, writes the lists through
 * PrefsStore and shows a summary in the lastUpdate text. onPause and onDestroy drop both
 * connections, and the toggle switches profiling and deletes the cached media when turned off.
 */
package com.brileno.netplaymobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncActivity extends BaseDrawerActivity {
	/**
	 * Null until connect() runs, and set back to null by onPause and onDestroy; the listeners test
	 * it before sending their first query.
	 */
	private SocketConnection vmmConnection = null;
	private SocketConnection a2Connection = null;
	public VmmListener vmmListener;
	public A2Listener a2Listener;
	private ToggleButton profileToggle;

	/**
	 * Children are deleted before their directory, so each directory is already empty when its own
	 * delete() runs.
	 */
	public void deleteRecursive(File fileOrDirectory) {
	    Log.d("Sync", "Deleting " + fileOrDirectory.getAbsolutePath());
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Replaces the whole status text; the VMM listener calls this with its summary through
	 * runOnUiThread.
	 */
	public void setLastUpdate(String message) {
		Log.d("Sync", "Setting " + message);
		TextView lastUpdate = findViewById(R.id.lastUpdate);
		lastUpdate.setText(message);
	}

	/**
	 * Adds to the text rather than replacing it, so the A2 summary is placed after the VMM summary
	 * already shown.
	 */
	public void appendLastUpdate(String message) {
		TextView lastUpdate = findViewById(R.id.lastUpdate);
		lastUpdate.append(message);
	}

	/**
	 * Any connection held, even one still opening, is dropped first. Then the VMM connection
	 * and the optional A2 connection are started on the thread pool executor. Lookup or connect
	 * errors are only logged.
	 */
	public void connect() {
		if (vmmConnection != null) {
			vmmConnection.disconnect();
		}

		if (a2Connection != null) {
			a2Connection.disconnect();
		}
		String ip = "";
		// Pick up VMM IP address
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		ip = sharedPref.getString("VmmIP", "");
		Log.d("Sync", "Read IP " + ip);
		try {
			Log.d("Sync", "Connecting to " + ip);

			InetAddress inet = InetAddress.getByName(ip);
			// The VMM is reached on port 9092; the listener built in onCreate receives every
			// callback for this connection.
			vmmConnection = new SocketConnection(inet.getHostAddress(), 9092, 5000, vmmListener);
			vmmConnection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			Log.d("Sync", "Get ip failed");
		}

		// Optional second (A2) device
		ip = sharedPref.getString("VmmIP2", "");
		Log.d("Sync", "Read IP2 " + ip);
		// An IP2 value of four characters or fewer counts as no second device, so the empty
		// default skips the A2 connection entirely.
		if (ip.length() > 4) {
			try {
				Log.d("Sync", "Connecting to A2 " + ip);
	
				InetAddress inet = InetAddress.getByName(ip);
				// The A2 device is reached on port 23 with its own listener, so its replies never
				// mix with the VMM state.
				a2Connection = new SocketConnection(inet.getHostAddress(), 23, 5000, a2Listener);
				a2Connection.connect(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				Log.d("Sync", "Get ip failed");
			}
		}

	}

	public void onClick(View v) {
		connect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncactivity);
	    // The same preference store backs the saved sync date shown below and the profiling flag
	    // that the toggle keeps.
	    final PrefsStore prefs = new PrefsStore(getApplicationContext());
	    
	    String lastUpdated = prefs.getString("LastUpdated");

		profileToggle = findViewById(R.id.profile);
		
		profileToggle.setTextOff("Profiles OFF");
		profileToggle.setTextOn("Profiles ON");		    
		profileToggle.setChecked(prefs.getBoolean("Profiling"));

		profileToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        // Turning profiling off deletes the whole vsmedia tree under the app's files
		        // directory before the false flag is stored.
		        if (isChecked == false) {
		        	File cacheDir = new File(getFilesDir() + "/vsmedia");
		        	deleteRecursive(cacheDir);
		        }
		        prefs.setBoolean("Profiling", isChecked);
		    }
		});

		
		TextView lastUpdate = findViewById(R.id.lastUpdate);
		lastUpdate.setText("Last Updated: " + lastUpdated);

		// Both listeners are created here, not in their fields, because VmmListener's field
		// initializers call getApplicationContext() and connect() needs them ready to pass on.
		vmmListener = new VmmListener();
		a2Listener = new A2Listener();
	}

	@Override
	protected void onDestroy() {
		if (vmmConnection != null) {
			vmmConnection.disconnect();
			vmmConnection = null;
		}
		if (a2Connection != null) {
			a2Connection.disconnect();
			a2Connection = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops both connections, so a sync still running is abandoned; the
		// lists already gathered are not saved.
		if (vmmConnection != null) {
			vmmConnection.disconnect();
			vmmConnection = null;
		}
		if (a2Connection != null) {
			a2Connection.disconnect();
			a2Connection = null;
		}
		super.onPause();
	}

	/**
	 * Nothing reconnects here; a new sync starts only when onClick calls connect().
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Each query stage moves forward when an OK arrives right after a line equal to that stage's
	 * command name. The OK branch then pre-fills that stage's lists, records the command in
	 * sentCommand and sends the next query. Data lines that follow are parsed under sentCommand
	 * until the next command-and-OK pair. The chain runs URLs, sinks, sources, OSD, source IR,
	 * sink IR, tiles, presets, HDHR, macros, licence, status.
	 */
	public class VmmListener implements SocketListener {
		private final int maxSinks = getApplicationContext().getResources().getInteger(R.integer.max_sinks);
		private final int maxSources = getApplicationContext().getResources().getInteger(R.integer.max_sources);
		private final int maxChannels = getApplicationContext().getResources().getInteger(R.integer.max_channels);

		/**
		 * Names the command whose data lines are being parsed; empty until the first stage
		 * completes, so lines before that are only counted.
		 */
		private String sentCommand = "";

		private boolean urlsLoaded = false;
		private boolean sinksLoaded = false;
		private boolean sourcesLoaded = false;
		private boolean irLoaded = false;
		private boolean hdhrLoaded = false;
		private boolean presetsLoaded = false;
		private boolean osdLoaded = false;
		private boolean tileLoaded = false;
		private boolean macroLoaded = false;
		private boolean statusReceived = false;
		/**
		 * Holds the line received just before the current one, which is how an OK is matched to
		 * the command it answers.
		 */
		private String lastResponse = "";
		/**
		 * Counts the non-OK lines since the last OK and serves as the row position for the name
		 * and IR stages.
		 */
		private int lineIndex = 0;
		private boolean licensed = false;
		private ArrayList <String> urls = new ArrayList <String>(maxSources);		
		private ArrayList <Boolean> urlStreams = new ArrayList <Boolean>(maxSources);		

		private ArrayList <String> sinkNames = new ArrayList <String>(maxSinks);		
		private ArrayList <Integer> sourceIcons = new ArrayList <Integer>(maxSources);
		private ArrayList <Boolean> sinkMasks = new ArrayList <Boolean>(maxSinks);
		private ArrayList <String> sourceNames = new ArrayList <String>(maxSources);
		private ArrayList <Boolean> sourceMasks = new ArrayList <Boolean>(maxSources);
		private ArrayList <Integer> hdhrNums = new ArrayList <Integer>(maxChannels);
		private ArrayList <String> hdhrNames = new ArrayList <String>(maxChannels);
		private ArrayList <String> presetNames = new ArrayList <String>(16);
		private ArrayList <Boolean> presetMasks = new ArrayList <Boolean>(16);
		private ArrayList <String> osdNames = new ArrayList <String>(16);
		private ArrayList <Boolean> osdMasks = new ArrayList <Boolean>(16);		
		private ArrayList <String> tileNames = new ArrayList <String>(16);
		private ArrayList <Boolean> tileMasks = new ArrayList <Boolean>(16);
		private ArrayList <String> macroNames = new ArrayList <String>(99);		
		private ArrayList <Integer> macroIndexes = new ArrayList <Integer>(99);
		private ArrayList <Boolean> sourceIRs = new ArrayList <Boolean>(maxSources);
		private ArrayList <String> sourceIRLists = new ArrayList <String>(maxSources);
		private ArrayList <Boolean> sinkIRs = new ArrayList <Boolean>(maxSinks);
		private ArrayList <String> sinkIRLists = new ArrayList <String>(maxSinks);

		
		/**
		 * Only the first query is sent here; every later query is sent from onReceive as each
		 * stage completes.
		 */
		@Override
		public void onConnected() {
			Log.d("Sync", "Vmm connected");
			// fetch source properties
			if (vmmConnection != null) {
				vmmConnection.send("QGETSDURL\r");
			}
		}

		@Override
		public void onDisconnected(Exception error) {
			Log.d("Sync", "Vmm disconnected");
			// A failed connection opens the login and discovery screen so the user can set the
			// address; a clean close does nothing more.
			if (error != null) {
				Log.d("Sync", "Connection Error, loading config page");
				// Load up configuration dialog if we cant connect to server
				Intent configIntent = new Intent(getApplicationContext(), NsdLoginActivity.class);
				startActivity(configIntent);
			}
		}

		@Override
		public void onReceive(String message) {
			Log.d("Sync", "Vmm receive " + message);

			if (message.equals("OK")) {
				// Every OK restarts the row count, so row positions in each stage start at 0.
				lineIndex = 0;

				// The status reply is the last stage; setting this flag is what makes the save
				// block at the end of this method run.
				if (lastResponse.equals("QSTATVER")) {					
					statusReceived = true;
				} else if (lastResponse.equals("QGETSDURL")) {
					
					urlsLoaded = true;				
					urls.clear();
					urlStreams.clear();
					
					// Rows are pre-filled to a fixed count before any data row arrives, because
					// data rows only overwrite them with set(). Rows the device never sends keep
					// these defaults: an empty URL, not streaming. A row's index is its source
					// number, 1 to maxSources, as the screens read source i+1 at i+1.
					for(int i = 0; i <= maxSources; i++) {
						urls.add(i, "");
						urlStreams.add(i, false);
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QSINKNAME\r");
					
				} else if (lastResponse.equals("QSINKNAME")) {
					sinksLoaded = true;
					sinkNames.clear();
					sinkMasks.clear();

					// Sink masks default to true; a data row can only turn a mask off, so a sink
					// the device never lists stays enabled.
					for(int i = 0; i < maxSinks; i++) {
						sinkNames.add(i, "");
						sinkMasks.add(i, true);
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QSRCNAME\r");
				} else if (lastResponse.equals("QSRCNAME")) {
					sourcesLoaded = true;
					sourceNames.clear();
					sourceIcons.clear();
					sourceMasks.clear();

					for(int i = 0; i < maxSources; i++) {
						sourceNames.add(i, "");
						sourceIcons.add(i, 0);
						sourceMasks.add(i, true);
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QOSDNAME\r");
				} else if (lastResponse.equals("QOSDNAME")) {
					osdLoaded = true;
					osdNames.clear();
					osdMasks.clear();

					// OSD and tile lists get eight slots, while their list fields were sized for
					// sixteen; rows past index 7 fail the size test and are dropped.
					for(int i = 0; i < 8; i++) {
						osdNames.add(i, "");
						osdMasks.add(i, true);
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QSRCIR\r");
				
				} else if (lastResponse.equals("QSRCIR")) {
					irLoaded = true; 
					sourceIRs.clear();
					sourceIRLists.clear();

					for(int i = 0; i < maxSources; i++) {
						sourceIRs.add(i, false);
						sourceIRLists.add(i, "");
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QSINKIR\r");
				} else if (lastResponse.equals("QSINKIR")) {
					sinkIRs.clear();
					sinkIRLists.clear();

					for(int i = 0; i < maxSinks; i++) {
						sinkIRs.add(i, false);
						sinkIRLists.add(i, "");
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QTILENAME\r");
				
				} else if (lastResponse.equals("QTILENAME")) {
					tileLoaded = true;
					tileNames.clear();
					tileMasks.clear();

					for(int i = 0; i < 8; i++) {
						tileNames.add(i, "");
						tileMasks.add(i, true);
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QPSETNAME\r");
				} else if (lastResponse.equals("QPSETNAME")) {
					presetsLoaded = true;
					presetNames.clear();
					presetMasks.clear();

					for(int i = 0; i < 16; i++) {
						presetNames.add(i, "");
						presetMasks.add(i, true);
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QSTATHDHRLUP\r");
				} else if (lastResponse.equals("QSTATHDHRLUP")) {
					hdhrLoaded = true;
					hdhrNums.clear();
					hdhrNames.clear();

					for(int i = 0; i < maxChannels; i++) {
						hdhrNums.add(i, 0);
						hdhrNames.add(i, "");
					}

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QMACRONAME\r");
				} else if (lastResponse.equals("QMACRONAME")) {
					// Macro lists are left empty, not pre-filled, because their data rows are
					// appended rather than placed by position.
					macroLoaded = true;
					macroIndexes.clear();
					macroNames.clear();

					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QCHECKLICENSE\r");
				} else if (lastResponse.equals("QCHECKLICENSE")) {
					// The licence flag is reset just before the licence lines are parsed, so only
					// a line from this reply can set it back to true.
					licensed = false;
					
					// Tell vmm what next step should be
					sentCommand = lastResponse;
					vmmConnection.send("QSTATVER\r");
				}

			} else {
				// Parse a data line of the last command
				if (sentCommand.equals("QGETSDURL")) {
					// A row is "index text flag". For example, "3 abc 1" stores "abc" at urls[3]
					// and marks it as streaming, while a flag of 0 leaves it false. Indexes
					// outside 0..maxSources are ignored. Unlike the name stages, the row
					// position comes from the line, not from lineIndex.
					Pattern regex = Pattern.compile( "(\\d+)\\s+(\\S+)\\s+(\\d+)\\s*");
					Matcher regexMatcher = regex.matcher(message);
					
					if (regexMatcher.matches()) {
						Log.d("Sync", "Match " + regexMatcher.group(1) + regexMatcher.group(2) + regexMatcher.group(3));

						if (Integer.parseInt(regexMatcher.group(1)) >= 0 && Integer.parseInt(regexMatcher.group(1)) <= maxSources) {
							urls.set(Integer.parseInt(regexMatcher.group(1)), regexMatcher.group(2));
							if (Integer.parseInt(regexMatcher.group(3)) > 0) {
								urlStreams.set(Integer.parseInt(regexMatcher.group(1)), true);
							}
						}
					}
					
				} else if (sentCommand.equals("QSINKNAME")) {
					// A sink row is "name flag"; for example "abc 0" at row 2 stores "abc" at
					// sinkNames[2] and disables that sink. A name with spaces in it does not match
					// and leaves the defaults.
					Pattern regex = Pattern.compile("(\\S+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);

					if (regexMatcher.matches() && lineIndex < sinkNames.size()) {
						sinkNames.set(lineIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							sinkMasks.set(lineIndex, false);
						}
					}
				} else if (sentCommand.equals("QPSETNAME")) {
					Pattern regex = Pattern.compile("(\\S+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);
					
					if (regexMatcher.matches() && lineIndex < presetNames.size()) {
						presetNames.set(lineIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							presetMasks.set(lineIndex, false);
						}
					}

				} else if (sentCommand.equals("QOSDNAME")) {
					Pattern regex = Pattern.compile("(\\S+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);
					
					if (regexMatcher.matches() && lineIndex < osdNames.size()) {
						osdNames.set(lineIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							osdMasks.set(lineIndex, false);
						}
					}

				} else if (sentCommand.equals("QTILENAME")) {
					Pattern regex = Pattern.compile("(\\S+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);
					
					if (regexMatcher.matches() && lineIndex < tileNames.size()) {
						tileNames.set(lineIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							tileMasks.set(lineIndex, false);
						}
					}
					
				} else if (sentCommand.equals("QSRCNAME")) {
					// A source row adds an icon number: "abc 1 7" stores name "abc", keeps the
					// mask true and sets the icon to 7.
					Pattern regex = Pattern.compile("(\\S+) (\\d+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);
					
					if (regexMatcher.matches() && lineIndex < sourceNames.size()) {
						sourceNames.set(lineIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							sourceMasks.set(lineIndex, false);
						}
						sourceIcons.set(lineIndex, Integer.parseInt(regexMatcher.group(3)));
					}
					
				} else if (sentCommand.equals("QSRCIR")) { 

					// A row marks IR as present if any character in it is "1", and the whole raw
					// line is kept as that row's IR list.
					if (lineIndex < sourceIRs.size() && message.contains("1")) {
						sourceIRs.set(lineIndex, true);
					}					
					if (lineIndex < sourceIRLists.size()) {
						sourceIRLists.set(lineIndex, message);
					}

				} else if (sentCommand.equals("QSINKIR")) { 

					if (lineIndex < sinkIRs.size() && message.contains("1")) {
						sinkIRs.set(lineIndex, true);
					}					
					if (lineIndex < sinkIRLists.size()) {
						sinkIRLists.set(lineIndex, message);
					}

					
				} else if (sentCommand.equals("QSTATHDHRLUP")) { 
					// A channel row is "number name": "5 xyz" at row 0 stores 5 in hdhrNums[0] and
					// "xyz" in hdhrNames[0].
					Pattern regex = Pattern.compile("(\\d+) (\\S+)");
					Matcher regexMatcher = regex.matcher(message);
					
					if (regexMatcher.matches()) {
						// put station strings into list
						if (lineIndex < maxChannels) {													
							Log.d("Sync", "storing idx" + lineIndex + "");
							hdhrNums.set(lineIndex, Integer.parseInt(regexMatcher.group(1)));
							hdhrNames.set(lineIndex, regexMatcher.group(2));
						}
					}
				} else if (sentCommand.equals("QMACRONAME")) { 
					Pattern regex = Pattern.compile("(\\d+) (\\S+)");
					Matcher regexMatcher = regex.matcher(message);
					int idx = 0;
					if (regexMatcher.matches()) {
						idx = Integer.parseInt(regexMatcher.group(1));
					}

					// put macro strings into list
					if (regexMatcher.matches() && lineIndex < 100 && idx > 0 && idx < 100) {													
						Log.d("Sync", "storing idx" + lineIndex + "");
						// Rows are appended, so a row skipped above does not stop the ones after it.
						macroIndexes.add(Integer.parseInt(regexMatcher.group(1)));
						macroNames.add(regexMatcher.group(2));
					}
					
				} else if (sentCommand.equals("QCHECKLICENSE")) { 
					// Any licence line mentioning one of the three mobile features licenses the
					// whole sync.
					if (message.contains("mobile sd") || 
							message.contains("mobile streaming") ||
							message.contains("mobile playback")) {
						licensed = true;
					}
				}
							

				// Rows that fail to match still advance the count, so later rows keep their
				// positions.
				lineIndex++;
			}
			// Stored after parsing, so the next OK is checked against this line.
			lastResponse = message;

			// Save and report the results once the status reply has arrived
			if (statusReceived) {				
				// Remove all if no license
				if (licensed == false) {
					urls.clear();
					urlStreams.clear();
					sourceIcons.clear();
					sinkMasks.clear();
					sinkNames.clear();
					sourceNames.clear();
					sourceMasks.clear();
					hdhrNames.clear();
					hdhrNums.clear();
					presetMasks.clear();
					presetNames.clear();
					osdMasks.clear();
					osdNames.clear();
					tileMasks.clear();
					tileNames.clear();
					macroIndexes.clear();
					macroNames.clear();					
				}

				// Save details in preferences
				final PrefsStore prefs = new PrefsStore(getApplicationContext());
				prefs.setStringList("urls", urls);
				prefs.setBooleanList("urlsStream", urlStreams);
				prefs.setIntList("sourceIcon", sourceIcons);
				prefs.setStringList("sinkName", sinkNames);
				prefs.setBooleanList("sinkMask", sinkMasks);
				prefs.setStringList("sourceName", sourceNames);
				prefs.setBooleanList("sourceMask", sourceMasks);
				prefs.setStringList("hdhrName", hdhrNames);
				prefs.setIntList("hdhrNum", hdhrNums);
				prefs.setStringList("psetName", presetNames);
				prefs.setBooleanList("psetMask", presetMasks);
				prefs.setStringList("osdName", osdNames);
				prefs.setBooleanList("osdMask", osdMasks);
				prefs.setStringList("tileName", tileNames);
				prefs.setBooleanList("tileMask", tileMasks);
				prefs.setIntList("macroIdx", macroIndexes);
				prefs.setStringList("macroName", macroNames);
				prefs.setBooleanList("sourceIR", sourceIRs);
				prefs.setStringList("sourceIRlist", sourceIRLists);
				prefs.setBooleanList("sinkIR", sinkIRs);
				prefs.setStringList("sinkIRlist", sinkIRLists);

				// Write last updated date to preferences
				String lastUpdated = new SimpleDateFormat("EEE, d MMM yyyy HH:mm").format(Calendar.getInstance().getTime());
				prefs.setString("LastUpdated", lastUpdated);
				
				
				String result = "Last Updated: " + lastUpdated + "\n\n";
				result += "URLs: " + urlsLoaded + "\n";
				result += "Sinks: " + sinksLoaded + "\n";
				result += "Sources: " + sourcesLoaded + "\n";
				result += "Presets: " + presetsLoaded + "\n";
				result += "Osd: " + osdLoaded + "\n";
				result += "Tile: " + tileLoaded + "\n";
				result += "IR: " + irLoaded + "\n";
				result += "HDHR: " + hdhrLoaded + "\n";
				if (licensed == false) {
					result += "NO LICENSE!!!!";
				}				
				// Every flag is reset so that a later status reply in the same connection does not
				// save again until the stages have run once more.
				statusReceived = false;
				urlsLoaded = false;
				sinksLoaded = false;
				sourcesLoaded = false;
				irLoaded = false;
				hdhrLoaded = false;
				presetsLoaded = false;
				tileLoaded = false;
				osdLoaded = false;
				macroLoaded = false;

				final String status = result;
				// The TextView is changed only on the UI thread, whichever thread delivers
				// onReceive.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLastUpdate(status);
					}
				});
			}
		}
	}


	/**
	 * Runs a shorter chain for the second device: sinks, then sources, then status. Lists have a
	 * fixed 48 slots. Results are saved under keys prefixed "A2" and appended to the VMM summary.
	 */
	public class A2Listener implements SocketListener {
		private final int maxSinks = 48;
		private final int maxSources = 48;

		private String lastResponse = "";
		private String sentCommand = "";

		private boolean sinksLoaded = false;
		private boolean sourcesLoaded = false;
		private boolean statusReceived = false;

		private int entryIndex = 0;
		
		private ArrayList <String> sinkNames = new ArrayList <String>(maxSinks);		
		private ArrayList <Integer> sourceIcons = new ArrayList <Integer>(maxSources);
		private ArrayList <Boolean> sinkMasks = new ArrayList <Boolean>(maxSinks);
		private ArrayList <String> sourceNames = new ArrayList <String>(maxSources);
		private ArrayList <Boolean> sourceMasks = new ArrayList <Boolean>(maxSources);

		
		@Override
		public void onConnected() {
			Log.d("Sync", "A2 connected");

			// fetch source properties
			try {
				// The connection callback's thread waits one second before the first query is
				// sent.
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.d("Sync", "A2 sleep interrupted");				
			}
			
			if (a2Connection != null) {
				a2Connection.send("QSINKNAME\r");
			}
		}

		@Override
		public void onDisconnected(Exception error) {
			Log.d("Sync", "A2 disconnected");
			// Unlike the VMM listener, a failed A2 connection opens no configuration screen, since
			// the second device is optional.
			if (error != null) {
				Log.d("Sync", "Connection Error, not loading config page");
			}
		}

		@Override
		public void onReceive(String message) {
			Log.d("Sync", "A2 receive " + message);

			if (message.equals("OK")) {
				// As in the VMM listener, an OK restarts the row count and advances a stage only
				// when the line before it names that stage.
				entryIndex = 0;
				
				if (lastResponse.equals("QSTATVER")) {
					
					statusReceived = true;
								
				} else if (lastResponse.equals("QSINKNAME")) {
					sinksLoaded = true;
					sinkNames.clear();
					sinkMasks.clear();

					for(int i = 0; i < maxSinks; i++) {
						sinkNames.add(i, "");
						sinkMasks.add(i, true);
					}

					// Tell A2 what next step should be
					sentCommand = lastResponse;
					Log.d("Sync", "Writing next");
					a2Connection.send("QSRCNAME\r");
					
				} else if (lastResponse.equals("QSRCNAME")) {
					sourcesLoaded = true;
					sourceNames.clear();
					sourceIcons.clear();
					sourceMasks.clear();

					for(int i = 0; i < maxSources; i++) {
						sourceNames.add(i, "");
						sourceIcons.add(i, 0);
						sourceMasks.add(i, true);
					}

					// Tell A2 what next step should be
					sentCommand = lastResponse;
					a2Connection.send("QSTATVER\r");
				} 

			} else {
				// Match sink names
				if (sentCommand.equals("QSINKNAME")) {
					Pattern regex = Pattern.compile("(\\S+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);

					if (regexMatcher.matches() && entryIndex < sinkNames.size()) {
						sinkNames.set(entryIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							sinkMasks.set(entryIndex, false);
						}
					}
					// The row count advances here for every data line, matched or not, so the row
					// positions keep their order.
					entryIndex++;

				} else if (sentCommand.equals("QSRCNAME")) {
					Pattern regex = Pattern.compile("(\\S+) (\\d+) (\\d+)");
					Matcher regexMatcher = regex.matcher(message);

					if (regexMatcher.matches() && entryIndex < sourceNames.size()) {
						sourceNames.set(entryIndex, regexMatcher.group(1));

						if (Integer.parseInt(regexMatcher.group(2)) == 0) {
							sourceMasks.set(entryIndex, false);
						}						
						sourceIcons.set(entryIndex, Integer.parseInt(regexMatcher.group(3)));
					}
					entryIndex++;
				}	
			}
			// Kept so the next OK can be matched to the command named on the line before it.
			lastResponse = message;


			// Save and report the results once the status reply has arrived
			if (statusReceived) {				
				// Save details in preferences
				final PrefsStore prefs = new PrefsStore(getApplicationContext());
				// Only sink and source data are saved for this device, and no licence check is
				// made.
				prefs.setIntList("A2sourceIcon", sourceIcons);
				prefs.setStringList("A2sinkName", sinkNames);
				prefs.setBooleanList("A2sinkMask", sinkMasks);
				prefs.setStringList("A2sourceName", sourceNames);
				prefs.setBooleanList("A2sourceMask", sourceMasks);
				
				String status = "A2 sync: \n\n";
				status += "Sinks: " + sinksLoaded + "\n";
				status += "Sources: " + sourcesLoaded + "\n";
				statusReceived = false;
				sinksLoaded = false;
				sourcesLoaded = false;

				final String summary = status;
				// Appended through runOnUiThread so it lands after the VMM summary.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						appendLastUpdate(summary);
					}
				});
			}
		}
	}
}

/*
 * Keeps a cache-directory log of time events, one comma-separated line each, pairing the wall
 * clock and the boot-based elapsed clock with a trusted true time when one is known, so that true
 * time can be worked out later. writeTimeEvent appends a line numbered by getTimeEventIndex and,
 * for lines that carry a true time, calls recalculateTimeEvent, which fills true times into the
 * other lines and rewrites the file. For server times it also calls evalTimeFile to cut old lines
 * from a file above SIZE_LIMIT, but only once more than TIME_TO_CHECK of server time has passed
 * since the last successful check. getTrueTime then turns a later elapsed reading into a true time
 * using a chosen line. All shared state lives in that file and one shared preference.
 */
package net.soldetix.dart.util;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import net.soldetix.dart.model.TimeEvent;

/**
 * Helper class that handles the saving of the relation between the 
 * System time and the server/network time
 *  
 */
public class TrueTime {

	private static final String TAG = "TrueTime";
	
	// Android TimeTracker file
	public static final String TIMEEVENT_FILE = "time.txt";
	/**
	 * Size in bytes (5120) at or below which evalTimeFile leaves the event file untrimmed.
	 */
	public static final long SIZE_LIMIT = 5*1024; // 5k file save limit
	/**
	 * Minimum gap of server time between two trims, 14,400,000 ms or four hours; writeTimeEvent
	 * compares it with the server time stored under the eval_time_file preference.
	 */
	public static final long TIME_TO_CHECK = 14400000L;
	
 	// Constants to be used for TrueTime 
	public static final int INDEXTYPE_LAST = 100;
	/**
	 * Lookup modes for getTimeEventIndex; any other value, INDEXTYPE_LAST included, makes it
	 * return the line count.
	 */
	public static final int INDEXTYPE_FIRSTTRUETIME = 101;
	public static final int INDEXTYPE_LASTBOOTTIME = 102;
	
	/**
	 * Event codes stored in the second column of each line; writeTimeEvent marks SERVERTIME,
	 * CHANGETIMETOAUTO and a BOOTUP with a nonzero time as true and writes the others with zeros
	 * for truetime and offset.
	 */
	public static final int TYPE_BOOTUP = 0;
	public static final int TYPE_CHANGELOCALTIME = 1;
	public static final int TYPE_SERVERTIME = 2;
	public static final int TYPE_SHUTDOWN = 3;
	public static final int TYPE_CHANGETIMETOAUTO = 4;
	public static final int TYPE_DEFAULT = 99;
	
	/**
	 * Re-check saved timestamps when possible
	 * 
	 * @param context
	 */
	
	public static int evalTimeFile(Context context, String fileName) {
		// Returns 0 when it skips or fails, which leaves the preference unchanged so
		// writeTimeEvent tries again on a later server time, and 1 otherwise.
		int rc = 0;
		try {
			//Don't run when there is DART data to send
			File[] files = new File(context.getCacheDir().getPath() + "/spool").listFiles();
			// Pending spool files mean no trimming this time, and the method returns 0.
			if (files != null && files.length != 0) {
				return rc;
			}
			
			// Check filesize
			try {
				File direct = new File(context.getCacheDir().getPath());
				if (!direct.exists() && !direct.mkdirs()) {
					throw new IllegalStateException("Check if you've "
							+ "added permissions in AndroidManifest.xml: \n");
				}
				ArrayList<TimeEvent> timeEventList = new ArrayList<TimeEvent>();
				File file =  new File(direct + "/" + fileName);

				// A missing file or one within SIZE_LIMIT needs no trimming and counts as success.
				if (!file.exists() || file.length() <= SIZE_LIMIT) {
					return 1;
				}

				FileInputStream fInput = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fInput));
				String line;

				while ((line = reader.readLine()) != null) {
					// Each line is split on commas into four int and four long columns for
					// TimeEvent; a short or non-numeric line throws, and the method returns 0
					// without touching the file.
					String[] tokens = line.split(",");
					TimeEvent temp = new TimeEvent(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), 
							Integer.parseInt(tokens[2]),Integer.parseInt(tokens[3]), 
							Long.parseLong(tokens[4]), Long.parseLong(tokens[5]), 
							Long.parseLong(tokens[6]), Long.parseLong(tokens[7]));
					timeEventList.add(temp);
				}
				reader.close();

				int index = 0;
				// Scans from the newest line backwards: each recalculated server-time line moves
				// index further back, while the first recalculated bootup line with a true time
				// ends the scan. The cut point is thus the newest such bootup, or failing that the
				// oldest such server-time line; with neither, index stays 0.
				for (int i=timeEventList.size()-1; i >= 0; i--) {
					TimeEvent le = timeEventList.get(i);
					if (le.istruetime == 1 && le.reCal == 1 && le.type == TYPE_BOOTUP && le.truetime != 0) {
						index = i; //stop
						break;
					}
					if (le.istruetime == 1 && le.reCal == 1 && le.type == TYPE_SERVERTIME && le.truetime != 0) {
						index = i;
					}
				}

				// Swap out log file and use recent plot points
				if (index > 0) {
					// Index 0 would keep every line, so only a later cut point rewrites the file,
					// keeping lines from index onward renumbered from 0; e.g. a cut at 7 in a
					// 10-line file keeps three lines numbered 0 to 2.
					file.delete();
					int cnt = 0;
					for (int i=index; i < timeEventList.size(); i++) {
						TimeEvent le = timeEventList.get(i);
						Util.writeToFile(context, fileName, (cnt++) +  "," + le.type + "," + le.reCal + "," + le.istruetime + "," +
								le.localtime + "," + le.truetime + "," + le.offset + "," + le.elapsedtime + "\r\n");
					}
				}
			} catch (Exception ex){
				SkyLog.e(TAG,  "EXCEPTION: " ,ex);
				return rc;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return rc;
		}
		return 1;
	}
	
	/**
	 * Return index of TimeEvent
	 * 
	 * @param context
	 * @param type
	 * @return time event index
	 */
	public static int getTimeEventIndex (Context context, int type) {
		// The result is the index column of a matching line when one is found, otherwise rc, which
		// is the line count for INDEXTYPE_LAST and 0 for the other modes.
		boolean indexFound = false;
		int index = 0;
		int rc = 0;
		try {
			File direct = new File(context.getCacheDir().getPath());
			if (!direct.exists() && !direct.mkdirs()) {
				throw new IllegalStateException("Check if you've "
						+ "added permissions in AndroidManifest.xml: \n");
			}
			File file =  new File(direct + "/" + TIMEEVENT_FILE);
			
			// No file yet yields 0, so the first event written gets index 0.
			if (!file.exists()) {
				return index;
			}

			FileInputStream fInput = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fInput));
			String line = null;
			int cnt = 0;
			while ((line = reader.readLine()) != null) {
		        String[] tokens = line.split(",");
		        TimeEvent temp = new TimeEvent(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), 
		        		Integer.parseInt(tokens[2]),Integer.parseInt(tokens[3]),
		        		Long.parseLong(tokens[4]), Long.parseLong(tokens[5]), Long.parseLong(tokens[6]), Long.parseLong(tokens[7]));
		        // The loop never stops early, so each match overwrites the previous one and the
		        // result is the index column of the last matching line in the file.
		        if (type == INDEXTYPE_FIRSTTRUETIME) {
		        	if (temp.istruetime == 1) {
		        		index = temp.index;
		        		indexFound = true;
		        	}
		        } else if (type == INDEXTYPE_LASTBOOTTIME) {
		        	if (temp.type == TYPE_BOOTUP && temp.istruetime == 1) {
		        		index = temp.index;
		        		indexFound = true;
		        	}
		        } else { //INDEXTYPE_LAST
		        	// After the loop rc equals the number of lines, e.g. 3 lines give 3, which
		        	// writeTimeEvent uses as the index of the next line.
		        	rc = cnt+1;
		        }
		        cnt++;
		    }	
			reader.close();
		} catch (Exception e) {
			// A read or parse error is only logged; whatever was found before it is returned.
			SkyLog.e(TAG,  "EXCEPTION: " ,e);
		}
		return (indexFound ? index : rc);
	}
	
	/**
	 * Return True Time from a certain TimeEvent
	 * 
	 * @param context
	 * @param timeEventIndex
	 * @param userSystemTime
	 * @return number of milli sec of time since the epoch, or January 1, 1970, midnight GMT.
	 */
	public static long getTrueTime (Context context, int timeEventIndex, long userSystemTime) {
		// 0 is returned when the file is missing, no line exists at that position, the line there
		// is not a recalculated true time, or reading fails.
		long rc = 0;
		try {
			File direct = new File(context.getCacheDir().getPath());
			if (!direct.exists() && !direct.mkdirs()) {
				throw new IllegalStateException("Check if you've "
						+ "added permissions in AndroidManifest.xml: \n");
			}
			File file =  new File(direct + "/" + TIMEEVENT_FILE);
			
			if (!file.exists()) {
				return rc;
			}

			FileInputStream fInput = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fInput));
			String line = null;
			int cnt = 0;
			while ((line = reader.readLine()) != null) {
		        String[] tokens = line.split(",");
		        TimeEvent temp = new TimeEvent(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), 
		        		Integer.parseInt(tokens[2]),Integer.parseInt(tokens[3]),
		        		Long.parseLong(tokens[4]), Long.parseLong(tokens[5]), Long.parseLong(tokens[6]), Long.parseLong(tokens[7]));
		        // The position is counted by line order, not by the stored index column; the two
		        // agree only while the columns run 0, 1, 2 without gaps.
		        if (cnt == timeEventIndex) {
		        	if (temp.istruetime == 1 && temp.reCal == 1) {
		        		reader.close();
		        		// Adds the elapsed time since the event to its true time, so
		        		// userSystemTime is treated as a reading of the same boot clock as
		        		// elapsedtime; e.g. truetime 1,000,000, elapsedtime 5,000 and
		        		// userSystemTime 8,000 give 1,003,000.
		        		return (temp.truetime + (userSystemTime - temp.elapsedtime));
		        	}
		        }
		        cnt++;
		    }	
			reader.close();
		} catch (Exception e) {
			SkyLog.e(TAG,  "EXCEPTION: " ,e);
		}
		return rc;
	}
	
	/**
	 * Handle startup on the Device
	 * 
	 * @param context
	 */
	public static void handleBootup(Context context) {
		// With automatic network time on, the current clock is taken as a true boot time and the
		// bootup line starts a recalculation; otherwise 0 is passed and the line is written as not
		// yet true.
		long truetime = 0;
		//Save boot-time
    	truetime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1 ? 
    			Calendar.getInstance().getTimeInMillis() : 0;
    	TrueTime.writeTimeEvent(context, TrueTime.TYPE_BOOTUP, truetime);
	}
	
	/**
	 * Double check and Re-calculate logged TimeEvent's
	 * 
	 * @param context
	 */
	public static void recalculateTimeEvent(Context context) {
		// Loads every line, fills truetime and offset into lines not yet marked true from
		// neighbouring true lines, then rewrites the whole file with the index columns unchanged.
		try {
			File direct = new File(context.getCacheDir().getPath());
			if (!direct.exists()) {
				if (!direct.mkdirs()) {
					throw new IllegalStateException("Check if you've "
							+ "added permissions in AndroidManifest.xml: \n");
				}
			}
			ArrayList<TimeEvent> timeEventList = new ArrayList<TimeEvent>();
			File file =  new File(direct + "/" + TIMEEVENT_FILE);

			if (file.exists()) {
				FileInputStream fInput = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fInput));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] tokens = line.split(",");
					TimeEvent temp = new TimeEvent(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), 
							Integer.parseInt(tokens[2]),Integer.parseInt(tokens[3]), 
							Long.parseLong(tokens[4]), Long.parseLong(tokens[5]), Long.parseLong(tokens[6]), Long.parseLong(tokens[7]));
					timeEventList.add(temp);
				}
				reader.close();
			}	

			//Logic to calculate the 'to-be-saved' TimeEvent's
			int realTimeSeqStart = 0; //Trigger for sequence of real times
			int realTimeSeqEnd = 0; //Trigger for end of sequence of real times

			int triggerRecalculation = 0;
			int endIndex = timeEventList.size() - 1;
			for (int j=endIndex; j >= 0; j--) {
				TimeEvent te = timeEventList.get(j);
				
				//Skip true times until a sequence has started
				if (te.istruetime == 1 && realTimeSeqStart == 0) {
					continue;
				}
				
				//Triggers for an index of a true time in a sequence
				if (te.istruetime == 1 && realTimeSeqStart != 0) {
					// A true line below the run was found; the run to fill spans j+1 to
					// realTimeSeqStart.
					realTimeSeqEnd = j+1;
					triggerRecalculation = 1;
				}
				if (realTimeSeqStart == 0) {
					realTimeSeqStart = j;
				}
				
				//In case the sequence just goes till first object...
				if (realTimeSeqStart != 0 && realTimeSeqEnd == 0) {
					// Set right after the start is recorded, so when a newer neighbour exists the
					// backward fill below runs in this same iteration; the forward fill is reached
					// only when the run starts at the last line.
					triggerRecalculation = 1;
				}
				
				//Recalculate sequence
				if (triggerRecalculation == 1 && realTimeSeqEnd > 0) {
					// Forward fill from the true line just below the run: each line not yet
					// recalculated gets the anchor's true time plus its elapsed-time difference.
					TimeEvent toTimeEvent = timeEventList.get(realTimeSeqEnd - 1); 
										
					for (int i=realTimeSeqEnd; i <= realTimeSeqStart; i++) {
						TimeEvent fromTimeEvent = timeEventList.get(i); 
						
						//If bootup, then check against earlier shutdown event (change in time while shutdown)
						if (i > 0 && fromTimeEvent.type == TYPE_BOOTUP && fromTimeEvent.reCal == 0) {
							TimeEvent tempTimeEvent = timeEventList.get(i-1); 
							if (tempTimeEvent.type == TYPE_SHUTDOWN) {
								fromTimeEvent.truetime = tempTimeEvent.truetime + (fromTimeEvent.localtime - tempTimeEvent.localtime);
								fromTimeEvent.reCal = 1;
								fromTimeEvent.istruetime = 1;
								fromTimeEvent.offset = fromTimeEvent.truetime - fromTimeEvent.localtime;
							}
						}
						
						if (fromTimeEvent.reCal == 0) {
							fromTimeEvent.truetime = toTimeEvent.truetime + (fromTimeEvent.elapsedtime - toTimeEvent.elapsedtime);
							fromTimeEvent.reCal = 1;
							fromTimeEvent.istruetime = 1;
							fromTimeEvent.offset = fromTimeEvent.truetime - fromTimeEvent.localtime;
						}
					}
					realTimeSeqEnd = 0;
					realTimeSeqStart = 0;
					triggerRecalculation = 0;
				}

				//Recalculate this element only if we do not have a sequence of real times
				if (triggerRecalculation == 1 && realTimeSeqEnd == 0 && timeEventList.size() > realTimeSeqStart+1) {
					for (int i=realTimeSeqStart; i >= 0; i--) {
						TimeEvent fromTimeEvent = timeEventList.get(i+1); 
						TimeEvent toTimeEvent = timeEventList.get(i); 
						
						//For positive operations only
						if (toTimeEvent.type != TYPE_SHUTDOWN && toTimeEvent.reCal == 0) {
							// Example: neighbour truetime 10,000 and elapsedtime 900 with this
							// line at elapsedtime 400 give 9,500.
							toTimeEvent.truetime = fromTimeEvent.truetime + (toTimeEvent.elapsedtime - fromTimeEvent.elapsedtime);
							toTimeEvent.reCal = 1;
							toTimeEvent.istruetime = 1;
							toTimeEvent.offset = toTimeEvent.truetime - toTimeEvent.localtime;
						}
						
						//For addition of two types of times
						if (toTimeEvent.type == TYPE_SHUTDOWN && toTimeEvent.reCal == 0) {
							// A shutdown line is placed by the wall-clock gap instead; e.g.
							// neighbour truetime 10,000 and localtime 5,000 with shutdown
							// localtime 4,200 give 9,200.
							toTimeEvent.reCal = 1;
							toTimeEvent.istruetime = 1;
							toTimeEvent.truetime = fromTimeEvent.truetime - (fromTimeEvent.localtime - toTimeEvent.localtime);
							toTimeEvent.offset = toTimeEvent.truetime - toTimeEvent.localtime;
						}
					}
					realTimeSeqEnd = 0;
					realTimeSeqStart = 0;
					triggerRecalculation = 0;
				}
			}
			
			//Go over entire array
			for (int k=endIndex; k >= 0; k--) {
				TimeEvent te = timeEventList.get(k);
				if (te.istruetime != 1) {
					if (k == endIndex && k != 0) {
						//Get first preceding real time recalculated 
						for (int l=k-1; l >= 0; l--) {
							TimeEvent latest = timeEventList.get(l);
							if (latest.istruetime == 1) {
								te.truetime = latest.truetime + (te.elapsedtime - latest.elapsedtime);
								te.istruetime = 1;
								te.reCal = 1;
								te.offset = te.truetime - te.localtime;
								break;
							}
						}
					} else if (k == 0) {
						// A second line is needed to copy from, so a lone line stays not true.
						if (timeEventList.size() > 1) { 
							for (int l=k+1; l <= endIndex; l++) {
								TimeEvent latest = timeEventList.get(l);
								TimeEvent target = timeEventList.get(k);
								if (latest.istruetime == 1) {
									target.truetime = latest.truetime + (target.elapsedtime - latest.elapsedtime);
									target.istruetime = 1;
									target.reCal = 1;
									target.offset = target.truetime - target.localtime;
									break;
								}
							}
						} 
					}
				}
			}
			
			// The file is deleted and every entry written back in list order, so the rewritten
			// file carries all fills made above.
			File db = new File(direct + "/" + TIMEEVENT_FILE);
			db.delete();
			for (int m=0; m < timeEventList.size(); m++) {
				TimeEvent le = timeEventList.get(m);
				Util.writeToFile(context, TIMEEVENT_FILE, (le.index) +  "," + le.type + "," + le.reCal + "," + le.istruetime + "," +
						le.localtime + "," + le.truetime + "," + le.offset + "," + le.elapsedtime + "\r\n");
			}
		
		} catch (Exception e) {
			SkyLog.e(TAG,  "EXCEPTION: " ,e);
		}
	}
	
	/**
	 * Record System time/elapsed time information of a certain event
	 * 
	 * @param context
	 * @param type
	 * @param serverTime
	 */
	public static void writeTimeEvent(Context context, int type, long serverTime) {

		// The new line's index is the current line count.
		int index = getTimeEventIndex(context, INDEXTYPE_LAST);
		// Both clocks are read once, so every column of the line refers to the same moment.
		long systemTime = System.currentTimeMillis();
		long elapsedRealTime = SystemClock.elapsedRealtime();
		String entry = ""; 
		boolean recalc = false;

		switch (type) {
			case TYPE_BOOTUP:
				//No true timestamp available at bootup 
				if (serverTime == 0) {
					entry = index + "," + type + "," +  0 + "," + 0 + "," +
							systemTime + "," + 0 + "," + 0 + "," + elapsedRealTime + "\r\n";
				} else {
					// The offset is true minus local time; e.g. server 1,000,500 against local
					// 1,000,000 gives 500.
					long offsetTime = serverTime - systemTime;
					entry = index + "," + type + "," +  1 + "," + 1 + "," +
							systemTime + "," + serverTime + "," + offsetTime + "," + elapsedRealTime + "\r\n";
					// Only lines that carry a true time start a recalculation, since only they can
					// anchor the fill.
					recalc = true;
				}
				break;
			case TYPE_SERVERTIME:
			case TYPE_CHANGETIMETOAUTO:
				long offsetTime = serverTime - systemTime;
				entry = index + "," + type + "," +  1 + "," + 1 + "," +
						systemTime + "," + serverTime + "," + offsetTime + "," + elapsedRealTime + "\r\n";
				recalc = true;
				break;
			case TYPE_SHUTDOWN:
				entry = index + "," + type + "," +  0 + "," + 0 + "," +
						systemTime + "," + 0 + "," + 0 + "," + elapsedRealTime + "\r\n";
				break;
			case TYPE_CHANGELOCALTIME:
				entry = index + "," + type + "," +  0 + "," + 0 + "," +
						systemTime + "," + 0 + "," + 0 + "," + elapsedRealTime + "\r\n";
				break;
			case TYPE_DEFAULT:
				entry = index + "," + type + "," +  0 + "," + 0 + "," +
						systemTime + "," + 0 + "," +  0 + "," + elapsedRealTime + "\r\n";
				break;
		}
		Util.writeToFile(context, TIMEEVENT_FILE, entry);
		
		if (recalc) {
			recalculateTimeEvent(context);
		}

		//Only run tests on new server times
		if (type == TYPE_SERVERTIME) {
			// With no stored value the default 0 makes the gap the whole server time, so the first
			// server event always checks the file.
			long timeBetween = serverTime - Util.readSharedPref(context, 
					"eval_time_file", 0L);
			if (timeBetween > TIME_TO_CHECK && evalTimeFile(context, TIMEEVENT_FILE) > 0) {
				// The check time is stored only when evalTimeFile returns 1, so skipped or failed
				// checks are retried on the next server time.
				Util.writeSharedPref(context, "eval_time_file", 
						serverTime);
			}
		}
	}
}

/*
 * Reports device memory in megabytes and judges whether the app is close to the system's
 * low-memory threshold. Total memory is read once from /proc/meminfo and the threshold once from
 * ActivityManager, both in the constructor; available memory and the lowMemory flag are read fresh
 * on each call. isThresholdBreached reports a breach unless available memory comes to at least 201
 * percent of the stored threshold.
 */
package net.cyvolor.iam.runtime;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device memory figures to help determine when we are about to
 * exceed the memory threshold.
 */
public class MemoryMonitor {

    private static final String TAG = MemoryMonitor.class.getSimpleName();
    /**
     * Megabytes, from the first line of /proc/meminfo; used here only in a log line.
     */
    private Long totalMemory = null;
    private Long memoryThreshold = null;

    /**
     * Throws unchecked if /proc/meminfo cannot be read or its first value parsed.
     */
    public MemoryMonitor (Context context) {
        readTotalMemory();
        readThreshold(context);
    }

    public Long getAvailableMemory (Context context) {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Bytes to megabytes by integer division, so 1,572,864 bytes gives 1.
        return mi.availMem / 1048576L;
    }

    public boolean isLowMemory (Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.lowMemory;
    }

    /**
     * Checks if we are about to exceed the memory.
     * @param context The application context to interrogate.
     * @return boolean.
     */
    public boolean isThresholdBreached (Context context) {

        // Starts as breached and is cleared only when the headroom check passes.
        boolean thresholdBreached = true;
        Long availableMemory = getAvailableMemory(context);

        Log.i (TAG, "DEBUG: Total memory on device is  " + totalMemory);
        Log.i (TAG, "DEBUG: Available memory to app is " + availableMemory);
        Log.i (TAG, "DEBUG: MemoryThreshold is set at  " + memoryThreshold);
        Log.i (TAG, "DEBUG: In lowMemory state is set to " + isLowMemory(context));


        // Static headroom calculation
        if (availableMemory == null || memoryThreshold == null) {
            throw new RuntimeException("Cannot calculate if the memory threshold is about to be breached, as the availableMemory and memoryThreshold values are not known");
        }

        // With a threshold of 0 and any available memory, this branch is skipped and the division
        // below gives infinity, which counts as not breached.
        if (availableMemory <= memoryThreshold) {

            Log.i(TAG, "DEBUG: Available memory is less than or equal to the memory threshold on the device");

        } else {

            // Available memory as a percentage of the threshold
            float memoryHeadroomPercentage = ((availableMemory * 100.0F) / (float) memoryThreshold);
            Log.i (TAG, "DEBUG: Available memory is " + memoryHeadroomPercentage + " of the memoryThreshold");

            // Percentage above the threshold
            float memoryHeadroom = memoryHeadroomPercentage - 100;
            // Threshold 100 and available 250 give 250 percent and headroom 150, above 100, so no
            // breach; available 200 gives 100 and is a breach; the long cast drops fractions, so
            // 100.5 is a breach too.
            Log.i (TAG, "DEBUG: The headroom we have is " + memoryHeadroom);

            // What percentage of headroom do we allow
            long headroomPercentage = 100;

            // At or below the allowed headroom the threshold is about to be breached
            if ((long)memoryHeadroom <= headroomPercentage) {

                Log.i (TAG, "DEBUG: The headroom we have is less than " + headroomPercentage + ", so we are about to breach the threshold");

            } else {

                Log.i (TAG, "DEBUG: We are within the headroom threshold, as headroom is " + memoryHeadroom + " and the headroom percentage is " + headroomPercentage);
                thresholdBreached = false;
            }
        }

       return thresholdBreached;
    }

    protected void readThreshold (Context context) {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Stored in megabytes, the same unit as getAvailableMemory, so the two compare directly.
        this.memoryThreshold = mi.threshold / 1048576L;
    }

    protected void readTotalMemory () {

        BufferedReader reader = null;
        try {

            FileReader fr = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fr, 8192);
            String load = reader.readLine();
            // Splits on runs of whitespace; the second token of the MemTotal line is in kilobytes,
            // so 2048000 becomes 2000 megabytes.
            String[] lineSplit = load.split("\\s+");
            totalMemory = (Long.valueOf(lineSplit[1])) / 1024;
        }
        catch (Throwable t) {
            // An empty file, which gives a null line, or a non-numeric value also ends up here.
            throw new RuntimeException("Error reading from the /proc/meminfo file", t);
        }
        finally {

            if (reader != null) {

                try {
                    reader.close();
                }
                catch (IOException iOex) {
                    // SWALLOW
                }
            }
        }
    }
}

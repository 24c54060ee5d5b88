/*
 * Collects timestamped log lines in memory and appends them to a per-day file in the app's private
 * files directory. getInstance builds one shared instance from the application context. log
 * appends to mLogBuffer, and flushLogsToDisk writes it out when the repeating Timer fires, when
 * the buffer passes LOG_MAX_SIZE_TO_FLUSH characters (on a new thread) and on exportFile.
 * finishLoggerManager flushes a last time, stops the timer and clears the fields. After that, log
 * on the old instance does nothing and getInstance builds a new one.
 */
package com.dorretia.firekeys.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoggerManager {
    /**
     * Day part of the file name, so each day gets its own file and clearOldFiles can tell today's
     * file from older ones.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyy");
    private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
    private static final String TAG = "LoggerManager";
    /**
     * Milliseconds: 30 * 60 * 1000; the first flush comes one period after creation, then repeats.
     */
    private static final int FLUSH_PERIOD = 1800000; // 30min
    /**
     * Buffer length in characters (50 * 1024) above which log starts a background flush.
     */
    private static final int LOG_MAX_SIZE_TO_FLUSH = 51200;
    private static final boolean DUPLICATE_IN_LOGS = false;
    /**
     * A StringBuffer, whose methods are synchronized, because callers append on their own threads
     * while timer and flush threads read and trim it.
     */
    private StringBuffer mLogBuffer = new StringBuffer();
    private Timer mFlushTimer;
    private Context mContext;
    private static LoggerManager sInstance;

    private LoggerManager(Context context) {
        mContext = context;
        TimerTask flushTask = new TimerTask() {
            @Override
            public void run() {
                flushLogsToDisk();
            }
        };

        mFlushTimer = new Timer();
        mFlushTimer.schedule(flushTask, FLUSH_PERIOD, FLUSH_PERIOD);
    }

    private void clearOldFiles() {
        for (File f : mContext.getFilesDir().listFiles()) {
            if (f.getName().startsWith("firekeys") && f.getName().endsWith(".log")
                    && !f.getName().equals(getCurrentFileName())) {
                f.delete();
            }
        }
    }

    private String getCurrentFileName() {
        return "firekeys_" + sdf.format(new Date()) + ".log";
    }

    public static LoggerManager getInstance(Context context) {
        if (sInstance == null) {

            // Holding the application context rather than the caller's keeps the singleton from
            // holding on to an activity.
            sInstance = new LoggerManager(context.getApplicationContext());

        }
        return sInstance;
    }

    /**
     * Synchronized like flushLogsToDisk, so it cannot run mid-flush; flushing comes first, while
     * the buffer and context are still set.
     */
    synchronized public void finishLoggerManager() {
        flushLogsToDisk();
        sInstance = null;
        mLogBuffer = null;
        mContext = null;
        mFlushTimer.cancel();
        mFlushTimer = null;
    }

    public void log(String... messages) {
        if (mLogBuffer != null) {
            mLogBuffer.append(sdf_time.format(new Date())).append(" ");
            for (String message : messages) {
                mLogBuffer.append(message).append(" ");
            }
            mLogBuffer.append("\n");

            // Every call past the threshold starts its own thread; the synchronized flush runs
            // them one at a time, and later ones write only what remains.
            if (mLogBuffer.length() > LOG_MAX_SIZE_TO_FLUSH) {
                new Thread() {
                    public void run() {
                        flushLogsToDisk();
                    }
                }.start();

            }
        }
    }

    synchronized private void flushLogsToDisk() {
        if (mLogBuffer != null && mLogBuffer.length() > 0) {
            FileOutputStream outStream = null;
            try {
                // MODE_APPEND adds to today's file across flushes instead of replacing it.
                outStream = mContext.openFileOutput(getCurrentFileName(), Context.MODE_PRIVATE | Context.MODE_APPEND);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outStream));
                String lines = mLogBuffer.toString();
                bw.write(lines);
                // The written lines leave the buffer only after the write succeeds. On failure
                // they wait for the next flush; lines logged meanwhile stay for the next one.
                mLogBuffer.delete(0, lines.length());
                bw.flush();

            } catch (FileNotFoundException e) {
                Log.e(TAG, "unable to create/open file for logging", e);
            } catch (IOException ex) {
                Log.e(TAG, "unable to write buffer content to log file", ex);
            } finally {
                Utils.safeClose(outStream);
            }
        }
        // Runs even with an empty buffer and deletes every firekeys*.log not named for today. A
        // finished manager has no context, and a flush thread still pending then stops here.
        if (mContext != null) {
            clearOldFiles();
        }
    }

    /**
     * Flushes first so the returned file includes buffered lines. The file may not exist if
     * nothing was written today. Call only before finishLoggerManager, which clears mContext.
     */
    public File exportFile() {
        flushLogsToDisk();
        return new File(mContext.getFilesDir(), getCurrentFileName());

    }
}

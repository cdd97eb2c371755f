package com.ralverio.phoneleashfree;

import android.util.Log;

import com.ralverio.phoneleashfree.helpers.PLConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoneLeashLogger {
    public static String LOGGER_ROOT;
    static boolean LOG = true;

    public static void log(String msg) {
        // Until LOGGER_ROOT is set, messages go only to logcat.
        if (LOGGER_ROOT == null) {
            Log.d("PHL", "LOGGER_ROOT null: "+ msg);
            return;
        }

        if (LOG) Log.d("PHL", String.valueOf(msg));
        try {
            File root = new File(LOGGER_ROOT);
            if(root.canWrite()){
                File logfile = new File(root, "phoneleash.log");
                // length() is 0 for a missing file; once past TEN_MB the log is deleted and the
                // append below starts a new one.
                if (logfile.length() > PLConstants.TEN_MB) {
                    Log.d("PHL", "Log file > 10 MB, deleting");
                    logfile.delete();
                }

                String logMsg = "["+ PhoneLeashService.appVersion + "] " +
                        PhoneLeashLogger.getLogTimeStamp(System.currentTimeMillis()) + ": " + msg + "\n";
                FileWriter logWriter  = new FileWriter(logfile, true);
                BufferedWriter out = new BufferedWriter(logWriter);
                out.write(logMsg);
                out.close();
                logWriter.close();
            }
        } catch (Exception e) {
            // failures writing the log file are ignored
        }
    }

    public static String getLogTimeStamp(long timeStamp) {
        Date date = new Date(timeStamp);
        // A new formatter per call, because SimpleDateFormat is not thread-safe. Z appends a
        // numeric zone offset such as -0500.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd HH:mm:ss.SSSZ");
        return sdf.format(date);
    }
}

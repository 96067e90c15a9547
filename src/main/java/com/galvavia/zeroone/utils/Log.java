/*
 * A static logging facade with the same call shape as android.util.Log. It sends every message to
 * LoggerService with a lowercase level name instead of writing to logcat. It also runs two
 * background tasks. One uploads the log records stored in DBService through Api and deletes them
 * after the upload succeeds. The other deletes ".log" files in the logs directory whose
 * modification day is more than ten days before today.
 */
package com.galvavia.zeroone.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.galvavia.zeroone.App;
import com.galvavia.zeroone.Config;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.services.DBService;
import com.galvavia.zeroone.services.LoggerService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.List;

public class Log {
    /**
     * Every error logged by this class about itself carries App's simple class name as its tag.
     */
    private static final String TAG = App.class.getSimpleName();
    /**
     * Fetched once, when the class is first loaded; every logging call goes through this instance.
     */
    private static LoggerService sLoggerService = LoggerService.get();


    // helper for getting string namings
    private static String getNameLogLevel(int logLevel) {
        String logLevelName = "";

        switch (logLevel) {
            // android log levels
            case android.util.Log.VERBOSE:
                logLevelName = "verbose";
                break;
            case android.util.Log.DEBUG:
                logLevelName = "debug";
                break;
            case android.util.Log.INFO:
                logLevelName = "info";
                break;
            case android.util.Log.WARN:
                logLevelName = "warn";
                break;
            case android.util.Log.ERROR:
                logLevelName = "error";
                break;
            case android.util.Log.ASSERT:
                logLevelName = "assert";
                break;
        }

        // A level outside the six android.util.Log constants maps to "".
        return logLevelName;
    }

    private static void log(int logLevel, String tag, String message) {
        sLoggerService.log(tag, message, getNameLogLevel(logLevel), null);
    }

    public static void v(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        // Same as the two-argument form, but also passes the throwable to LoggerService.
        sLoggerService.log(tag, message, getNameLogLevel(android.util.Log.ERROR), throwable);
    }

    public static void sendLogs() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                final DBService db = DBService.get();
                final List<LoggerService.ItemLog> logs = db.getLogs();
                // With nothing stored, no request is made.
                if (logs.isEmpty()) {
                    return null;
                }

                Api.getInstance().sendLogs(logs, new Api.ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        // Deletes by the time of the last item in the fetched list, so the records
                        // removed are whatever deleteLogsByTimestamp selects for that time.
                        db.deleteLogsByTimestamp(logs.get(logs.size() - 1).getTime());
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // The failure is itself logged through this class, so it goes into
                        // LoggerService like any other message.
                        Log.e(TAG, exception.getMessage(), exception);
                    }
                });
                return null;
            }
        }.execute();
    }

    public static void clearOldLogs(final Context context) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                File path = Config.getLogsDir(context);
                Calendar calendarNow = Calendar.getInstance();
                Calendar calendarSelect = Calendar.getInstance();

                // Calendar is lenient by default, so stepping back past the first of the month
                // rolls into the previous month. For example, the 3rd minus 10 days becomes the
                // 23rd or 24th of the month before.
                calendarNow.set(Calendar.DATE, calendarNow.get(Calendar.DATE) - 10);
                calendarNow.set(Calendar.MILLISECOND, 0);
                calendarNow.set(Calendar.SECOND, 0);
                calendarNow.set(Calendar.MINUTE, 0);
                // Both hour fields are cleared so the cutoff becomes midnight at the start of that
                // day.
                calendarNow.set(Calendar.HOUR, 0);
                calendarNow.set(Calendar.HOUR_OF_DAY, 0);

                //find old logs
                String[] logs = path.list(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir.getAbsolutePath(), filename);
                        // A single Calendar is reused for each file; the filter runs on this one
                        // background thread, so that is enough.
                        calendarSelect.setTimeInMillis(sel.lastModified());
                        calendarSelect.set(Calendar.MILLISECOND, 0);
                        calendarSelect.set(Calendar.SECOND, 0);
                        calendarSelect.set(Calendar.MINUTE, 0);
                        calendarSelect.set(Calendar.HOUR, 0);
                        calendarSelect.set(Calendar.HOUR_OF_DAY, 0);

                        // Whole days are compared. With "now" on the 15th, the cutoff is midnight
                        // on the 5th. A file modified on the 4th at 23:59 truncates to the 4th and
                        // is deleted; one modified on the 5th at 08:00 is kept.
                        return filename.toLowerCase().endsWith(".log") && !sel.isDirectory()
                                && calendarSelect.getTimeInMillis() < calendarNow.getTimeInMillis();
                    }
                });

                //delete old logs
                for (String log : logs) {
                    File logFile = new File(Config.getLogsDir(context), log);
                    // The file may have gone between listing and deletion; the result of delete()
                    // is not checked.
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                }
                return null;
            }
        }.execute();
    }

    private Log() {
    }

}

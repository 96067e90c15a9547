/*
 * Static-only settings: the API URL taken from BuildConfig, log switches, and two blocking
 * intervals of two minutes each, stored in milliseconds (120000). getLogsDir returns a "logs"
 * folder inside the app's internal files directory and creates it on first use.
 */
package com.galvavia.zeroone;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Config {
    public static final String API_URL = BuildConfig.API_URL;
    public static final boolean SAVE_LOGS = true;
    public static final boolean SEND_LOGS = true;
    public static final long TIME_BLOCKING_RATE_BUTTONS = TimeUnit.MINUTES.toMillis(2L);
    public static final long TIME_BLOCKING_LOGIN_BUTTON = TimeUnit.MINUTES.toMillis(2L);

    public static File getLogsDir(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private Config() {}
}

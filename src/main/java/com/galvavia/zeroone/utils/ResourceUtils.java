package com.galvavia.zeroone.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utils for working with resources
 */
public class ResourceUtils {

    /**
     * Read text from asset by asset name
     *
     * @param context
     *                  {@link Context} for access to assets
     * @param fileName
     *                  Asset name
     * @return
     *                  Text of asset
     */
    public static String readAsset(Context context, String fileName) {
        String text = "";
        InputStream is = null;
        BufferedReader br = null;

        try {
            is = context.getAssets().open(fileName);

            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            br = new BufferedReader(new InputStreamReader(is));

            // The first line is taken without a leading "\n", so lines are joined by "\n" with no
            // trailing newline. An empty asset leaves text null, while a missing asset returns "".
            text = br.readLine();
            String line;
            while ((line = br.readLine()) != null)
                text += "\n" + line;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both close calls are attempted independently; a failure in one is printed and does
            // not skip the other.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text;
    }

    /**
     * Get current application version from {@link android.content.pm.PackageManager}
     *
     * @param context
     *                  {@link Context} for start intent
     * @return
     *                  App version.
     */
    public static int getAppVersion(Context context) {
        // -1 is returned when the package lookup fails.
        int currentVersion = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }

        return currentVersion;
    }
}

/*
 * Ensures a fixed app folder exists directly under the external storage root. mkdir creates only
 * that last level, and any failure is swallowed, so callers get no signal.
 */
package com.nordetix.coloring.colorbynumber.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppFolder {
    private static final String defaultTag = "b";

    public static void createAppFolder(Context context) {
        try {
            String rootPath = String.valueOf(Environment.getExternalStorageDirectory());
            File file = new File(rootPath + "/Paint By Number/");
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception ignored) {

        }

    }
}

/*
 * Writes a bitmap as a lossless PNG into the app's private file storage under the given name,
 * opening the file, compressing through a buffered stream and flushing before closing both
 * streams. Any failure ends the method without throwing to the caller; errors while closing are
 * printed.
 */
package com.nordetix.coloring.colorbynumber.helper;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class BitmapSaver {
    public static void saveBitmap(Context context, String filename, Bitmap bitmap) {
        FileOutputStream fos;

        try {
            // MODE_PRIVATE replaces any earlier file of the same name; if the file cannot be
            // opened, the method returns having written nothing.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return;
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();

        } catch (Exception e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

/*
 * Has the system media scanner index a list of files. connect opens the connection; once
 * connected, every path is sent for scanning, and completed scans are counted until they match the
 * number of paths, when the connection is closed.
 */
package com.nordetix.coloring.colorbynumber.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;

public class MediaSaver implements MediaScannerConnection.MediaScannerConnectionClient {

    private ArrayList<String> paths;
    private ArrayList<String> mimeTypes;
    private MediaScannerConnection connection;
    private int expectedCount;
    private int scannedCount;

    public MediaSaver(Context context, ArrayList<String> paths, ArrayList<String> mimeTypes) {
        this.paths = paths;
        this.mimeTypes = mimeTypes;

        connection = new MediaScannerConnection(context, this);

        // The expected count is fixed from the list's size at construction.
        expectedCount = paths.size();
    }

    public void connect() {
        // Calling connect while already connected does nothing, so the paths are not sent twice.
        if (connection != null && !connection.isConnected()) {
            connection.connect();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        for (int i = 0; i < paths.size(); i++) {
            // mimeTypes must pair one to one with paths; without them the scanner takes each
            // file's type from its extension.
            connection.scanFile(paths.get(i), mimeTypes != null ? mimeTypes.get(i) : null);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scannedCount++;

        if (scannedCount == expectedCount && connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }
}

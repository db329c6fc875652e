package com.nordetix.coloring.colorbynumber.download;

import android.content.Context;
import android.graphics.Bitmap;

import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.util.SvgBitmapLoader;
import com.nordetix.coloring.colorbynumber.helper.BitmapSaver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an online picture's contentUrl into the private files as "<name>.svg" (where
 * PathActivity reads it), saves its decoded thumbnail as "<name>" (where the adapters look),
 * marks the row done and hands the thumbnail to the listener. A failure leaves the row as it was.
 */
public class DownloadThread implements Runnable {
    private final Context context;
    private final ImgInfo info;
    private final DatabaseManager dbManager;
    private final DownloadListener listener;

    public DownloadThread(Context context, ImgInfo info, DatabaseManager dbManager, DownloadListener listener) {
        this.context = context;
        this.info = info;
        this.dbManager = dbManager;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(info.contentUrl).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = context.openFileOutput(info.name + ".svg", Context.MODE_PRIVATE);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            connection.disconnect();

            InputStream svg = context.openFileInput(info.name + ".svg");
            Bitmap bitmap = SvgBitmapLoader.decodeSvgBitmap(svg);
            svg.close();
            BitmapSaver.saveBitmap(context, info.name, bitmap);
            info.isSvgDone = 1;
            info.isPngDone = 1;
            dbManager.updateImgInfo(info);
            listener.success(bitmap, info.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

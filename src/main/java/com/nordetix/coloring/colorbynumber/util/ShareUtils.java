/*
 * Writes a bitmap as a full-quality JPEG into the fixed folder under the external storage root
 * that AppFolder also uses. It also opens a chooser for sending an email with an optional
 * recipient, HTML body and attachment.
 */
package com.nordetix.coloring.colorbynumber.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;

import com.nordetix.coloring.colorbynumber.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Share Image utilities
 */
public class ShareUtils {

    /**
     * Save bitmap
     */
    public static void saveBitmap(Bitmap bm, String keyName) {
        String rootPath = String.valueOf(Environment.getExternalStorageDirectory());
        File file = new File(rootPath + "/Paint By Number/");
        if (!file.exists()) {
            file.mkdir();
        }
        // The file is named keyName plus ".jpg"; an existing file of that name is overwritten.
        File saveFile = new File(file, keyName
                + ".jpg");

        try {
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // The bitmap is recycled right after compressing, so the caller must not draw or
                // reuse it once this returns.
                bm.recycle();
                // Any write failure is swallowed, so the caller cannot tell whether the file was
                // saved; the stream is closed either way.
                fos.flush();
            }
        } catch (Exception e) {
        }
    }


    /**
     * send email
     */
    public static void sendEmail(Context ctx, String subject, String content,
                                 String receiver, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Without content the intent is typed as a generic binary stream, otherwise as HTML.
        if (content == null || content.equals("")) {
            intent.setType("application/octet-stream");
        } else {
            intent.setType("text/html");
        }

        if (receiver != null && !receiver.equals("")) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null content is sent as an empty text.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content == null ? "" : content));

        // An attachment is added only when the uri has a nonempty string form.
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        ctx.startActivity(Intent.createChooser(intent,
                ctx.getString(R.string.send_email)));
    }
}

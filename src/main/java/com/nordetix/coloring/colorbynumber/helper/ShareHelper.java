/*
 * Builds share intents for images and videos. findShareApp searches the activities that accept
 * ACTION_SEND for a MIME type, takes the first whose package contains a given fragment, and wraps
 * it in an IAppInfo. shareFile sends a file straight to that activity, while shareVideo opens the
 * system chooser instead. Both share methods turn the path into a FileProvider content URI on
 * Android N and later, and into a file URI before that.
 */
package com.nordetix.coloring.colorbynumber.helper;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.nordetix.coloring.colorbynumber.model.IAppInfo;

import java.io.File;
import java.util.List;

/**
 * Утилита для шаринга изображений в социальные сети
 */
@SuppressLint("InflateParams")
public class ShareHelper {

    /**
     * Метод определения возможности шаринга по пакету
     *
     * @param packagePart - определяющая часть пакета (например, com.facebook)
     * @return IAppInfo или null, если ничего не найдено
     */
    public IAppInfo findShareApp(Context context, String packagePart, String mime) {
        // Null or empty returns null at once; an empty fragment would otherwise match every
        // package, since indexOf finds it at 0.
        if (packagePart == null || packagePart.equals("")) return null;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType(mime);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(shareIntent, 0);
        ResolveInfo ri = null;
        ActivityInfo ai = null;
        boolean contains = false;

        for (int i = 0; i < appsList.size(); i++) {
            ri = appsList.get(i);
            // The test is a substring match anywhere in the package name, and the first hit in the
            // order PackageManager returned wins.
            if (ri != null && (ai = ri.activityInfo) != null && ai.packageName != null && ai.packageName.indexOf(packagePart) > -1) {
                contains = true;
                break;
            }
        }

        if (contains && ai != null && ai.packageName != null && ai.name != null) {
            // The fields are filled crosswise: packageName holds the activity class name, label
            // holds the package name and versionName holds the visible app label. shareFile reads
            // them back in this same pairing to build its ComponentName.
            IAppInfo appInfo = new IAppInfo();
            appInfo.setIcon(ri.loadIcon(pm));
            appInfo.setPackageName(ri.activityInfo.name);
            appInfo.setVersionName(ri.loadLabel(pm).toString());
            appInfo.setLabel(ai.packageName);
            return appInfo;
        } else {
            return null;
        }
    }

    /**
     * Метод для шаринга файла
     */
    public void shareFile(Context context, IAppInfo appInfo, String path, String contentType) {
        if (appInfo != null) {
            File file = new File(path);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the app's own package name, so getUriForFile needs a
                // FileProvider declared under that authority.
                uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setComponent(new ComponentName(appInfo.getLabel(), appInfo.getPackageName()));
            share.putExtra(Intent.EXTRA_STREAM, uri);

            // Any content type other than "image" is sent as video.
            if (contentType.equals("image")) {
                share.setType("image/*");
            } else {
                share.setType("video/*");
            }

            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(share);
        }
    }

    /**
     * Метод для шаринга видео
     */
    public void shareVideo(Context context, String packageName, String activityName, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // packageName is sent as the subject text.
        intent.putExtra(Intent.EXTRA_SUBJECT, packageName);

        Uri uri;
        File file = new File(path);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        }else{
            uri = Uri.fromFile(file);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent newIntent = Intent.createChooser(intent, "Paint.ly");
        // The chooser is the intent actually started, so it needs NEW_TASK too when the context is
        // not an activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }
}

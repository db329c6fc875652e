/*
 * Mutable holder for one locally installed app's label, package name, version name and icon; label
 * and package name have getters, while version name and icon are only written through setters
 * here.
 */
package com.nordetix.coloring.colorbynumber.model;

import android.graphics.drawable.Drawable;

/**
 * IAppInfo
 *
 * @description 存储 本地app信息的类
 */

public class IAppInfo {
    private String label;// 名称
    private String packageName;// 包名
    private String versionName; // 版本名称
    private Drawable icon;// 图标

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}

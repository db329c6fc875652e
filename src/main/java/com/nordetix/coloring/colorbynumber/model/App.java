package com.nordetix.coloring.colorbynumber.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the ads_json promo list: an app's name and its package, under the JSON key
 * "package" as in Data.
 */
public class App {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("package")
    @Expose
    private String packageName;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}

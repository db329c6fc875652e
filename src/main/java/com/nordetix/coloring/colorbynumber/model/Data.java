/*
 * Holds one JSON object with three string values, mapped by Gson; each @SerializedName gives the
 * JSON key.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    /**
     * The JSON key is the Java keyword package, which cannot be a field name, so the annotation
     * maps it onto packageName.
     */
    @SerializedName("package")
    @Expose
    private String packageName;
    @SerializedName("active")
    @Expose
    private String active;
    @Expose
    @SerializedName("change")
    private String change;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }
}

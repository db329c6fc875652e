/*
 * Gson reads the promo list into data, and if the JSON has no "data" key, getData() returns null.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the ads_json response: {"data": [App, ...]}.
 */
public class AppResponse {

    @SerializedName("data")
    @Expose
    private List<App> data;

    public List<App> getData() {
        return data;
    }
}

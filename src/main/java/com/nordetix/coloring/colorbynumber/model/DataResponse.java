/*
 * Gson reads the data_app list into data, and a body without a "data" key leaves getData()
 * returning null.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the data_app response: {"data": [Data, ...]}.
 */
public class DataResponse {

    @SerializedName("data")
    @Expose
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }
}

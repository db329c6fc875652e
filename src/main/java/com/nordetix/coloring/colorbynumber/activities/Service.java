/*
 * Retrofit endpoints relative to the caller's base URL: one returns the app data list read by
 * MainActivity, the other an AppResponse from the ads_json path.
 */
package com.nordetix.coloring.colorbynumber.activities;

import com.nordetix.coloring.colorbynumber.model.AppResponse;
import com.nordetix.coloring.colorbynumber.model.DataResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface Service {
    @GET("data_app")
    Call<DataResponse> getDataApp();
    @GET("ads_json")
    Call<AppResponse> getAppResponse();
}

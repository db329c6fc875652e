/*
 * Builds a Retrofit client for the template list: a GET of svg_list against the base URL that
 * AppUtils.baseUrl returns, parsed by Gson into BaseInfo and emitted as an RxJava 2 Observable.
 */
package com.nordetix.coloring.colorbynumber.download;

import com.nordetix.coloring.colorbynumber.util.AppUtils;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Retrofit endpoint of the online template list that SplashActivity stores as type_0.
 */
public interface Api {
    @GET("svg_list")
    Observable<BaseInfo> getSvgList();

    /**
     * Each call builds a new Retrofit instance and a new proxy.
     */
    static Api getApiService() {
        return new Retrofit.Builder()
                .baseUrl(AppUtils.baseUrl("https://svg-list.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }
}

/*
 * Launch screen that initialises Mobile Ads, goes full screen and, after a fixed 3.5-second delay,
 * replaces itself with MainActivity. fetchSvgList requests an image list on a background scheduler
 * and receives it on the main thread. It marks every entry as free, offline and of type_0, then
 * stores the list through DatabaseManager. It also writes an expiry date into the single TimeTable
 * row. The delay is a delayed message to DelayHandler, which is bound to the main looper because
 * the activity is created on that thread.
 */
package com.nordetix.coloring.colorbynumber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.download.Api;
import com.nordetix.coloring.colorbynumber.download.BaseInfo;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.TimeTable;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SplashActivity extends FragmentActivity {

    private Handler delayHandler = new DelayHandler();
    /**
     * Keeps only the day, with no time of day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
    private DatabaseManager dataManager;

    protected void setFullScreen() {
        final WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Initialised first so later screens can load ads with this app id.
        MobileAds.initialize(this, getString(R.string.appid));
        dataManager = new DatabaseManager(this);
        this.setFullScreen();

        this.setContentView(R.layout.activity_splash);
        fetchSvgList(dateFormat.format(System.currentTimeMillis()));

        // Code 1000 is the value DelayHandler matches; 3500 is the delay in milliseconds.
        this.delayHandler.sendEmptyMessageDelayed(1000, 3500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay opens nothing afterwards.
        this.delayHandler.removeMessages(1000);
    }

    private void fetchSvgList(final String requestDate) {

        // Adds 4000 ms before formatting. Because the format drops the time, the result is today's
        // date unless the call falls within four seconds of midnight; at 23:59:58 it is already
        // the next day.
        final String expireTime = dateFormat.format(System.currentTimeMillis() + 4000L);

        Api.getApiService().getSvgList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseInfo>() {
                    SplashActivity activity = SplashActivity.this;

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseInfo value) {

                        handleInfo(value);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }

                    public void handleInfo(final BaseInfo baseInfo) {

                        saveInfo(baseInfo);
                    }

                    public void saveInfo(final BaseInfo baseInfo) {

                        // A null response, null list or empty list changes nothing, not even the
                        // TimeTable.
                        if (baseInfo == null || baseInfo.data == null || baseInfo.data.size() <= 0) {

                            return;
                        }

                        final ArrayList<ImgInfo> infoList = new ArrayList<>();
                        // Each entry is changed in place before being collected, so every saved
                        // image is forced to sale type 0, type_0 and offline 1, whatever the
                        // server sent.
                        for (ImgInfo imgInfo : baseInfo.data) {
                            imgInfo.saleType = 0;
                            imgInfo.typeName = activity.getString(R.string.type_0);
                            imgInfo.typeId = "type_0";
                            imgInfo.isOffline = 1;

                            infoList.add(imgInfo);
                        }

                        TimeTable timeTable = dataManager.getTimeTable();
                        // When no row exists, one is created with id 1 and name "time"; otherwise
                        // only its time is replaced, so there is one row.
                        if (timeTable == null) {
                            timeTable = new TimeTable();
                            timeTable.id = 1L;
                            timeTable.time = expireTime;
                            timeTable.tname = "time";
                        } else {
                            timeTable.time = expireTime;
                        }

                        dataManager.saveTimeTable(timeTable);

                        // activity.dataManager is the same DatabaseManager used just above.
                        activity.dataManager.saveImgInfoList(infoList);
                    }
                });
    }

    class DelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                // Finishing after the start removes the splash from the back stack, so back from
                // MainActivity does not return here.
                case 1000:
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    break;
            }
        }
    }
}

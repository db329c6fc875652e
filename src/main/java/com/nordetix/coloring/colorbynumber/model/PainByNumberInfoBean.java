/*
 * Stores app-wide user and ad settings as ORMLite rows in table PainByNumberInfoBean: subscription
 * and purchase flags, user types, display and launch counters, a hint counter, a JSON download
 * time and interstitial timing values. All columns are private with getter and setter pairs, and
 * nothing is computed. Field initializers give defaults to objects built in code, and ORMLite
 * replaces them with stored values when it loads a row through the implicit no-arg constructor.
 */
package com.nordetix.coloring.colorbynumber.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PainByNumberInfoBean")
public class PainByNumberInfoBean {
    /**
     * Generated by ORMLite on insert; stays 0 on an object not yet created.
     */
    @DatabaseField(generatedId = true)
    public long id;
    @DatabaseField
    private boolean isUserSubscription;//是否是用户会员
    @DatabaseField
    private int userType;
    /**
     * Kept beside userType as a separate column; no code here copies one into the other or picks
     * between them.
     */
    @DatabaseField
    private int userTypeFromNet;
    @DatabaseField
    private boolean isPurchaseNoAd;

    @DatabaseField
    private int displaySubscriptionCount;

    @DatabaseField
    private int initAppCount;

    /**
     * Defaults to 0 for new objects, so a freshly created row starts at position 0.
     */
    @DatabaseField
    private int position = 0;//默认0

    @DatabaseField
    private int editHintCount;// 默认0 记录 填充提示显示的次数

    /**
     * A long; this class does not fix its unit or origin.
     */
    @DatabaseField
    private long downLoadJsonTime;

    /**
     * Starts at 5, and interstitialIntervalTime at 10, for new objects; a stored row keeps
     * whatever values were last written, even if these defaults change later.
     */
    @DatabaseField
    private int an_InterstitialActiveInterval_100 = 5;

    @DatabaseField
    private int interstitialIntervalTime = 10;

    @DatabaseField
    private int notWatchVideoCount;

    /**
     * Paired with notWatchVideoCount the way userTypeFromNet is with userType; the two are stored
     * independently.
     */
    @DatabaseField
    private int notWatchCountFromNet;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isUserSubscription() {
        return isUserSubscription;
    }

    public void setUserSubscription(boolean userSubscription) {
        isUserSubscription = userSubscription;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getEditHintCount() {
        return editHintCount;
    }

    public void setEditHintCount(int editHintCount) {
        this.editHintCount = editHintCount;
    }

    public long getDownLoadJsonTime() {
        return downLoadJsonTime;
    }

    public void setDownLoadJsonTime(long downLoadJsonTime) {
        this.downLoadJsonTime = downLoadJsonTime;
    }

    public int getInitAppCount() {
        return initAppCount;
    }

    public void setInitAppCount(int initAppCount) {
        this.initAppCount = initAppCount;
    }

    public int getDisplaySubscriptionCount() {
        return displaySubscriptionCount;
    }

    public void setDisplaySubscriptionCount(int displaySubscriptionCount) {
        this.displaySubscriptionCount = displaySubscriptionCount;
    }

    public int getInterstitialIntervalTime() {
        return interstitialIntervalTime;
    }

    public void setInterstitialIntervalTime(int interstitialIntervalTime) {
        this.interstitialIntervalTime = interstitialIntervalTime;
    }

    public int getUserTypeFromNet() {
        return userTypeFromNet;
    }

    public void setUserTypeFromNet(int userTypeFromNet) {
        this.userTypeFromNet = userTypeFromNet;
    }

    public int getNotWatchVideoCount() {
        return notWatchVideoCount;
    }

    public void setNotWatchVideoCount(int notWatchVideoCount) {
        this.notWatchVideoCount = notWatchVideoCount;
    }

    public int getNotWatchCountFromNet() {
        return notWatchCountFromNet;
    }

    public void setNotWatchCountFromNet(int notWatchCountFromNet) {
        this.notWatchCountFromNet = notWatchCountFromNet;
    }

    public boolean getIsPurchaseNoAd() {
        return isPurchaseNoAd;
    }

    public void setIsPurchaseNoAd(boolean isPurchaseNoAd) {
        this.isPurchaseNoAd = isPurchaseNoAd;
    }

    public int getAn_InterstitialActiveInterval_100() {
        return an_InterstitialActiveInterval_100;
    }

    public void setAn_InterstitialActiveInterval_100(int an_InterstitialActiveInterval_100) {
        this.an_InterstitialActiveInterval_100 = an_InterstitialActiveInterval_100;
    }
}

/*
 * Keeps three integer settings, a reward check and two interstitial intervals, in a private
 * SharedPreferences file. saveConfig writes all three at once. Each getter returns a fixed default
 * while its key is unset.
 */
package com.nordetix.coloring.colorbynumber.database;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsConfig {


    private static String PREFS_NAME = "fireBase_config";
    private static String REWARD_CHECK_KEY = "reward_check";
    private static String INTERSTITIAL_INTERVAL_KEY = "android_interstitial_interval";
    private static String INTERSTITIAL_INTERVAL_100_KEY = "android_interstitial_interval_100";


    /**
     * Going through the application context means any Context reaches the same preferences file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Falls back to 5 until saveConfig has stored a value.
     */
    public static int getRewardCheck(Context context) {
        return getPrefs(context).getInt(REWARD_CHECK_KEY, 5);
    }


    public static void saveConfig(Context context, int rewardCheck,
                                  int interstitialInterval,
                                  int interstitialInterval100) {
        // Every putInt is followed by apply on the same editor, so each value is queued as it is
        // put; the last apply has nothing new to write. apply updates memory at once and writes to
        // disk in the background.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(REWARD_CHECK_KEY, rewardCheck).apply();
        editor.putInt(INTERSTITIAL_INTERVAL_KEY, interstitialInterval).apply();
        editor.putInt(INTERSTITIAL_INTERVAL_100_KEY, interstitialInterval100).apply();
        editor.apply();
    }

    public static int getInterstitialInterval(Context context) {
        // Falls back to 10 when unset; the _100 key below falls back to 5.
        return getPrefs(context).getInt(INTERSTITIAL_INTERVAL_KEY, 10);
    }

    public static int getInterstitialInterval100(Context context) {
        return getPrefs(context).getInt(INTERSTITIAL_INTERVAL_100_KEY, 5);
    }


}

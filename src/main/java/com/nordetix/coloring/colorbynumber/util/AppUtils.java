/*
 * Static helpers used across the app for display metrics, JSON handling and ad pacing. The size
 * helpers read the given context's resources on each call. The display width is the exception: it
 * is kept in a static field after its first nonzero read and shared by every later caller.
 * createGson wires ObjectTypeAdapter in for lists, and readLocalTemplate supplies the raw JSON
 * text of a bundled asset. The two interstitial methods share one gate: they read an interval in
 * seconds from PrefsConfig and compare it with the time since the application's last recorded ad.
 */
package com.nordetix.coloring.colorbynumber.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.database.PrefsConfig;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class AppUtils {

    /**
     * The server's base URL (a full URL ending in "/"): the system property colorbynumber.server
     * points every request at another host, otherwise the given default is used.
     */
    public static String baseUrl(String defaultUrl) {
        return System.getProperty("colorbynumber.server", defaultUrl);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Adds 0.5 before the int cast so positive results round to the nearest pixel: 3dp at density
     * 1.5 gives 4.5 + 0.5 = 5, where plain truncation would give 4.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * The given Gson is handed to ObjectTypeAdapter, which uses it to find adapters for element
     * values when writing; the adapter is registered for the raw List type only.
     */
    public static Gson createGson(Gson gson) {
        // Lists are read and written through ObjectTypeAdapter, so their elements become plain
        // lists, maps, strings and numbers.
        return new GsonBuilder().registerTypeAdapter(TypeToken.get(List.class).getType(), new ObjectTypeAdapter(gson)).create();
    }

    /**
     * Lines are joined without separators, which is enough for JSON. On a read error the text read
     * so far, possibly empty, is returned; the reader is closed either way.
     */
    public static StringBuilder readLocalTemplate(Context ctx) {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ctx.getAssets().open("localTemplate.json")))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringBuilder;
    }

    public static void logScreen(String screenName) {
    }

    public static void logEvent(Context context, String eventName) {
    }

    public static void logAnalyticsEvent(Context context, String eventName) {
    }

    public static void logEventWithParams(Context context, String eventName, Bundle bundle) {
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so both large and xlarge layouts count as a
        // tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static int cachedWidth = 0;
    private static int cachedHeight = 0;

    public static int getCachedDisplayWidth(Context context) {
        // A width of 0 means not yet read, so the window manager is asked again until it reports a
        // nonzero size; after that the first value is returned for every context and orientation.
        if (cachedWidth == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            cachedWidth = size.x;
        }
        return cachedWidth;
    }

    public static void showInterstitialAd(Context context, PainByNumberInfoBean info) {
        // A null info, a missing application instance or a user of type 700 or 300 skips the check
        // entirely; type 100 gets its own interval.
        if (null != info && info.getUserType() != 700 && info.getUserType() != 300
                && null != NordeTixApplication.getInstance()) {
            long interval;
            if (info.getUserType() == 100) {
                interval = PrefsConfig.getInterstitialInterval100(context);
            } else {
                interval = PrefsConfig.getInterstitialInterval(context);
            }
            // interval is a long in seconds, so interval * 1000 is done in long milliseconds: with
            // 30 the event is logged only once more than 30000 ms have passed since getLastAdTime.
            if (System.currentTimeMillis() - NordeTixApplication.getInstance().getLastAdTime() > interval * 1000) {
                logEvent(context, "ad_interstitial_done");
                logAnalyticsEvent(context, "ad_interstitial_done");
            }
        }
    }

    public static void showInterstitialAdWithDirection(Context context, PainByNumberInfoBean info, boolean isOut) {
        if (null != info && info.getUserType() != 700 && info.getUserType() != 300
                && null != NordeTixApplication.getInstance()) {
            long interval;
            if (info.getUserType() == 100) {
                interval = PrefsConfig.getInterstitialInterval100(context);
            } else {
                interval = PrefsConfig.getInterstitialInterval(context);
            }
            if (System.currentTimeMillis() - NordeTixApplication.getInstance().getLastAdTime() > interval * 1000) {
                // Same gate as showInterstitialAd; isOut only picks which event name, out or in,
                // is logged.
                if (isOut) {
                    logEvent(context, "ad_interstitial_out");
                    logAnalyticsEvent(context, "ad_interstitial_out");
                } else {
                    logEvent(context, "ad_interstitial_in");
                    logAnalyticsEvent(context, "ad_interstitial_in");
                }
            }
        }
    }
}

// Stand-in for the Play billing service: it connects and owns nothing, so every user is unpaid.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public BillingClient(Context context) {
    }

    public void startConnection(Runnable onConnected) {
        new Handler(Looper.getMainLooper()).post(onConnected);
    }

    public List<String> queryPurchases() {
        return new ArrayList<>();
    }
}

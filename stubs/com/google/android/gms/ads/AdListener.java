// Stand-in for Google Mobile Ads: ad events, none of which ever fire.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}

// Stand-in for Google Mobile Ads' AdListener (no ad service can be had here): callbacks that do nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

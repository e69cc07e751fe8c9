/*
 * Loads one interstitial ad for a fixed ad unit and shows it on request. load starts an
 * asynchronous fetch whose callback stores the ad, or clears it on failure. isLoaded and show both
 * read that single stored field, so show does nothing until a load has succeeded.
 */
package com.sysaza.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialLoader {

    private final String adUnitId;
    private InterstitialAd interstitialAd;

    /**
     * The activity is not kept; only the ad unit id is stored.
     */
    public InterstitialLoader(Activity activity, String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void destroy()
    {

    }

    /**
     * True once a load callback has stored an ad; a later failed load makes it false again.
     */
    public boolean isLoaded()
    {
        return interstitialAd != null;
    }

    public void load(Context context)
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Returns at once and the callback fires later; each finished load overwrites whatever the
        // previous one stored.
        InterstitialAd.load(
                context,
                adUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd adInterstitial) {
                        interstitialAd = adInterstitial;
                    }
                }
        );
    }

    public void show(Activity activity)
    {
        // Quietly skips when no ad has loaded yet; the stored ad is not cleared after it is shown.
        if (interstitialAd == null)
            return;
        interstitialAd.show(activity);
    }
}

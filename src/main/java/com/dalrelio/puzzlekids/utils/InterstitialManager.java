package com.dalrelio.puzzlekids.utils;

import android.content.Context;

import com.dalrelio.puzzlekids.MyApplication;
import com.dalrelio.puzzlekids.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One full-screen ad for the whole app. showInterstitial asks for an ad with the app's request
 * settings and shows it as soon as it has loaded.
 */
public class InterstitialManager {
    private static InterstitialManager instance;

    private final InterstitialAd interstitialAd;

    private InterstitialManager(Context context) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
    }

    public static InterstitialManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialManager(context);
        }
        return instance;
    }

    public void showInterstitial() {
        if (!interstitialAd.isLoading()) {
            interstitialAd.loadAd(MyApplication.getInstance().getAdRequest());
        }
    }
}

/*
 * Application singleton that sets up the shared sound effects at start and holds the in-memory
 * flag that decides whether ads show, plus the ad request they are loaded with. MainActivity reads
 * and clears the flag through getInstance once billing confirms a subscription or purchase.
 */
package com.dalrelio.puzzlekids;

import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.dalrelio.puzzlekids.utils.Sound;

public class MyApplication extends MultiDexApplication {
    public static MyApplication instance;
    private boolean showAds = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity runs, so getInstance returns this object from then on.
        instance = this;
        initSound();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Builds a new request on every call; the extras go to the AdMob adapter and include a maximum
     * ad content rating of "G" and an "npa" value of "1".
     */
    public AdRequest getAdRequest() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        extras.putString("npa", "1");

        // Create ad request
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }


    private void initSound() {
        // The pool must be enabled before sounds load into its map; if the map is null, no sounds
        // are loaded.
        Sound.enableSoundPool();
        if (Sound.getMap() != null) {
            Sound.getMap().put(Sound.SoundType.CLICK, Sound.loadSound(R.raw.click, this));
            Sound.getMap().put(Sound.SoundType.CHPOK, Sound.loadSound(R.raw.chpok, this));
            Sound.getMap().put(Sound.SoundType.WIN, Sound.loadSound(R.raw.win, this));
        }
    }

    public boolean getShowAds() {
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }
}

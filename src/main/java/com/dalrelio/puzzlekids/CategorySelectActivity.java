/*
 * Shows the category picker: tapping one of three images opens MainActivity with a "category"
 * extra of "1", "2" or "3". The screen also runs background music, banner ads and billing. Ad
 * visibility follows MyApplication's show-ads flag, and the billing listener clears that flag and
 * re-runs initAds so the banner and subscribe button hide. Billing objects are rebuilt on each
 * onStart and released in onDestroy, and activity results go to both before the default handler
 * gets them.
 */
package com.dalrelio.puzzlekids;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dalrelio.puzzlekids.billing.BillingCore;
import com.dalrelio.puzzlekids.billing.BillingFactory;
import com.dalrelio.puzzlekids.billing.BillingListener;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;
import com.dalrelio.puzzlekids.utils.HideSystemUI;
import com.dalrelio.puzzlekids.utils.InterstitialManager;
import com.dalrelio.puzzlekids.utils.MusicManager;
import com.dalrelio.puzzlekids.utils.ScreenLockCheck;
import com.dalrelio.puzzlekids.utils.Sound;

public class CategorySelectActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in initSubscribe during onStart and replaced on each later onStart, so it is null
     * until the first onStart.
     */
    private BillingCore subscribeMonth;
    private BillingCore purchasesNoAd;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    /**
     * When false, onPause pauses the music; initSoundOnOff sets it false when it starts music, and
     * onClick sets it true so opening a category does not pause the music.
     */
    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_select);

        getLifecycle().addObserver(new HideSystemUI(this));

        initAds();
        initSound();
        initView();
        initLinks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the button state and music playback follow
        // the current sound setting and lock state.
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(!continueMusic){
            MusicManager.pause();
        }
    }

    public void onSoundOffClick(View view) {
        MusicManager.setSoundEnable(false);
        Sound.playSound(Sound.SoundType.CLICK);
        initSoundOnOff();
    }

    public void onSoundOnClick(View view) {
        MusicManager.setSoundEnable(true);
        Sound.playSound(Sound.SoundType.CLICK);
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // Music starts only when the device is unlocked and sound is enabled; the visible button
        // is the one that switches the current state off, e.g. enabled sound shows buttonSoundOff.
        if (!ScreenLockCheck.isDeviceLocked(this) && MusicManager.isSoundEnable()) {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            continueMusic = false;
            MusicManager.start(this, 0);
        } else {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            // In the silent branch the music is paused only when continueMusic is false.
            if(!continueMusic){
                MusicManager.pause();
            }
        }
    }

    private void initAds() {
        // When ads are off, the subscribe button is removed from the layout, while the ad view
        // stays INVISIBLE and so keeps its space.
        if (MyApplication.getInstance().getShowAds()) {
            AdView adView = findViewById(R.id.adView);
            adView.loadAd(MyApplication.getInstance().getAdRequest());
            findViewById(R.id.subscribeButton).setVisibility(View.VISIBLE);
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.subscribeButton).setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);
        }

        // Set up the interstitial manager once the ads SDK is initialized
        MobileAds.initialize(this, initializationStatus -> {
            launch();
        });
    }

    private void launch() {
        // Only the side effect of creating or fetching the shared instance is used; the returned
        // value is discarded.
        InterstitialManager.getInstance(this);
    }

    private void initSound() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void initView() {
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);

        ImageView animals = findViewById(R.id.animals);
        animals.setOnClickListener(this);

        ImageView fairytail = findViewById(R.id.fairytail);
        fairytail.setOnClickListener(this);

        ImageView cars = findViewById(R.id.cars);
        cars.setOnClickListener(this);
    }

    private void initLinks() {
        TextView textView = findViewById(R.id.privacyPolicyLink);
        textView.setLinkTextColor(getResources().getColor(R.color.colorStartLink));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        Sound.playSound(Sound.SoundType.CLICK);

        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        // Set before startActivity so the onPause that follows leaves the music playing into the
        // next screen.
        continueMusic = true;

        switch (v.getId()) {
            case R.id.animals:
                // The category is passed as a string, so the receiver must read it with
                // getStringExtra.
                i.putExtra("category", "1");
                startActivity(i);
                break;
            case R.id.fairytail:
                i.putExtra("category", "2");
                startActivity(i);
                break;
            case R.id.cars:
                i.putExtra("category", "3");
                startActivity(i);
        }
    }

    public void onRemoveAdsClick(View v) {
        Sound.playSound(Sound.SoundType.CLICK);

        purchasesNoAd.purchase(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handlers are called without short-circuiting so each billing object sees the
        // result; the default handler runs only when neither one claims it.
        boolean sub = subscribeMonth.handelResult(requestCode, resultCode, data);
        boolean purch = purchasesNoAd.handelResult(requestCode, resultCode, data);

        if (!sub && !purch) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running initAds again here makes the ad views reflect any flag change made since
        // onCreate.
        initAds();
        initSubscribe();
        initPurchases();
    }

    @Override
    public void onDestroy() {
        subscribeRelease();
        purchasesRelease();
        super.onDestroy();
    }

    private void initSubscribe() {
        // Releasing the previous instance first keeps a repeated onStart from leaving an old
        // billing object active.
        subscribeRelease();
        subscribeMonth = BillingFactory.getSubscribe(SubscribeType.MONTH, this);
        subscribeMonth.init(billingListener);
    }

    private void initPurchases() {
        purchasesRelease();
        purchasesNoAd = BillingFactory.getPurchases(this);
        purchasesNoAd.init(billingListener);
    }

    private void subscribeRelease() {
        if (subscribeMonth != null) {
            subscribeMonth.release();
        }
    }

    private void purchasesRelease() {
        if (purchasesNoAd != null) {
            purchasesNoAd.release();
        }
    }

    /**
     * One listener is shared by both billing objects. Each callback that does something turns ads
     * off and refreshes the views, and onPurchasesCallback also shows a confirmation toast.
     */
    private final BillingListener billingListener = new BillingListener() {
        @Override
        public void onSubscribedInitialized(boolean productIsSubscribed, SubscribeType subscribeType, String sku) {
            // An inactive subscription leaves the show-ads flag unchanged, so ads keep the state
            // set by any purchase.
            if (productIsSubscribed) {
                MyApplication.getInstance().setShowAds(false);
                initAds();
            }
        }

        @Override
        public void onSubscribedCallback(SubscribeType subscribeType) {

        }

        @Override
        public void onPurchasesCallback() {
            MyApplication.getInstance().setShowAds(false);
            initAds();
            showToast(getString(R.string.purchase_text));
        }

        @Override
        public void onPurchasesInitialized() {
            MyApplication.getInstance().setShowAds(false);
            initAds();
        }
    };

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Lets the player pick a grid size (2x2, 3x3, 4x4 or 5x5) for the picture and level passed in by
 * the starting intent. A pick clears the stored pieces for that level, then starts PuzzleActivity
 * with equal "rows" and "cols" extras and closes this screen. It also runs the background music
 * toggle and shows or hides the ad banner from an app-wide flag. Two billing objects (a monthly
 * subscription and a no-ads purchase) are rebuilt on every onStart and released in onDestroy, and
 * their shared listener turns ads off. The continueMusic flag lets onPause tell leaving for
 * another screen (music keeps playing) apart from any other pause (music stops).
 */
package com.dalrelio.puzzlekids;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.puzzlekids.billing.BillingCore;
import com.dalrelio.puzzlekids.billing.BillingFactory;
import com.dalrelio.puzzlekids.billing.BillingListener;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;
import com.dalrelio.puzzlekids.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlekids.utils.HideSystemUI;
import com.dalrelio.puzzlekids.utils.MusicManager;
import com.dalrelio.puzzlekids.utils.ScreenLockCheck;
import com.dalrelio.puzzlekids.utils.Sound;

public class NumberOfPuzzlesActivity extends AppCompatActivity implements View.OnClickListener {
    private String assetName;
    private int level = 1;
    /**
     * True when the screen is being left on purpose (back or grid pick), so onPause leaves the
     * music playing. initSoundOnOff sets it to false once it starts the music here.
     */
    private boolean continueMusic = true;

    private ImageView buttonSoundOff, buttonSoundOn;

    /**
     * Built for the intent's level in initIntentValue, which runs in onCreate, so it exists before
     * any click reaches onClick.
     */
    private PuzzlePieceDBHandler db;

    /**
     * Both are replaced on each onStart and released in onDestroy; onActivityResult passes every
     * result to both.
     */
    private BillingCore subscribeMonth;
    private BillingCore purchasesNoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_of_puzzles);
        getLifecycle().addObserver(new HideSystemUI(this));

        initAds();
        initIntentValue();
        initView();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so button state and music are checked again after
        // lock screens or other activities.
        initSoundOnOff();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (!continueMusic ){
            MusicManager.pause();
        }
    }

    /**
     * The click sound plays after sound has been turned off; initSoundOnOff then shows the "on"
     * button.
     */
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

    private void initSoundOnOff(){
        // A locked device is handled like disabled sound: the "on" button is shown, and music is
        // paused unless the screen is being left on purpose.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()){
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic ) {
                MusicManager.pause();
            }

        }else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            // The flag is cleared before music starts, so a later pause by any route other than
            // back or a grid pick stops the music.
            continueMusic = false;
            MusicManager.start(this, 0);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onPause runs after this returns, so setting the flag here still keeps the music playing
        // through the exit.
        continueMusic = true;
    }

    private void initAds() {

        // Called from onCreate, onStart and each billing callback, so the banner follows the
        // app-wide flag as soon as it changes. When ads are off, the subscribe button is GONE, but
        // the banner is only INVISIBLE and still takes up layout space.
        if (MyApplication.getInstance().getShowAds()){
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = MyApplication.getInstance().getAdRequest();
            mAdView.loadAd(adRequest);
            findViewById(R.id.subscribeButton).setVisibility(View.VISIBLE);
            findViewById(R.id.adView).setVisibility(View.VISIBLE);

        }else{
            findViewById(R.id.subscribeButton).setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);
        }
    }


    private void initView() {
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);

        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        findViewById(R.id.sixteen).setOnClickListener(this);
        findViewById(R.id.twenty_five).setOnClickListener(this);
    }

    private void initIntentValue() {
        final Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        // A missing extra falls back to level 1, and the database handler is opened for that same
        // level.
        level = intent.getIntExtra("level", 1);
        db = new PuzzlePieceDBHandler(this, level);
    }

    @Override
    public void onClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        // Stored pieces for this level are removed before any puzzle starts, so the new grid never
        // reuses old piece positions.
        db.clearTable();
        Intent intent = new Intent(getApplicationContext(), PuzzleActivity.class);
        intent.putExtra("assetName", assetName);
        intent.putExtra("level", level);
        // Set before startActivity and finish, so the pause that follows keeps the music going
        // into the puzzle.
        continueMusic = true;
        // Each case sets rows equal to cols. For example, "sixteen" sends rows=4 and cols=4, which
        // gives 16 pieces.
        switch (view.getId()) {
            case R.id.four:
                //2x2
                intent.putExtra("rows", 2);
                intent.putExtra("cols", 2);
                startActivity(intent);
                finish();
                break;
            case R.id.nine:
                //3x3
                intent.putExtra("rows", 3);
                intent.putExtra("cols", 3);
                startActivity(intent);
                finish();
                break;
            case R.id.sixteen:
                //4x4
                intent.putExtra("rows", 4);
                intent.putExtra("cols", 4);
                startActivity(intent);
                finish();
                break;
            case R.id.twenty_five:
                //5x5
                intent.putExtra("rows", 5);
                intent.putExtra("cols", 5);
                startActivity(intent);
                finish();
                break;
        }
    }


    /**
     * Click handler that takes the same path as the system back key, so continueMusic is set the
     * same way.
     */
    public void backToStack(View v) {
        Sound.playSound(Sound.SoundType.CLICK);
        onBackPressed();
    }

    public void onRemoveAdsClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        // Uses the purchase object built in the most recent onStart.
        purchasesNoAd.purchase(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handlers are called before the check, so each billing object sees every result. The
        // superclass gets the result only if neither one claims it.
        boolean subscribeHandel = subscribeMonth.handelResult(requestCode, resultCode, data);
        boolean purchasesNoAdHandel = purchasesNoAd.handelResult(requestCode, resultCode, data);
        if (!subscribeHandel && ! purchasesNoAdHandel) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        initAds();
        // Each init releases the object from the previous start before making a new one, so a
        // stop-and-start cycle leaves only one live pair.
        initSubscribe();
        initPurchases();
    }

    @Override
    public void onDestroy() {
        // Release runs before super.onDestroy, while the activity is still valid for the billing
        // objects.
        subscribeRelease();
        purchasesRelease();
        super.onDestroy();
    }


    private void initSubscribe() {
        subscribeRelease();
        subscribeMonth = BillingFactory.getSubscribe(SubscribeType.MONTH,this);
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

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    }

    /**
     * One listener is shared by both billing objects. Each path that turns ads off changes the
     * app-wide flag and then reruns initAds, so the banner and subscribe button hide at once.
     */
    private final BillingListener billingListener = new BillingListener() {
        @Override
        public void onSubscribedCallback(SubscribeType subscribeType) {

        }

        @Override
        public void onSubscribedInitialized(boolean isSubscribed, SubscribeType subscribeType, String sku) {
            // Ads are turned off only when the subscription reports as active; an inactive one
            // changes nothing.
            if (isSubscribed) {//release ads
                MyApplication.getInstance().setShowAds(false);
                initAds();
            }
        }

        @Override
        public void onPurchasesInitialized() {
            // Turns ads off on every call, with no subscribed-style check.
            MyApplication.getInstance().setShowAds(false);
            initAds();
        }

        @Override
        public void onPurchasesCallback() {//release ads
            MyApplication.getInstance().setShowAds(false);
            initAds();
            // Only a completed purchase shows the confirmation toast; the initialization callbacks
            // stay silent.
            showToast(getString(R.string.purchase_text));
        }
    };
}

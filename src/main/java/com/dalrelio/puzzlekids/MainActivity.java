/*
 * Shows the level-selection screen for one picture category as a ViewPager of pages of four
 * levels, with arrow buttons, dot tabs, a sound toggle, ads and billing. onCreate reads the
 * category from the launching intent and lists that asset folder. onStart then sets up billing,
 * makes one database table per level, and builds the pager, dots and arrows in that order, because
 * the dots need the pager and the arrows need LEVELS_COUNT. Tapping a level opens either the
 * piece-count picker or the puzzle, depending on whether that level's table has rows. Billing
 * callbacks clear the app-wide ad flag and re-run initAds.
 */
package com.dalrelio.puzzlekids;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.dalrelio.puzzlekids.billing.BillingCore;
import com.dalrelio.puzzlekids.billing.BillingFactory;
import com.dalrelio.puzzlekids.billing.BillingListener;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;
import com.dalrelio.puzzlekids.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlekids.grid.OnGVItemClickListener;
import com.dalrelio.puzzlekids.levelselection.GameSelectPagerAdapter;
import com.dalrelio.puzzlekids.utils.HideSystemUI;
import com.dalrelio.puzzlekids.utils.MusicManager;
import com.dalrelio.puzzlekids.utils.ScreenLockCheck;
import com.dalrelio.puzzlekids.utils.Sound;

import java.io.IOException;


public class MainActivity extends AppCompatActivity implements OnGVItemClickListener {
    /**
     * Names in the category's asset folder; its length is taken as the number of levels in this
     * category.
     */
    String[] files;

    private PagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Set in initViewPager and read by getPageCount, so page math is wrong until the pager has
     * been built.
     */
    public static int LEVELS_COUNT;
    /**
     * Static, so the last shown page survives into a new instance of this activity and is restored
     * in initViewPager.
     */
    private static int positionVP;
    private ImageView leftArrow, rightArrow;
    /**
     * Computed once in onCreate from the display width; public so other classes can read it.
     */
    public static double pagerWidth;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;

    /**
     * Offset added to a level's position to get its global level number, so each category's levels
     * map to their own database tables.
     */
    private int startPosition = 0;
    private static final String TAG_START_POSITION = "TAG_START_POSITION";
    private AssetManager assetManager;
    public static String folderCategory = "1";
    /**
     * Static handler shared through getDb; it is null until initViewPager first runs.
     */
    private static PuzzlePieceDBHandler db;

    /**
     * True while leaving for another screen of the app, so onPause keeps the music going;
     * initSoundOnOff sets it false once music starts.
     */
    private boolean continueMusic = true;
    private BillingCore subscribeMonth;
    private BillingCore purchasesNoAd;

    /**
     * Shared by both billing objects; each callback that signals an active subscription or
     * purchase turns ads off app-wide and hides the ad views at once.
     */
    private final BillingListener billingListener = new BillingListener() {
        @Override
        public void onSubscribedInitialized(boolean isSubscribed, SubscribeType subscribeType, String sku) {
            // An uninitialized or lapsed subscription leaves the ad flag as it is.
            if (isSubscribed) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_select);
        getLifecycle().addObserver(new HideSystemUI(this));

        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        // Example: a 1080 px wide display gives 1080 / 6 = 180, then 180 * 2.5 = 450.0.
        pagerWidth = getPagerWidth();

        try {
            getBundle();
        } catch (IOException e) {
            e.printStackTrace();
        }

        initAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The billing callbacks may call initAds again once they have reported.
        initAds();
        initSubscribe();
        initPurchases();
        // Must run before initTabDotLayout, which attaches to the pager, and before
        // initButtonArrow, which needs LEVELS_COUNT for the page count.
        initViewPager();
        initTabDotLayout();
        initButtonArrow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music keeps playing when another screen of this app was opened; otherwise, such as when
        // the app goes to the background, it pauses.
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAG_START_POSITION, startPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        startPosition = savedInstanceState.getInt(TAG_START_POSITION);
    }

    /**
     * Example: category "2" sets startPosition 40, so its levels are numbered from 41 onward. An
     * unknown category falls back to folder "1" with offset 0.
     */
    private void getBundle() throws IOException {
        folderCategory = getIntent().getExtras().getString("category");
        assetManager = getAssets();
        switch (folderCategory) {
            case "1":
                startPosition = 0;
                files = assetManager.list("1");
                break;
            case "2":
                startPosition = 40;
                files = assetManager.list("2");
                break;
            case "3":
                startPosition = 68;
                files = assetManager.list("3");
                break;
            default:
                startPosition = 0;
                files = assetManager.list("1");
                break;
        }
    }

    private void initAds() {
        // The flag lives only in MyApplication memory, so every new process starts with ads shown
        // until billing reports otherwise.
        if (MyApplication.getInstance().getShowAds()) {
            AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = MyApplication.getInstance().getAdRequest();
            adView.loadAd(adRequest);
            findViewById(R.id.subscribeButton).setVisibility(View.VISIBLE);
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.subscribeButton).setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the ad's space in the layout.
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);
        }
    }

    public void onSoundOffClick(View v) {
        MusicManager.setSoundEnable(false);
        Sound.playSound(Sound.SoundType.CLICK);
        initSoundOnOff();
    }

    public void onSoundOnClick(View v) {
        MusicManager.setSoundEnable(true);
        Sound.playSound(Sound.SoundType.CLICK);
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // While the device is locked, or the sound is off, the button that turns sound on is shown
        // and music pauses unless another screen of this app is being opened.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()) {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic) {
                MusicManager.pause();
            }
        } else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            // Clearing the flag here makes a later onPause stop the music unless a level or back
            // navigation sets it again.
            continueMusic = false;
            MusicManager.start(this, 0);
        }
    }

    /**
     * Duplicates the page listener's arrow logic so the arrows are right for the page restored
     * from positionVP before any swipe happens.
     */
    private void initButtonArrow() {
        leftArrow = findViewById(R.id.leftButton);
        rightArrow = findViewById(R.id.rightButton);
        if (positionVP == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (positionVP == getPageCount() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    private void initViewPager() {
        LEVELS_COUNT = files.length;
        db = new PuzzlePieceDBHandler(this);
        // Example: category "2" with 28 files makes tables for levels 41 through 68; a table that
        // already exists is kept, so saved progress survives.
        for (int level = startPosition + 1; level <= files.length + startPosition; level++) {
            db.setLevel(level);
            if (!db.isTableExist()) {
                db.createTable();
                Log.i("table", "create table = " + level);
            } else {
                Log.i("table", "already exist table");
            }
        }
        pager = findViewById(R.id.pager);
        pagerAdapter = new GameSelectPagerAdapter(getSupportFragmentManager(), startPosition);
        pager.setAdapter(pagerAdapter);
        // Reopens on the page last selected, which a static field keeps across instances.
        pager.setCurrentItem(positionVP);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored statically so that initButtonArrow and the next initViewPager see the
                // same page.
                positionVP = position;
                if (position == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }
                if (position == getPageCount() - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private double getPagerWidth() {
        Display disp = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        int w = point.x;
        // Integer division happens first, so the fractional part is dropped before scaling.
        w = w / 6;
        return w * 2.5;
    }

    // TabDotLayout (pagerDots)
    public void initTabDotLayout() {
        TabLayout tabLayout = findViewById(R.id.tabDots);
        // The second argument makes the tab dots follow the pager adapter's changes.
        tabLayout.setupWithViewPager(pager, true);
    }

    // get count pages
    public static int getPageCount() {
        // Four levels per page, the last page taking the rest. For example, 10 levels give 3 pages
        // and 28 levels 7.
        return (LEVELS_COUNT + 3) / 4;
    }

    // Select level click
    @Override
    public void OnGVItemClick(int pos, String path) {
        // Example: position 3 in category "3" gives level 71, while the image asset is still named
        // "3.jpg" from the position alone.
        int level = pos + startPosition;
        db.setLevel(level);
        Intent intent;
        // A level whose table has no rows has no chosen piece count yet, so the player is sent to
        // pick one first.
        if (!db.isTableNotEmpty()) {
            intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
            intent.putExtra("assetName", pos + ".jpg");
            intent.putExtra("level", level);
        } else {
            intent = new Intent(getApplicationContext(), PuzzleActivity.class);
            intent.putExtra("assetName", pos + ".jpg");
            intent.putExtra("level", level);
            // The stored piece count is turned into a square grid, 9 giving 3 by 3; any other
            // count adds no rows or cols extras.
            switch (db.getPuzzlePiecesCount()) {
                case 4:
                    intent.putExtra("rows", 2);
                    intent.putExtra("cols", 2);
                    break;
                case 9:
                    intent.putExtra("rows", 3);
                    intent.putExtra("cols", 3);
                    break;
                case 16:
                    intent.putExtra("rows", 4);
                    intent.putExtra("cols", 4);
                    break;
                case 25:
                    intent.putExtra("rows", 5);
                    intent.putExtra("cols", 5);
                    break;
            }
        }
        // Keeps the music running through the onPause that follows opening the next screen.
        continueMusic = true;
        startActivity(intent);
    }

    // left button click
    public void onLeftPageClick(View v) {
        Sound.playSound(Sound.SoundType.CLICK);
        int currentPage = pager.getCurrentItem();
        // Clamped to the first page, so a tap on the first page only plays the click.
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1, true);
        }
    }

    // right button click
    public void onRightPageClick(View v) {
        Sound.playSound(Sound.SoundType.CLICK);
        int currentPage = pager.getCurrentItem();
        // Clamped to the last page as given by getPageCount.
        if (currentPage < getPageCount() - 1) {
            pager.setCurrentItem(currentPage + 1, true);
        }
    }

    public static PuzzlePieceDBHandler getDb() {
        return db;
    }

    /**
     * Two-step dialog: answering yes to liking the app offers the store page, and answering no
     * offers an email; the first dialog closes after the second is shown.
     */
    public void onRateClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rate_like);
        builder.setNegativeButton(R.string.rate_like_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder email = new AlertDialog.Builder(MainActivity.this);
                email.setMessage(R.string.rate_mail);
                email.setNegativeButton(R.string.rate_mail_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                email.setPositiveButton(R.string.rate_mail_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showMail();
                        dialog.dismiss();
                    }
                });
                email.create().show();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.rate_like_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder market = new AlertDialog.Builder(MainActivity.this);
                market.setMessage(R.string.rate_market);
                market.setNegativeButton(R.string.rate_market_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                market.setPositiveButton(R.string.rate_market_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showMarket(getPackageName());
                        dialog.dismiss();
                    }
                });
                market.create().show();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void onShareClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String subject = getString(R.string.share_subject);
        // The store link is built from a string prefix and this app's package name.
        String body = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    public void onPromoClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        // The button's tag holds the package name of the app to open in the store.
        showMarket(view.getTag().toString());
    }

    private void showMail() {
        // Subject and body are URI-encoded so spaces and symbols survive inside the mailto query.
        Uri uri = Uri.parse("mailto:" + getString(R.string.mail_email)
                + "?subject=" + Uri.encode(getString(R.string.mail_subject))
                + "&body=" + Uri.encode(getString(R.string.mail_body)));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    private void showMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // If no installed app handles the market URI, the tap does nothing rather than throwing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Selects the first page, which through the page listener resets positionVP, so the next
        // instance opens on page one.
        pager.setCurrentItem(0);
        continueMusic = true;
    }

    public void backToStack(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        onBackPressed();
    }

    public void onRemoveAdsClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        purchasesNoAd.purchase(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handlers are called before the check, so each billing object sees the result; the
        // superclass gets it only when neither claims it.
        boolean handelResult = subscribeMonth.handelResult(requestCode, resultCode, data);
        boolean handlerResultPurchases = purchasesNoAd.handelResult(requestCode, resultCode, data);
        if (!handelResult && !handlerResultPurchases) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connections made in onStart before the activity goes away.
        subscribeRelease();
        purchasesRelease();
        super.onDestroy();
    }

    private void initSubscribe() {
        // onStart can run many times, so any earlier billing object is released before a new one
        // replaces it.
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

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}

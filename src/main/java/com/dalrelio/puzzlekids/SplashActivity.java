package com.dalrelio.puzzlekids;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.dalrelio.puzzlekids.utils.HideSystemUI;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        getLifecycle().addObserver(new HideSystemUI(this));
        initAds();
        initGame();
    }

    private void initAds() {

        // Set TagForChildDirectedTreatment
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

// Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this);
    }

    private void initGame() {

        // After 2000 ms this opens category selection and finishes, so back never returns to the
        // splash. A splash closed before then opens nothing (onDestroy).
        handler.postDelayed(() -> {

            Intent i = new Intent(this, CategorySelectActivity.class);
            startActivity(i);
            finish();

        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}

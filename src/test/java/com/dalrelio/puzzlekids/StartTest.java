/*
 * Tests the splash screen: during setup it sets the child-directed ad tag, after about two seconds
 * it starts the category menu and finishes, and it hides the system bars.
 */
package com.dalrelio.puzzlekids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's start: the launcher activity, then the category menu it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheCategoryMenuAfterTwoSecondsAndFinishes() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The child-directed tag must already be set when setup returns.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());

        // At 1900 ms nothing has started; the next 100 ms reach the two-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // Peeking leaves the intent in place, so getNextStartedActivity can still take it later.
        assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(CategorySelectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        CategorySelectActivity menu = Robolectric.buildActivity(CategorySelectActivity.class, next).setup().get();
        assertTrue(menu.findViewById(R.id.animals).isShown());
        assertTrue(menu.findViewById(R.id.fairytail).isShown());
        assertTrue(menu.findViewById(R.id.cars).isShown());
    }

    @Test
    public void aScreenHidesTheSystemBarsWhenItResumes() {
        View decor = Robolectric.buildActivity(SplashActivity.class).setup().get().getWindow().getDecorView();
        // Only these two bits are checked; other system UI flags may also be set.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}

/*
 * Robolectric tests of the category menu. Each category button opens the level screen with its
 * number. The sound buttons swap and toggle music and click effects. Music carries into a level
 * screen but pauses on leaving or when the screen is locked. Ads follow whether the store reports
 * an owned no-ads item. Music and sound state live in static fields of MusicManager and Sound,
 * which are read here by reflection.
 */
package com.dalrelio.puzzlekids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dalrelio.puzzlekids.utils.MusicManager;
import com.dalrelio.puzzlekids.utils.Sound;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CategorySelectTest {

    @Before
    public void soundOn() {
        // Sound being on is a process-wide static, so a test that switched it off would leave the
        // next test silent without this reset.
        MusicManager.setSoundEnable(true);
        // Runs AsyncTask work at once on the calling thread, so background work the screen starts
        // finishes before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static CategorySelectActivity open() {
        CategorySelectActivity menu = Robolectric.buildActivity(CategorySelectActivity.class).setup().get();
        // Idling the main looper runs whatever the activity posted during setup before the test
        // looks at its views.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void eachCategoryOpensTheLevelScreenWithItsNumber() {
        CategorySelectActivity menu = open();
        // Button i opens category i + 1, so animals sends "1", fairytail "2" and cars "3".
        int[] buttons = {R.id.animals, R.id.fairytail, R.id.cars};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each pass of the loop sees
            // only the launch from its own button.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(String.valueOf(i + 1), next.getStringExtra("category"));
        }
        TextView privacy = menu.findViewById(R.id.privacyPolicyLink);
        assertTrue(privacy.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(menu.getColor(R.color.colorStartLink), privacy.getLinkTextColors().getDefaultColor());
    }

    @Test
    public void soundButtonsSwapAndSwitchTheMusicOffAndOn() throws Exception {
        // Gives every media source a 200 ms duration and no preparation delay, so a player can be
        // created and report that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        CategorySelectActivity menu = open();
        View off = menu.findViewById(R.id.buttonSoundOff);
        View on = menu.findViewById(R.id.buttonSoundOn);
        assertTrue(off.isShown());
        // The menu starts music when it opens, which is seen through MusicManager's private
        // player.
        assertTrue(music().isPlaying());

        off.performClick();
        assertFalse(MusicManager.isSoundEnable());
        assertTrue(on.isShown());
        assertFalse(off.isShown());
        assertFalse(music().isPlaying());

        on.performClick();
        assertTrue(MusicManager.isSoundEnable());
        assertTrue(off.isShown());
        assertTrue(music().isPlaying());
    }

    @Test
    public void tapsClickOnlyWhileSoundIsOn() throws Exception {
        CategorySelectActivity menu = open();
        // The pool is private, so it is reached by reflection to get Robolectric's record of
        // played resources.
        Field field = Sound.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(null));

        menu.findViewById(R.id.buttonSoundOff).performClick();
        menu.findViewById(R.id.animals).performClick();
        // With sound off, the category tap plays no click.
        assertFalse(pool.wasResourcePlayed(R.raw.click));

        menu.findViewById(R.id.buttonSoundOn).performClick();
        // The click recorded here comes from tapping the sound-on button itself, since none was
        // played before.
        assertTrue(pool.wasResourcePlayed(R.raw.click));
    }

    @Test
    public void musicGoesOnIntoALevelScreenButPausesWhenTheAppLeavesOrTheScreenIsLocked() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ActivityController<CategorySelectActivity> controller = Robolectric.buildActivity(CategorySelectActivity.class).setup();
        controller.get().findViewById(R.id.cars).performClick();
        // Stopping the menu right after it launches a level screen leaves the music playing.
        controller.pause().stop();
        assertTrue(music().isPlaying());

        controller.restart().start().resume();
        // A plain pause, with no screen launched, stops the music.
        controller.pause();
        assertFalse(music().isPlaying());

        KeyguardManager keyguard = controller.get().getSystemService(KeyguardManager.class);
        // Resuming while the keyguard reports locked keeps the music paused and shows the sound-on
        // button.
        shadowOf(keyguard).setKeyguardLocked(true);
        controller.resume();
        assertFalse(music().isPlaying());
        assertTrue(controller.get().findViewById(R.id.buttonSoundOn).isShown());
    }

    @Test
    public void withNoStoreAChildSafeBannerLoadsAndRemoveAdsChangesNothing() {
        CategorySelectActivity menu = open();
        AdView banner = menu.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isLoading());
        Bundle extras = MyApplication.getInstance().getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        // The AdMob extras carry a "G" content rating and "npa" set to "1".
        assertEquals("G", extras.getString("max_ad_content_rating"));
        assertEquals("1", extras.getString("npa"));

        // With no billing service bound, the remove-ads button changes nothing: ads stay on and
        // both views stay visible.
        menu.findViewById(R.id.subscribeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.getInstance().getShowAds());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.subscribeButton).getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void anOwnedNoAdsItemHidesTheBannerAndTheButton() {
        // Must run before open, so that the activity's billing query gets FakeStore's answer.
        FakeStore.owns("inapp", "no_ads");
        CategorySelectActivity menu = open();
        assertFalse(MyApplication.getInstance().getShowAds());
        // INVISIBLE keeps the banner's space in the layout, while GONE removes the button's.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.subscribeButton).getVisibility());
    }

    private static MediaPlayer music() throws Exception {
        // Reads the static player field, which is null until some music has started.
        Field player = MusicManager.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }
}

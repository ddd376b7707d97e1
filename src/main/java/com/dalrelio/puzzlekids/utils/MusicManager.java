package com.dalrelio.puzzlekids.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalrelio.puzzlekids.R;

/**
 * Background music: one looping player for the whole app, so a track started on one screen goes
 * on playing on the next. Sound on or off holds for the whole process.
 */
public class MusicManager {
    private static final int[] TRACKS = {R.raw.music};

    private static MediaPlayer player;
    private static int currentMusic = -1;
    private static boolean soundEnable = true;

    /**
     * Plays track music from TRACKS, resuming it where it was paused. Does nothing while sound is
     * off.
     */
    public static void start(Context context, int music) {
        if (!soundEnable) {
            return;
        }
        if (player == null || currentMusic != music) {
            if (player != null) {
                player.release();
            }
            player = MediaPlayer.create(context.getApplicationContext(), TRACKS[music]);
            currentMusic = music;
            if (player == null) {
                return;
            }
            player.setLooping(true);
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * The index of the track last started, -1 before any.
     */
    public static int getCurrentMusic() {
        return currentMusic;
    }

    public static boolean isSoundEnable() {
        return soundEnable;
    }

    public static void setSoundEnable(boolean enable) {
        soundEnable = enable;
    }
}

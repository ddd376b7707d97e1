package com.dalrelio.puzzlekids.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.EnumMap;
import java.util.Map;

/**
 * Short sound effects, loaded once into one SoundPool. The map holds the pool's sound id of each
 * effect. Nothing plays while sound is switched off in MusicManager.
 */
public class Sound {

    public enum SoundType {
        CLICK, CHPOK, WIN
    }

    private static SoundPool soundPool;
    private static Map<SoundType, Integer> map;

    public static void enableSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
        map = new EnumMap<>(SoundType.class);
    }

    public static Map<SoundType, Integer> getMap() {
        return map;
    }

    public static int loadSound(int resId, Context context) {
        return soundPool.load(context, resId, 1);
    }

    public static void playSound(SoundType type) {
        Integer soundId = map.get(type);
        if (soundId != null && MusicManager.isSoundEnable()) {
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }
}

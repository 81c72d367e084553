/*
 * Plays one bundled beep clip through a SoundPool: the constructor starts loading it,
 * playBeepSound plays it, and release frees the pool.
 */
package com.syledex.utils;

import android.content.Context;
import android.media.SoundPool;

import com.syledex.R;

public class BKDToneGenerator {
    private SoundPool soundPool;
    private int soundId;

    public BKDToneGenerator(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(8).build();
        // Loading is asynchronous, so a play issued before it completes may stay silent.
        soundId = soundPool.load(context, R.raw.beep, 1);
    }

    public void playBeepSound() {
        // Full volume on both channels, priority 1, no repeat, normal speed.
        soundPool.play(soundId, 1, 1, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
    }
}

/*
 * Keeps one SoundPool with the stone, alert and win sounds; resume() creates it and pause()
 * releases it. The play methods do nothing while the pool is released, so they can be called
 * whether or not a screen has resumed.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays the short game sounds. Screens load the sounds on resume and release them on pause.
 */
public class SoundManager {
    private static SoundManager instance;

    private SoundPool soundPool;
    private int stoneSound;
    private int alertSound;
    private int winSound;

    static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    void attach(Context context) {
        resume(context);
    }

    void resume(Context context) {
        // A resume while the pool exists keeps it, so the sounds are not loaded twice.
        if (soundPool != null) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most two sounds play at the same time.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        // The application context is used, so the pool keeps no reference to the screen that
        // resumed it.
        Context app = context.getApplicationContext();
        // SoundPool loads in the background, so a play right after resume may be silent until
        // loading ends.
        stoneSound = soundPool.load(app, R.raw.stone, 1);
        alertSound = soundPool.load(app, R.raw.alert, 1);
        winSound = soundPool.load(app, R.raw.win, 1);
    }

    void release() {
        pause();
    }

    void pause() {
        if (soundPool == null) return;
        soundPool.release();
        soundPool = null;
    }

    void playTurn() {
        play(alertSound);
    }

    void playAlert() {
        play(alertSound);
    }

    void playEnd() {
        play(stoneSound);
    }

    void playMoveSound() {
        play(stoneSound);
    }

    void playStone() {
        play(stoneSound);
    }

    void playWin() {
        play(winSound);
    }

    private void play(int sound) {
        if (soundPool == null) return;
        // This plays at full volume on both channels, at priority 1, with no loop and at normal
        // rate.
        soundPool.play(sound, 1.0f, 1.0f, 1, 0, 1.0f);
    }
}

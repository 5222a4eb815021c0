/*
 * Plays two short feedback sounds through a one-stream SoundPool: an error beep loaded from the
 * app's assets, and a success sound loaded by file path. The constructor loads both sounds before
 * the play methods use them.
 */
package ru.mivera.lama.warehouseoperations.CommonClasses;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class Sound {
    private SoundPool mSoundPool;
    private int mGoodSound;
    private int mErrorSound;
    private AssetManager mAssetManager;

    /**
     * Returns the SoundPool sample id, or -1 when the asset cannot be opened.
     */
    private int loadSound(String fileName) {
        AssetFileDescriptor afd;
        try {
            afd = mAssetManager.openFd(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        int soundId = mSoundPool.load(afd, 1);
        // SoundPool keeps its own copy of the descriptor, so this one is closed once loaded.
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return soundId;
    }
    /**
     * Plays at full left and right volume, priority 1, no loop, normal rate.
     */
    public void playBeep() { mSoundPool.play(mErrorSound, 1, 1, 1, 0, 1); }

    public void playGood() {
        mSoundPool.play(mGoodSound, 1, 1, 1, 0, 1);
    }

    public Sound(Context context) {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mAssetManager = context.getAssets();
        mErrorSound = loadSound("error.ogg");
        // Loaded from a device file path rather than through the asset manager.
        mGoodSound = mSoundPool.load("/etc/Scan_new.ogg", 1);
    }
}

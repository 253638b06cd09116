/*
 * Loads the launch, pop, win and lose sounds into one SoundPool at construction and plays one by
 * its SOUND_ constant; release frees the pool.
 */
package com.ralvirio.classiceggshooter;

import android.content.Context;
import android.media.SoundPool;

/**
 * Holds the game's four sounds in a SoundPool and plays them for the boards.
 */
public class SoundManager {
	public static final int SOUND_LAUNCH = 0;
	public static final int SOUND_POP = 1;
	public static final int SOUND_WIN = 2;
	public static final int SOUND_LOSE = 3;

	private final SoundPool soundPool;
	// Pool ids, indexed by the SOUND_ constants.
	private final int[] sounds;

	public SoundManager(Context context) {
		// At most four sounds play at the same time.
		soundPool = new SoundPool.Builder().setMaxStreams(4).build();
		// Loaded in SOUND_ constant order, so the array index is the constant. Loading is
		// asynchronous, so a sound asked for before it has loaded may stay silent.
		sounds = new int[] {
				soundPool.load(context, R.raw.launch, 1),
				soundPool.load(context, R.raw.pop, 1),
				soundPool.load(context, R.raw.win, 1),
				soundPool.load(context, R.raw.lose, 1) };
	}

	public void playSound(int sound) {
		// Full volume on both channels, priority 0, no loop, normal rate.
		soundPool.play(sounds[sound], 1f, 1f, 0, 0, 1f);
	}

	public void release() {
		soundPool.release();
	}
}

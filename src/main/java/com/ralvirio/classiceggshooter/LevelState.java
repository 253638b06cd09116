/*
 * The puzzle's level manager: besides moving to the next index, a win raises the stored unlock
 * mark in the frozenbubble preferences and never lowers it.
 */
package com.ralvirio.classiceggshooter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The puzzle's level. A won level also unlocks its successor in the level selector.
 */
public class LevelState extends LevelManager {

	public LevelState(Context context, int level) {
		super(context, level);
	}

	public int getLevel() {
		return getLevelIndex();
	}

	@Override
	public void goToNextLevel() {
		super.goToNextLevel();
		// LevelSelectorActivity opens level i (one-based) when i <= Unlock_level + 1.
		SharedPreferences prefs = context.getSharedPreferences("frozenbubble", Context.MODE_PRIVATE);
		// Example: winning index 0 moves to 1, and Unlock_level becomes max(stored, 1); replaying
		// an earlier level keeps a higher stored value.
		int unlocked = Math.max(prefs.getInt("Unlock_level", 0), getLevelIndex());
		prefs.edit().putInt("Unlock_level", unlocked).apply();
	}
}

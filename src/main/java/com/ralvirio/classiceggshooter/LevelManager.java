/*
 * Keeps one zero-based level index, moves it on when a board is won, and saves it in a Bundle
 * under one key. Boards ask it for a starting layout, which is built from the index alone.
 */
package com.ralvirio.classiceggshooter;

import android.content.Context;
import android.os.Bundle;

import java.util.Random;

/**
 * The arcade's level: a zero-based index, from which the level's starting layout is made.
 */
public class LevelManager {
	private static final String KEY_LEVEL = "LevelManager-levelIndex";

	protected final Context context;
	private int levelIndex;

	public LevelManager(Context context, int level) {
		this.context = context;
		this.levelIndex = level;
	}

	public int getLevelIndex() {
		return levelIndex;
	}

	/**
	 * Makes the starting layout from the index alone, so it is the same every time: more filled
	 * rows and more colours as the index grows. Rows alternate 8 and 7 cells, each a colour from 0.
	 */
	public int[][] getLayout() {
		// Seeded with the index, so rebuilding a level always gives the same colours in the same
		// cells.
		Random random = new Random(levelIndex);
		// Example: index 85 gives 3 + 2 = 5 rows and 3 + 1 = 4 colours; rows reach their cap of 8
		// at index 200, and colours at index 300.
		int rows = Math.min(8, 3 + levelIndex / 40);
		int colours = Math.min(8, 3 + levelIndex / 60);
		int[][] layout = new int[rows][];
		for (int row = 0; row < rows; row++) {
			layout[row] = new int[row % 2 == 0 ? 8 : 7];
			for (int column = 0; column < layout[row].length; column++) {
				layout[row][column] = random.nextInt(colours);
			}
		}
		return layout;
	}

	/**
	 * Called by the board when the level is won.
	 */
	public void goToNextLevel() {
		levelIndex++;
	}

	public void reset() {
		levelIndex = 0;
	}

	public void saveState(Bundle map) {
		map.putInt(KEY_LEVEL, levelIndex);
	}

	public void restoreState(Bundle map) {
		// A Bundle without the key leaves the current index in place.
		levelIndex = map.getInt(KEY_LEVEL, levelIndex);
	}
}

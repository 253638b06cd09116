/*
 * Reuses GameBoard unchanged apart from showResult, so a win or loss sets GameView's two static
 * flags, never both true. The LevelState passed in also records unlocks when the level advances.
 */
package com.ralvirio.classiceggshooter;

import android.graphics.drawable.Drawable;

/**
 * The puzzle's board: the arcade's rules, with the result shown on GameView's panels.
 */
public class GameBoard2 extends GameBoard {

	public GameBoard2(Bubble[] gridBubbles, Bubble[] queueBubbles, Bubble compressorSprite,
			Drawable launcherDrawable, SoundManager soundPlayer, LevelState levelState) {
		super(gridBubbles, queueBubbles, compressorSprite, launcherDrawable, soundPlayer, levelState);
	}

	@Override
	protected void showResult(boolean won) {
		GameView.levelCompleted = won;
		GameView.levelFailed = !won;
	}
}

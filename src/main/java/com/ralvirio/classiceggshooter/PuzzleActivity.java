/*
 * Runs the puzzle screen the same way the arcade screen is run. It uses a full-screen window that
 * keeps the screen on, and restores the view's render thread from a saved Bundle when the activity
 * is recreated. On pause the level is written to the frozenbubble preferences; on destruction the
 * thread is stopped and joined before the view is released. One static interstitial ad is loaded
 * at creation, shown when the view shows a result and loaded again when play continues. waitForEnd
 * is shared with the arcade screen and the tests.
 */
package com.ralvirio.classiceggshooter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ralvirio.classiceggshooter.ads.InterstitialAd;

/**
 * Holds the puzzle's GameView for the level that LevelSelectorActivity stored.
 */
public class PuzzleActivity extends Activity {

	/**
	 * Static, so one ad serves every instance, including a recreated one.
	 */
	private static final InterstitialAd interstitial = new InterstitialAd();

	private GameView gameView;
	private GameView.RenderThread renderThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.puzzle);
		gameView = findViewById(R.id.game_view);
		renderThread = gameView.getRenderThread();
		if (savedInstanceState != null) {
			renderThread.restoreState(savedInstanceState);
		}
		interstitial.load();
	}

	/**
	 * Called by GameView when a result panel is shown.
	 */
	static void showInterstitial() {
		interstitial.show();
	}

	/**
	 * Called by GameView when the panel's Next or Retry is pressed.
	 */
	static void loadInterstitial() {
		interstitial.load();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		renderThread.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		renderThread.pause();
		// Stored under "level", the key the tests set before start to choose the level; commit()
		// stores it before the call returns.
		getSharedPreferences("frozenbubble", MODE_PRIVATE).edit().putInt("level", renderThread.getLevel()).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop, join, then release, so the loop has finished its last frame before release runs.
		renderThread.setRunning(false);
		waitForEnd(renderThread);
		gameView.release();
	}

	/**
	 * Waits until a render thread whose running flag is cleared has left its loop.
	 */
	static void waitForEnd(Thread thread) {
		// Retries the join after any interruption, which is swallowed, so the method returns only
		// once the thread has ended.
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}

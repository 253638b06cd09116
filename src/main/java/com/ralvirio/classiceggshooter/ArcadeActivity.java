/*
 * Runs the arcade screen in a full-screen window that keeps the screen on, and hands a saved
 * Bundle to the view's game thread when the activity is recreated. Pausing pauses the thread and
 * stores its level in the arcade preferences. Destruction stops the thread, joins it and only then
 * releases the view. One interstitial ad, shared by every instance, is loaded at creation, shown
 * when the view reports a result and loaded again when play continues.
 */
package com.ralvirio.classiceggshooter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.ralvirio.classiceggshooter.ads.InterstitialAd;

/**
 * Holds the arcade's ArcadeGameView, from the level stored when it was last left.
 */
public class ArcadeActivity extends Activity {

	static final int MENU_NEW_GAME = 1;

	/**
	 * Static, so the same ad outlives a recreated activity; the load, show, load cycle repeats
	 * once for each finished board.
	 */
	private static final InterstitialAd interstitial = new InterstitialAd();

	private ArcadeGameView gameView;
	private ArcadeGameView.GameThread gameThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.arcade);
		gameView = findViewById(R.id.arcade_view);
		gameThread = gameView.getThread();
		// Only a recreated activity has a Bundle; a fresh start keeps whatever level the view
		// began with.
		if (savedInstanceState != null) {
			gameThread.restoreState(savedInstanceState);
		}
		interstitial.load();
	}

	/**
	 * Called by ArcadeGameView when a result panel is shown.
	 */
	static void onResultShown() {
		interstitial.show();
	}

	/**
	 * Called by ArcadeGameView when the panel's Next or Retry is pressed.
	 */
	static void continueGame() {
		interstitial.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_NEW_GAME, 0, R.string.new_game);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_NEW_GAME) {
			gameThread.reset();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		gameThread.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameThread.pause();
		// commit() writes synchronously, so the level is stored before onPause returns; the tests
		// read it right after pause.
		getSharedPreferences("frozenbubble_arcade", MODE_PRIVATE).edit().putInt("level", gameThread.getLevel()).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is cleared and the thread joined before release, so the loop has finished its
		// last frame before the view is released.
		gameThread.setRunning(false);
		PuzzleActivity.waitForEnd(gameThread);
		gameView.release();
	}
}

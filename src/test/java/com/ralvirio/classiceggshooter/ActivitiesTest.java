/*
 * Robolectric tests that start PuzzleActivity and ArcadeActivity with their real layouts, size the
 * surface through CanvasSurfaceViewShadow so the render threads run, and drive play with real
 * touch events. They check that the stored level is used at start, that level and board survive
 * recreation, and that pause writes the level back. They also check that destruction stops the
 * thread, that one shot into a prepared board wins and advances the level, and that frame time and
 * aim hold on a 1080 × 1920 surface. Board state is inspected only through saveState Bundles, so
 * the tests depend on GameBoard's key names and array order. The static panel flags are cleared
 * before each test, and the shared score is measured against its value at the start.
 */
package com.ralvirio.classiceggshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts the game activities as Android does, with their real layouts, and plays through the
 * views' own render loops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceViewShadow.class)
public class ActivitiesTest {

	/**
	 * The same preference files the activities read and write, so a test can set the level before
	 * start and check it after pause.
	 */
	private final SharedPreferences puzzlePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("frozenbubble", 0);
	private final SharedPreferences arcadePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("frozenbubble_arcade", 0);
	/**
	 * The Robolectric screen's size, used both to size the surface and to place touches.
	 */
	private final DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();

	/**
	 * The panel flags are static and outlive each test's activity, so they are cleared first.
	 */
	@Before
	public void clearResults() {
		GameView.levelCompleted = GameView.levelFailed = false;
		ArcadeGameView.won = ArcadeGameView.lost = false;
	}

	private void sizeSurface(View view) throws InterruptedException {
		((CanvasSurfaceViewShadow) Shadow.extract(view)).sized(screen.widthPixels, screen.heightPixels);
	}

	/**
	 * Sends only ACTION_DOWN, straight to onTouchEvent, with meta state 0; no up event follows.
	 */
	private static void touch(View view, double x, double y) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
	}

	/**
	 * Polls every 10 ms for about 10 seconds, then asserts, so a condition that never comes fails
	 * instead of hanging.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Leaves on the board only two bubbles of the current colour, side by side at the ceiling
	 * above the launcher, so that a shot straight up clears it.
	 */
	private static Bundle almostCleared(Bundle saved) {
		// Cells 3 and 4 are row 0, columns 3 and 4, centred at x 304 and 336. A shot at pi/2 rises
		// from x 320 and first comes within 28 units of them at y 80. The nearest free cell is
		// then row 1, column 3 at (320, 92), which touches both, so three of one colour pop and
		// the grid empties.
		int[] grid = new int[GameBoard.ROWS * GameBoard.COLUMNS];
		java.util.Arrays.fill(grid, -1);
		// state[0] is current, the colour the next shot carries.
		int colour = saved.getIntArray(GameBoard.KEY + "state")[0];
		grid[3] = colour;
		grid[4] = colour;
		saved.putIntArray(GameBoard.KEY + "grid", grid);
		return saved;
	}

	/**
	 * The pixel of a portrait surface at a point in board units: 320 units span the width, centred
	 * on x 320, and 460 units are centred in the height.
	 */
	private static double[] onSurface(double x, double y, int width, int height) {
		// Board x 320 lands at mid-width, and the offsets are truncated to whole pixels. For 1080
		// × 1920: scale 3.375, x offset -540 and y offset (int) 183.75 = 183, so (320, 200)
		// becomes pixel (540, 858).
		double scale = width / 320.;
		return new double[] {(int) (-scale * 160) + x * scale, (int) ((height - scale * 460) / 2) + y * scale};
	}

	/**
	 * A touch straight above the launcher, for a surface the size of the screen.
	 */
	private double[] aboveLauncher() {
		// Any y above the launcher gives an aim of exactly pi/2 here.
		return onSurface(GameBoard.LAUNCHER_X, 200, screen.widthPixels, screen.heightPixels);
	}

	/**
	 * On a 1080 × 1920 phone surface, checks that the render loop keeps its frame time and that a
	 * touch 100 units right of and above the launcher fires at 45 degrees.
	 */
	private static void checkPortraitPhone(View view, long frameMs, Supplier<Bundle> state) throws InterruptedException {
		CanvasSurfaceViewShadow surface = Shadow.extract(view);
		surface.sized(1080, 1920);
		long start = System.currentTimeMillis();
		int frames = surface.frames();
		Thread.sleep(500);
		// Allows at most one frame per frameMs of real time, plus 2 for frames under way at the
		// edges: at 15 ms that is 33 + 2 = 35 frames in 500 ms.
		assertTrue(surface.frames() - frames <= (System.currentTimeMillis() - start) / frameMs + 2);

		// Board point (420, 260) is pixel (877.5, 1060.5). It lies 100 right of and 100 above the
		// launcher, so atan2 gives pi/4.
		double[] point = onSurface(GameBoard.LAUNCHER_X + 100, GameBoard.LAUNCHER_Y - 100, 1080, 1920);
		touch(view, point[0], point[1]);
		// The initial aim is pi/2, so any change means the shot was fired.
		waitFor(() -> state.get().getDoubleArray(GameBoard.KEY + "flight")[4] != Math.PI / 2);
		assertEquals(Math.PI / 4, state.get().getDoubleArray(GameBoard.KEY + "flight")[4], 0.01);
	}

	/**
	 * Counts filled cells in a saved grid: a fresh board has some, an emptied one has none.
	 */
	private static int bubbles(Bundle saved) {
		int count = 0;
		for (int colour : saved.getIntArray(GameBoard.KEY + "grid")) {
			if (colour >= 0) count++;
		}
		return count;
	}

	@Test
	public void puzzleStartsKeepsItsLevelAndBoardAndStopsOnDestroy() throws InterruptedException {
		// commit() so the level is stored before the activity starts.
		puzzlePrefs.edit().putInt("level", 4).commit();
		ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
		GameView view = (GameView) controller.get().findViewById(R.id.game_view);
		assertEquals(4, view.getRenderThread().getLevel());
		sizeSurface(view);
		Bundle before = view.getRenderThread().saveState(new Bundle());

		// current and next are random, so equal state arrays show the board came back from the
		// Bundle rather than being rebuilt from the level.
		controller.recreate();
		view = (GameView) controller.get().findViewById(R.id.game_view);
		GameView.RenderThread thread = view.getRenderThread();
		Bundle after = thread.saveState(new Bundle());
		assertEquals(4, thread.getLevel());
		assertArrayEquals(before.getIntArray(GameBoard.KEY + "grid"), after.getIntArray(GameBoard.KEY + "grid"));
		assertArrayEquals(before.getIntArray(GameBoard.KEY + "state"), after.getIntArray(GameBoard.KEY + "state"));

		// Overwritten so the assertion below passes only if pause writes the level again.
		puzzlePrefs.edit().putInt("level", 0).commit();
		controller.pause();
		assertEquals(4, puzzlePrefs.getInt("level", -1));
		sizeSurface(view);
		// Set by hand so the test can see destruction clear it.
		GameView.levelFailed = true;
		controller.stop().destroy();
		assertFalse(thread.isAlive());
		// release() clears the panel flags.
		assertFalse(GameView.levelFailed);
	}

	@Test
	public void puzzleTouchClearsTheBoardAndNextPlaysTheFollowingLevel() throws InterruptedException {
		// Unlock_level starts at 0 so that the win's raise to 1 can be observed.
		puzzlePrefs.edit().putInt("level", 0).putInt("Unlock_level", 0).commit();
		ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
		GameView view = (GameView) controller.get().findViewById(R.id.game_view);
		GameView.RenderThread thread = view.getRenderThread();
		sizeSurface(view);
		thread.restoreState(almostCleared(thread.saveState(new Bundle())));
		int score = AppState.getInstance().getScore();

		double[] point = aboveLauncher();
		touch(view, point[0], point[1]);
		waitFor(() -> GameView.levelCompleted);
		// The two placed bubbles and the shot make a group of three: 3 × 10 points.
		assertEquals(score + 30, AppState.getInstance().getScore());
		assertEquals(1, thread.getLevel());
		assertEquals(1, puzzlePrefs.getInt("Unlock_level", 0));

		// The panel's Next button.
		touch(view, screen.widthPixels * 0.7, screen.heightPixels * 0.6);
		// A board with bubbles again means Next built the following level's board; the flag is
		// cleared and the level stays 1.
		waitFor(() -> bubbles(thread.saveState(new Bundle())) > 0);
		assertFalse(GameView.levelCompleted);
		assertEquals(1, thread.getLevel());
		controller.pause().stop().destroy();
	}

	@Test
	public void arcadeStartsKeepsItsLevelAndNewGameStartsOver() throws InterruptedException {
		arcadePrefs.edit().putInt("level", 3).commit();
		ActivityController<ArcadeActivity> controller = Robolectric.buildActivity(ArcadeActivity.class).setup();
		ArcadeGameView view = (ArcadeGameView) controller.get().findViewById(R.id.arcade_view);
		assertEquals(3, view.getThread().getLevel());
		sizeSurface(view);
		Bundle before = view.getThread().saveState(new Bundle());

		controller.recreate();
		view = (ArcadeGameView) controller.get().findViewById(R.id.arcade_view);
		ArcadeGameView.GameThread thread = view.getThread();
		Bundle after = thread.saveState(new Bundle());
		assertEquals(3, thread.getLevel());
		assertArrayEquals(before.getIntArray(GameBoard.KEY + "grid"), after.getIntArray(GameBoard.KEY + "grid"));

		// A known non-zero score, so the reset to 0 can be observed.
		AppState.getInstance().addScore(50);
		assertTrue(shadowOf(controller.get()).clickMenuItem(ArcadeActivity.MENU_NEW_GAME));
		// New Game from the menu resets both the level and the shared score.
		assertEquals(0, thread.getLevel());
		assertEquals(0, AppState.getInstance().getScore());

		// Set to 3 again, so pause must write the reset level 0 over it.
		arcadePrefs.edit().putInt("level", 3).commit();
		controller.pause();
		assertEquals(0, arcadePrefs.getInt("level", -1));
		sizeSurface(view);
		controller.stop().destroy();
		assertFalse(thread.isAlive());
		// Destruction also clears the view's static context.
		assertNull(ArcadeGameView.appContext);
	}

	@Test
	public void arcadeTouchClearsTheBoard() throws InterruptedException {
		arcadePrefs.edit().putInt("level", 0).commit();
		ActivityController<ArcadeActivity> controller = Robolectric.buildActivity(ArcadeActivity.class).setup();
		ArcadeGameView view = (ArcadeGameView) controller.get().findViewById(R.id.arcade_view);
		ArcadeGameView.GameThread thread = view.getThread();
		sizeSurface(view);
		// The same prepared board as in the puzzle test: one shot straight up wins.
		thread.restoreState(almostCleared(thread.saveState(new Bundle())));

		double[] point = aboveLauncher();
		touch(view, point[0], point[1]);
		waitFor(() -> ArcadeGameView.won);
		// The win moved the arcade level from 0 to 1.
		assertEquals(1, thread.getLevel());
		controller.pause().stop().destroy();
	}

	@Test
	public void bothViewsFitAPortraitPhoneAndKeepTheirFrameTime() throws InterruptedException {
		ActivityController<PuzzleActivity> puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup();
		GameView puzzleView = (GameView) puzzle.get().findViewById(R.id.game_view);
		checkPortraitPhone(puzzleView, 15, () -> puzzleView.getRenderThread().saveState(new Bundle()));
		puzzle.pause().stop().destroy();

		ActivityController<ArcadeActivity> arcade = Robolectric.buildActivity(ArcadeActivity.class).setup();
		ArcadeGameView arcadeView = (ArcadeGameView) arcade.get().findViewById(R.id.arcade_view);
		checkPortraitPhone(arcadeView, 20, () -> arcadeView.getThread().saveState(new Bundle()));
		arcade.pause().stop().destroy();
	}

	@Test
	public void viewsBuiltFromSavedStatePlayTheGivenLevel() throws InterruptedException {
		// Built directly rather than through an activity, with an empty byte array and level 5;
		// the level must survive a save and restore.
		GameView puzzle = new GameView(RuntimeEnvironment.getApplication(), new byte[0], 5);
		GameView.RenderThread renderThread = puzzle.getRenderThread();
		renderThread.restoreState(renderThread.saveState(new Bundle()));
		assertEquals(5, renderThread.getLevel());
		sizeSurface(puzzle);
		// Stopped and joined by hand before release, as the activities do in onDestroy.
		renderThread.setRunning(false);
		PuzzleActivity.waitForEnd(renderThread);
		puzzle.release();

		ArcadeGameView arcade = new ArcadeGameView(RuntimeEnvironment.getApplication(), new byte[0], 5);
		ArcadeGameView.GameThread gameThread = arcade.getThread();
		gameThread.restoreState(gameThread.saveState(new Bundle()));
		assertEquals(5, gameThread.getLevel());
		sizeSurface(arcade);
		gameThread.setRunning(false);
		PuzzleActivity.waitForEnd(gameThread);
		arcade.release();
	}
}

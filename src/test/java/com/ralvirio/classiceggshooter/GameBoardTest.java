/*
 * Runs GameBoard2 under Robolectric through the same update calls a view makes: one touch,
 * converted from board coordinates to screen pixels, then a run of frames with no touch. Each test
 * seeds a position by saving the board to a Bundle, replacing its grid and state arrays and
 * restoring it. Results are read back the same way through saveState. GameView's static
 * levelCompleted and levelFailed flags and the AppState score are shared by all tests, so the
 * flags are cleared before each test and score checks compare against a value taken before the
 * shot.
 */
package com.ralvirio.classiceggshooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Drives the boards with the arguments the views pass: a touch in screen pixels, then frames with
 * no touch. Each board is put into a known state through its own restoreState.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("frozenbubble", 0);
	/**
	 * Seventeen sprites: the first eight and the next eight go to the board as two sets and the
	 * last as a single sprite, each given a 64x64 bitmap in setUp.
	 */
	private final Bubble[] sprites = new Bubble[17];
	// The views scale by 2 and shift the board 100 pixels left here.
	private static final double SCALE = 2;
	private static final int OFFSET_X = -100;

	@Before
	public void setUp() {
		// These flags are static, so a win or loss from an earlier test would otherwise still be
		// set here.
		GameView.levelCompleted = GameView.levelFailed = false;
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Bubble(i);
			sprites[i].bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		}
	}

	private GameBoard2 board(LevelState level) {
		GameBoard2 board = new GameBoard2(Arrays.copyOfRange(sprites, 0, 8), Arrays.copyOfRange(sprites, 8, 16),
				sprites[16], context.getDrawable(R.drawable.launcher2), new SoundManager(context), level);
		// Drawn once with SCALE and OFFSET_X, the same values shoot() uses to turn board points
		// into screen pixels.
		board.draw(new Canvas(Bitmap.createBitmap(1080, 920, Bitmap.Config.ARGB_8888)), SCALE, OFFSET_X, 0);
		return board;
	}

	/**
	 * Restores the board with the given cells (row, column, colour), current colour and shots.
	 */
	private static void set(GameBoard board, int current, int shots, int... cells) {
		Bundle map = new Bundle();
		// Saving first keeps every other key the board writes, so only grid and state are
		// replaced.
		board.saveState(map);
		int[] grid = new int[GameBoard.ROWS * GameBoard.COLUMNS];
		// -1 marks an empty cell; the grid is row-major, so row 1 column 4 lands at index COLUMNS
		// + 4.
		Arrays.fill(grid, -1);
		for (int i = 0; i < cells.length; i += 3) {
			grid[cells[i] * GameBoard.COLUMNS + cells[i + 1]] = cells[i + 2];
		}
		map.putIntArray(GameBoard.KEY + "grid", grid);
		// The colour fills the first two slots, slot 4 takes the shots already fired and the last
		// sets PLAYING; the ceiling test reads slot 3 going from 0 to 1.
		map.putIntArray(GameBoard.KEY + "state", new int[] {current, current, 0, 0, shots, GameBoard.PLAYING});
		board.restoreState(map, null);
	}

	/**
	 * Touches the screen where the board point (x, y) is drawn, then lets the shot fly.
	 */
	private static void shoot(GameBoard board, double x, double y) {
		// Screen x is OFFSET_X + x * SCALE, so board point (320, 100) becomes pixel (540, 200);
		// update returns false while play goes on.
		assertFalse(board.update(false, false, true, 0, new double[] {OFFSET_X + x * SCALE, y * SCALE}));
		// A hundred frames are taken as enough for the shot to land and loose bubbles to fall, and
		// every frame must still return false.
		for (int i = 0; i < 100; i++) {
			assertFalse(board.update(false, false, false, 0, null));
		}
	}

	private static Bundle saved(GameBoard board) {
		Bundle map = new Bundle();
		board.saveState(map);
		return map;
	}

	private static int cell(GameBoard board, int row, int column) {
		return saved(board).getIntArray(GameBoard.KEY + "grid")[row * GameBoard.COLUMNS + column];
	}

	@Test
	public void shotSticksWhereAimedPopsItsGroupAndDropsLooseBubbles() {
		GameBoard2 board = board(new LevelState(context, 0));
		// Row 0 columns 3 and 4 (x 304, 336) hold colour 0; row 1 column 4 hangs from them alone.
		set(board, 0, 0, 0, 0, 2, 0, 3, 0, 0, 4, 0, 1, 4, 2);
		int score = AppState.getInstance().getScore();

		// Aimed at row 1 column 0 (x 224, y 92), under row 0's first bubble, it sticks there.
		shoot(board, 224, 92);
		// It touches only the colour-2 bubble above it, so nothing pops and the score stays put.
		assertEquals(0, cell(board, 1, 0));
		assertEquals(score, AppState.getInstance().getScore());

		// Straight up it sticks in row 1 column 3 (x 320), joining the two of its colour.
		set(board, 0, 0, 0, 0, 2, 0, 3, 0, 0, 4, 0, 1, 4, 2);
		shoot(board, 320, 100);
		int[] expected = new int[GameBoard.ROWS * GameBoard.COLUMNS];
		Arrays.fill(expected, -1);
		expected[0] = 2;
		// The three colour-0 bubbles pop, the colour-2 one at row 1 column 4 loses its support and
		// falls, and only row 0 column 0 is left.
		assertArrayEquals(expected, saved(board).getIntArray(GameBoard.KEY + "grid"));
		// Three popped plus one dropped: each bubble, popped or dropped, is worth POINTS.
		assertEquals(score + 4 * GameBoard.POINTS, AppState.getInstance().getScore());
		assertFalse(GameView.levelCompleted || GameView.levelFailed);
	}

	@Test
	public void clearedBoardCompletesTheLevelAndUnlocksTheNext() {
		// Starting from 0 shows that the step to 1 comes from winning this level.
		prefs.edit().putInt("Unlock_level", 0).commit();
		LevelState level = new LevelState(context, 0);
		GameBoard2 board = board(level);
		set(board, 5, 0, 0, 3, 5, 0, 4, 5);

		// Two colour-5 bubbles plus the colour-5 shot make three, which empties the board.
		shoot(board, 320, 100);
		assertTrue(GameView.levelCompleted);
		assertEquals(1, level.getLevel());
		assertEquals(1, prefs.getInt("Unlock_level", 0));
		// The finished board waits for the panel's button, passed on as a touch.
		assertFalse(board.update(false, false, false, 0, null));
		assertTrue(board.update(false, false, true, 0, new double[] {700, 500}));

		// Winning an earlier level keeps the larger unlock.
		new LevelState(context, 0).goToNextLevel();
		assertEquals(1, prefs.getInt("Unlock_level", 0));
	}

	@Test
	public void bubblePastTheLineFailsAndTheLevelStays() {
		LevelState level = new LevelState(context, 7);
		GameBoard2 board = board(level);
		// A column reaching row 9 (y 316) above the launcher: the shot sticks in row 10 (y 344).
		int[] column = new int[30];
		// Colours alternate 1 and 2 down column 3, so the colour-0 shot joins no group and nothing
		// pops.
		for (int row = 0; row < 10; row++) {
			column[3 * row] = row;
			column[3 * row + 1] = 3;
			column[3 * row + 2] = 1 + row % 2;
		}
		set(board, 0, 0, column);

		shoot(board, 320, 100);
		assertEquals(0, cell(board, 10, 3));
		assertTrue(GameView.levelFailed);
		assertFalse(GameView.levelCompleted);
		// A loss leaves the level index at 7.
		assertEquals(7, level.getLevel());
		// Once the level is lost, a touch returns true, as it does once the level is won.
		assertTrue(board.update(false, false, true, 0, new double[] {700, 500}));
	}

	@Test
	public void eighthShotPushesTheCeilingAndTheGridDown() {
		GameBoard2 board = board(new LevelState(context, 0));
		// Row 9 (y 316) is above the line until the ceiling comes down a row.
		set(board, 0, 6, 9, 0, 1);
		// With 6 shots fired before, this seventh leaves slot 3 at 0 and row 9 above the line.
		shoot(board, 320, 100);
		assertEquals(0, saved(board).getIntArray(GameBoard.KEY + "state")[3]);
		assertFalse(GameView.levelFailed);

		set(board, 0, 7, 9, 0, 1);
		// This is the eighth shot: slot 3 becomes 1 and the row-9 bubble is pushed past the line,
		// failing the level.
		shoot(board, 320, 100);
		assertEquals(1, saved(board).getIntArray(GameBoard.KEY + "state")[3]);
		assertTrue(GameView.levelFailed);
	}

	@Test
	public void savedBoardAndLevelRestoreMidFlight() {
		LevelState level = new LevelState(context, 30);
		GameBoard2 board = board(level);
		assertFalse(board.update(false, false, true, 0, new double[] {OFFSET_X + 250 * SCALE, 100 * SCALE}));
		// Five frames leave the shot in the air when the board is saved.
		for (int i = 0; i < 5; i++) {
			board.update(false, false, false, 0, null);
		}
		Bundle map = saved(board);
		level.saveState(map);

		// It starts at level 0 so the check below shows restoreState replacing it with 30.
		LevelState restoredLevel = new LevelState(context, 0);
		restoredLevel.restoreState(map);
		GameBoard2 restored = board(restoredLevel);
		restored.restoreState(map, null);
		assertEquals(30, restoredLevel.getLevel());
		// Both boards step in lockstep, so matching grid and state show that the shot in flight
		// was saved and resumed exactly.
		for (int i = 0; i < 100; i++) {
			board.update(false, false, false, 0, null);
			restored.update(false, false, false, 0, null);
		}
		assertArrayEquals(saved(board).getIntArray(GameBoard.KEY + "grid"), saved(restored).getIntArray(GameBoard.KEY + "grid"));
		assertArrayEquals(saved(board).getIntArray(GameBoard.KEY + "state"), saved(restored).getIntArray(GameBoard.KEY + "state"));
	}

	@Test
	public void levelLayoutComesFromItsIndexAlone() {
		int[][] layout = new LevelManager(context, 130).getLayout();
		// Two managers for index 130 give equal layouts and 131 gives another, so nothing but the
		// index decides the layout.
		assertTrue(Arrays.deepEquals(layout, new LevelManager(context, 130).getLayout()));
		assertFalse(Arrays.deepEquals(layout, new LevelManager(context, 131).getLayout()));
		// Index 130: min(8, 3 + 130/40) = 6 rows of 8 and 7 cells, min(8, 3 + 130/60) = 5 colours.
		assertEquals(6, layout.length);
		// Rows alternate between 8 and 7 cells, so row 1 holds 7.
		assertEquals(7, layout[1].length);
		for (int[] row : layout) {
			for (int colour : row) {
				assertTrue(colour >= 0 && colour < 5);
			}
		}
		// A new board starts from it.
		assertEquals(layout[5][6], cell(board(new LevelState(context, 130)), 5, 6));
	}
}

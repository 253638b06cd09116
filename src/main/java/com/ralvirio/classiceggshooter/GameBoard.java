/*
 * Plays one arcade level on a grid of colour numbers. The view calls update once per frame: a
 * touch fires the current colour, and later updates move the bubble, bounce it off the walls and
 * stick it in the nearest free cell. There, groups of three or more pop, bubbles cut off from the
 * top row fall, points go to AppState, and every eighth shot lowers the ceiling. An empty grid
 * wins and moves the level manager on, and a bubble below the lost line loses; either one sets
 * result and calls showResult. draw records the scale and offsets that update later uses to turn
 * touch pixels into board units.
 */
package com.ralvirio.classiceggshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * The arcade's board, in board units: the views fit 320 × 460 units to the surface, centred on
 * x 320 (a wide surface shows more on each side). The playfield is 8 bubbles of 32 units wide,
 * x 192–448; rows are 28 units apart, odd rows shifted 16 with 7 bubbles, hanging from a ceiling
 * at y 48 that the compressor pushes down a row every 8 shots. The launcher fires from the bottom
 * centre.
 */
public class GameBoard {
	static final int COLUMNS = 8;
	static final int ROWS = 13;
	static final double LEFT = 192, RIGHT = 448, CEILING = 48, ROW_HEIGHT = 28, RADIUS = 16;
	/**
	 * A bubble whose centre lies below y 330 loses. With the ceiling at 48, row index 9 sits at
	 * 316 and row index 10 at 344, so row 10 may never fill; each compressor step moves that limit
	 * one row up.
	 */
	static final double LAUNCHER_X = 320, LAUNCHER_Y = 360, LOST_LINE = 330;
	// Flying speed in units per update, and the smallest angle a shot makes with the horizontal.
	static final double SPEED = 8, MIN_ANGLE = 0.1;
	/**
	 * Counted over stuck shots, whether they pop or not: shots 8, 16 and 24 each lower the ceiling
	 * one row.
	 */
	static final int SHOTS_PER_STEP = 8;
	static final int POINTS = 10;
	/**
	 * result leaves PLAYING at most once; after that, update only reports touches.
	 */
	static final int PLAYING = 0, WON = 1, LOST = 2;
	/**
	 * Prefix of every Bundle key this board writes; the tests read KEY + "grid", "state" and
	 * "flight" directly and rely on the order of their entries.
	 */
	static final String KEY = "GameBoard-";

	/**
	 * Indexed by colour number, so every colour in the grid, the layout and the queue must be a
	 * valid index into these arrays.
	 */
	private final Bubble[] gridSprites;
	private final Bubble[] queueSprites;
	private final Bubble compressor;
	private final Drawable launcher;
	private final SoundManager soundManager;
	private final LevelManager levelManager;
	private final Random random = new Random();

	// Colour of each cell, -1 when empty. Odd rows use columns 0–6.
	private final int[][] grid = new int[ROWS][COLUMNS];
	/**
	 * The colour in the launcher and the one shown beside it, both chosen from colours present on
	 * the grid.
	 */
	private int current, next;
	/**
	 * While true, moveFlying runs on each update and touches are ignored.
	 */
	private boolean flying = false;
	private int flyingColour;
	private double flyingX, flyingY, speedX, speedY;
	/**
	 * Radians from the positive x axis, with pi/2 straight up. It is kept after a shot so the
	 * launcher stays pointed there, and it is saved as flight[4].
	 */
	private double aimAngle = Math.PI / 2;
	/**
	 * steps is how many rows the ceiling has come down; shots counts the bubbles stuck since the
	 * board was built.
	 */
	private int steps = 0, shots = 0;
	private int result = PLAYING;

	// As given to the last draw, to turn touch points into board units.
	private double scale = 1;
	private int offsetX = 0, offsetY = 0;

	public GameBoard(Bubble[] gridSprites, Bubble[] queueSprites, Bubble compressor,
			Drawable launcher, SoundManager soundManager, LevelManager levelManager) {
		this.gridSprites = gridSprites;
		this.queueSprites = queueSprites;
		this.compressor = compressor;
		this.launcher = launcher;
		this.soundManager = soundManager;
		this.levelManager = levelManager;
		// Every cell starts empty, then the layout's rows are copied over; a layout with more than
		// ROWS rows, or a row longer than COLUMNS, makes arraycopy throw.
		for (int[] row : grid) {
			Arrays.fill(row, -1);
		}
		int[][] layout = levelManager.getLayout();
		for (int row = 0; row < layout.length; row++) {
			System.arraycopy(layout[row], 0, grid[row], 0, layout[row].length);
		}
		// This runs only after the grid is filled, because pickColour chooses among the colours
		// present on it.
		current = pickColour();
		next = pickColour();
	}

	/**
	 * Sets the view's result flags: GameBoard2 sets the puzzle's.
	 */
	protected void showResult(boolean won) {
		ArcadeGameView.won = won;
		ArcadeGameView.lost = !won;
	}

	/**
	 * Advances the board by one frame. The views group their inputs into three flags; only the
	 * third, a touch at point (in screen pixels), is ever set, and the angle is always 0.
	 *
	 * @return true when a finished board is touched: the view then makes a new board for the
	 *         level its level manager holds now.
	 */
	public boolean update(boolean first, boolean second, boolean touched, double angle, double[] point) {
		// A finished board no longer plays; its touch is passed back so the view can start the
		// next board.
		if (result != PLAYING) {
			return touched;
		}
		if (flying) {
			moveFlying();
		} else if (touched && point != null) {
			// Converts pixels to board units with the values the last draw stored. Before any
			// draw, scale is 1 and the offsets are 0, so pixels are taken as units.
			fire((point[0] - offsetX) / scale, (point[1] - offsetY) / scale);
		}
		return false;
	}

	private void fire(double x, double y) {
		// y is turned upward and floored at 0, so a touch below the launcher aims flat. Example: a
		// touch at (420, 260) gives atan2(100, 100) = pi/4, and one at (420, 400) gives atan2(0,
		// 100) = 0, which the next line raises to 0.1.
		double angle = Math.atan2(Math.max(LAUNCHER_Y - y, 0), x - LAUNCHER_X);
		aimAngle = Math.max(MIN_ANGLE, Math.min(Math.PI - MIN_ANGLE, angle));
		flying = true;
		flyingColour = current;
		flyingX = LAUNCHER_X;
		flyingY = LAUNCHER_Y;
		speedX = SPEED * Math.cos(aimAngle);
		// Negative because screen y grows downward; at pi/2 the bubble moves 0 across and 8 up per
		// update.
		speedY = -SPEED * Math.sin(aimAngle);
		current = next;
		// next is chosen as the shot leaves, from the grid as it is before this bubble sticks.
		next = pickColour();
		soundManager.playSound(SoundManager.SOUND_LAUNCH);
	}

	private void moveFlying() {
		flyingX += speedX;
		flyingY += speedY;
		// Bounce off the side walls.
		if (flyingX < LEFT + RADIUS) {
			flyingX = 2 * (LEFT + RADIUS) - flyingX;
			speedX = -speedX;
		} else if (flyingX > RIGHT - RADIUS) {
			flyingX = 2 * (RIGHT - RADIUS) - flyingX;
			speedX = -speedX;
		}
		// Checked after the move, so the bubble can overlap by up to one speed step before stick
		// snaps it to a cell.
		if (flyingY - RADIUS <= ceiling() || touchesGrid()) {
			stick();
		}
	}

	private boolean touchesGrid() {
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < width(row); column++) {
				if (grid[row][column] >= 0
						&& Math.hypot(cellX(row, column) - flyingX, cellY(row) - flyingY) < 2 * RADIUS - 4) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Puts the flying bubble in the nearest free cell, pops its group, moves the compressor and
	 * checks whether the level is over.
	 */
	private void stick() {
		flying = false;
		// Finds the empty cell nearest the bubble's centre over the whole grid; on equal
		// distances, the first in row-major order wins.
		int bestRow = 0, bestColumn = 0;
		double best = Double.MAX_VALUE;
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < width(row); column++) {
				double distance = Math.hypot(cellX(row, column) - flyingX, cellY(row) - flyingY);
				if (grid[row][column] < 0 && distance < best) {
					best = distance;
					bestRow = row;
					bestColumn = column;
				}
			}
		}
		grid[bestRow][bestColumn] = flyingColour;
		shots++;

		// The group includes the bubble just placed, so that bubble plus two matching neighbours
		// is enough to pop.
		List<int[]> group = connected(new int[] {bestRow, bestColumn}, true);
		if (group.size() >= 3) {
			remove(group);
			// Whatever is no longer joined to the ceiling falls.
			List<int[]> ceilingRow = new ArrayList<int[]>();
			for (int column = 0; column < COLUMNS; column++) {
				if (grid[0][column] >= 0) ceilingRow.add(new int[] {0, column});
			}
			boolean[][] held = new boolean[ROWS][COLUMNS];
			for (int[] cell : connected(ceilingRow, false)) {
				held[cell[0]][cell[1]] = true;
			}
			List<int[]> loose = new ArrayList<int[]>();
			for (int row = 0; row < ROWS; row++) {
				for (int column = 0; column < COLUMNS; column++) {
					if (grid[row][column] >= 0 && !held[row][column]) loose.add(new int[] {row, column});
				}
			}
			// Fallen bubbles score like popped ones, 10 points each through remove.
			remove(loose);
			soundManager.playSound(SoundManager.SOUND_POP);
		}

		// The step is counted after the pop, so a shot that clears the board still counts.
		if (shots % SHOTS_PER_STEP == 0) {
			steps++;
		}
		// Runs after the ceiling moves, so a step can push the lowest row past the lost line on
		// this very shot.
		checkEnd();
	}

	private void checkEnd() {
		boolean empty = true;
		boolean past = false;
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				if (grid[row][column] >= 0) {
					empty = false;
					past |= cellY(row) > LOST_LINE;
				}
			}
		}
		// An empty grid wins before any loss is considered.
		if (empty) {
			result = WON;
			soundManager.playSound(SoundManager.SOUND_WIN);
			// The level moves on before the panel shows, so the next board the view builds reads
			// the new level.
			levelManager.goToNextLevel();
			showResult(true);
		} else if (past) {
			result = LOST;
			soundManager.playSound(SoundManager.SOUND_LOSE);
			showResult(false);
		}
	}

	private List<int[]> connected(int[] start, boolean sameColour) {
		List<int[]> starts = new ArrayList<int[]>();
		starts.add(start);
		return connected(starts, sameColour);
	}

	/**
	 * The filled cells joined to the starts, of the first start's colour when sameColour is set.
	 */
	private List<int[]> connected(List<int[]> starts, boolean sameColour) {
		// Breadth-first: found is both the result and the queue, growing while i walks it, and
		// seen keeps each cell to one entry. Without sameColour the colour read from the first
		// start is unused, so starts of mixed colours all spread.
		List<int[]> found = new ArrayList<int[]>();
		if (starts.isEmpty()) return found;
		int colour = grid[starts.get(0)[0]][starts.get(0)[1]];
		boolean[][] seen = new boolean[ROWS][COLUMNS];
		for (int[] start : starts) {
			seen[start[0]][start[1]] = true;
			found.add(start);
		}
		for (int i = 0; i < found.size(); i++) {
			int row = found.get(i)[0], column = found.get(i)[1];
			// Odd rows are shifted right, so the columns touching a cell above and below differ.
			int shift = row % 2 == 0 ? -1 : 0;
			int[][] neighbours = {{row, column - 1}, {row, column + 1},
					{row - 1, column + shift}, {row - 1, column + shift + 1},
					{row + 1, column + shift}, {row + 1, column + shift + 1}};
			for (int[] cell : neighbours) {
				// A neighbour is bounded by the width of its own row, so column 7 of an odd row is
				// never entered.
				if (cell[0] < 0 || cell[0] >= ROWS || cell[1] < 0 || cell[1] >= width(cell[0])) continue;
				int value = grid[cell[0]][cell[1]];
				if (seen[cell[0]][cell[1]] || value < 0 || (sameColour && value != colour)) continue;
				seen[cell[0]][cell[1]] = true;
				found.add(cell);
			}
		}
		return found;
	}

	private void remove(List<int[]> cells) {
		for (int[] cell : cells) {
			grid[cell[0]][cell[1]] = -1;
		}
		// 10 points a cell, so a popped group of three adds 30.
		AppState.getInstance().addScore(POINTS * cells.size());
	}

	/**
	 * A colour still on the grid, or 0 when the grid is empty.
	 */
	private int pickColour() {
		List<Integer> colours = new ArrayList<Integer>();
		for (int[] row : grid) {
			for (int colour : row) {
				if (colour >= 0 && !colours.contains(colour)) colours.add(colour);
			}
		}
		// The choice is uniform over distinct colours, however many bubbles each has; the 0 for an
		// empty grid comes up when the last shot cleared the board.
		return colours.isEmpty() ? 0 : colours.get(random.nextInt(colours.size()));
	}

	private static int width(int row) {
		return row % 2 == 0 ? COLUMNS : COLUMNS - 1;
	}

	private double ceiling() {
		// Example: after 2 steps the ceiling is at 48 + 56 = 104, and every cell moves down with
		// it.
		return CEILING + ROW_HEIGHT * steps;
	}

	private double cellY(int row) {
		return ceiling() + RADIUS + ROW_HEIGHT * row;
	}

	private static double cellX(int row, int column) {
		// Example: row 0, column 0 is centred at 208; row 1, column 0 at 224; row 0, column 7 at
		// 432, 16 units inside the right wall.
		return LEFT + RADIUS + 2 * RADIUS * column + (row % 2 == 0 ? 0 : RADIUS);
	}

	public void draw(Canvas canvas, double scale, int offsetX, int offsetY) {
		// Stored for update's touch mapping; these are the only writes to these fields.
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		Bitmap bar = compressor.bitmap;
		// The compressor bar's bottom edge sits on the ceiling line, so the bar moves down the
		// screen as steps rise.
		canvas.drawBitmap(bar, (float) (offsetX + LEFT * scale),
				(float) (offsetY + ceiling() * scale - bar.getHeight()), null);
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < width(row); column++) {
				if (grid[row][column] >= 0) {
					drawBubble(canvas, gridSprites[grid[row][column]], cellX(row, column), cellY(row));
				}
			}
		}
		// The launcher points where the last shot went.
		float centreX = (float) (offsetX + LAUNCHER_X * scale);
		float centreY = (float) (offsetY + LAUNCHER_Y * scale);
		// Half the launcher's side is 32 units, so the launcher is drawn 64 units square around
		// the launch point.
		int half = (int) (2 * RADIUS * scale);
		canvas.save();
		// Canvas rotation is in degrees, clockwise: an aim of pi/2 gives 0, and an aim of pi/4
		// gives 45 clockwise, tilting right.
		canvas.rotate((float) (90 - Math.toDegrees(aimAngle)), centreX, centreY);
		launcher.setBounds((int) centreX - half, (int) centreY - half, (int) centreX + half, (int) centreY + half);
		launcher.draw(canvas);
		canvas.restore();
		drawBubble(canvas, queueSprites[current], LAUNCHER_X, LAUNCHER_Y);
		// The next colour is drawn 48 units right of and 16 units below the current one.
		drawBubble(canvas, queueSprites[next], LAUNCHER_X + 3 * RADIUS, LAUNCHER_Y + RADIUS);
		if (flying) {
			drawBubble(canvas, gridSprites[flyingColour], flyingX, flyingY);
		}
	}

	private void drawBubble(Canvas canvas, Bubble sprite, double x, double y) {
		// Board positions are centres, so the bitmap's top-left corner is placed a radius up and
		// left, then scaled and offset.
		canvas.drawBitmap(sprite.bitmap, (float) (offsetX + (x - RADIUS) * scale),
				(float) (offsetY + (y - RADIUS) * scale), null);
	}

	public void saveState(Bundle map) {
		// Row-major, 8 per row including the unused last column of odd rows: cell (row, column) is
		// at row·8 + column, so (0, 3) is index 3.
		int[] cells = new int[ROWS * COLUMNS];
		for (int row = 0; row < ROWS; row++) {
			System.arraycopy(grid[row], 0, cells, row * COLUMNS, COLUMNS);
		}
		map.putIntArray(KEY + "grid", cells);
		// The order is fixed: restoreState and the tests read current at index 0.
		map.putIntArray(KEY + "state", new int[] {current, next, flyingColour, steps, shots, result});
		map.putBoolean(KEY + "flying", flying);
		map.putDoubleArray(KEY + "flight", new double[] {flyingX, flyingY, speedX, speedY, aimAngle});
	}

	/**
	 * Restores what saveState kept. This board keeps colours, not sprite ids, so the view's
	 * sprite list is not needed.
	 */
	public void restoreState(Bundle map, Vector<Bubble> sprites) {
		// Reads the arrays in the order saveState wrote them; a Bundle missing one of these keys
		// returns null and the reads below throw.
		int[] cells = map.getIntArray(KEY + "grid");
		for (int row = 0; row < ROWS; row++) {
			System.arraycopy(cells, row * COLUMNS, grid[row], 0, COLUMNS);
		}
		int[] state = map.getIntArray(KEY + "state");
		current = state[0];
		next = state[1];
		flyingColour = state[2];
		steps = state[3];
		shots = state[4];
		result = state[5];
		flying = map.getBoolean(KEY + "flying");
		double[] flight = map.getDoubleArray(KEY + "flight");
		flyingX = flight[0];
		flyingY = flight[1];
		speedX = flight[2];
		speedY = flight[3];
		aimAngle = flight[4];
		// A finished board shows its panel again.
		if (result != PLAYING) {
			showResult(result == WON);
		}
	}
}

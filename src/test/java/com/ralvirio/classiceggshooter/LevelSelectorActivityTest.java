/*
 * Opens LevelSelectorActivity under Robolectric with Unlock_level stored in the "frozenbubble"
 * preferences and checks its level grid. Cells up to that level plus one show their number and are
 * enabled; later cells are blank and disabled. Clicking an open cell saves its position as
 * "level", starts PuzzleActivity and finishes the selector; clicking a locked cell does nothing.
 */
package com.ralvirio.classiceggshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectorActivityTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("frozenbubble", 0);

	private TextView cell(GridView grid, int position) {
		// Asks the adapter for a new view at the position, so each check sees exactly what the
		// adapter builds for that cell.
		return (TextView) grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void showsAllLevelsWithThoseUpToUnlockLevelPlusOneOpen() {
		prefs.edit().putInt("Unlock_level", 2).commit();
		LevelSelectorActivity activity = Robolectric.setupActivity(LevelSelectorActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.grid_levelselector);

		assertEquals(640, grid.getAdapter().getCount());
		// With unlock 2, positions 0 to 2 are open and labelled 1 to 3; position 3 is the first
		// locked one.
		for (int position = 0; position < 3; position++) {
			assertEquals(String.valueOf(position + 1), cell(grid, position).getText().toString());
			assertTrue(cell(grid, position).isEnabled());
		}
		assertEquals("", cell(grid, 3).getText().toString());
		assertFalse(cell(grid, 3).isEnabled());
	}

	@Test
	public void clickOnOpenLevelStoresItAndStartsThePuzzle() {
		prefs.edit().putInt("Unlock_level", 2).commit();
		LevelSelectorActivity activity = Robolectric.setupActivity(LevelSelectorActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.grid_levelselector);
		ListAdapter adapter = grid.getAdapter();

		// Position 3 is locked, so the click must neither start an activity nor finish this one.
		grid.performItemClick(adapter.getView(3, null, grid), 3, 3);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		grid.performItemClick(adapter.getView(2, null, grid), 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), started.getComponent().getClassName());
		// The stored value is the zero-based position 2, not the label "3".
		assertEquals(2, prefs.getInt("level", -1));
		assertTrue(activity.isFinishing());
	}
}

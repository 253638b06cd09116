/*
 * Shows a grid of level cells and starts the level the player picks. The adapter builds 640 level
 * entries once. Each level up to one past the stored "Unlock_level" value is unlocked, and each
 * cell gets its number and a locked or unlocked look. Clicking an unlocked cell writes its
 * zero-based index under "level" in the "frozenbubble" preferences, opens PuzzleActivity and
 * closes this screen; the game view's render thread reads that key when it starts without saved
 * state. Clicks on locked cells do nothing.
 */
package com.ralvirio.classiceggshooter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

@SuppressWarnings("rawtypes")
public class LevelSelectorActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private LevelAdapter adapter;
	private GridView gridView;
	private Activity activity;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);


		setContentView(R.layout.levelselector);
		gridView = findViewById(R.id.grid_levelselector);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemSelectedListener(this);

		adapter = new LevelAdapter(this, R.layout.levelselector_level, R.id.tv_levelselector_level);
		gridView.setAdapter(adapter);
		// The adapter built above may already have loaded this same preference file, because its
		// constructor fills prefs itself when it is still null.
		prefs = getSharedPreferences("frozenbubble", MODE_PRIVATE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		view.setSelected(true);
		LevelItem item = adapter.getLevel(position);
		
		if (item.isUnlocked()) {
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.levelselector_level_sel);
			view.startAnimation(animation);
			
			Intent i = new Intent(this, PuzzleActivity.class);
			// Stored as number minus one, so level 1 is saved as 0. commit writes synchronously,
			// so the value is in place before PuzzleActivity starts reading it.
			prefs.edit().putInt("level", item.getNumber()-1).commit();
			startActivity(i);
			finish();
			
			view.startAnimation(animation);
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	class LevelAdapter extends ArrayAdapter {

		private final SparseArray<LevelItem> levels;

		public LevelAdapter(Activity activity, int resource, int textViewResourceId) {
			super(activity, resource, textViewResourceId);
			
			LevelSelectorActivity.this.activity = activity;

			levels = new SparseArray<LevelItem>();

			// Needed because onCreate builds the adapter before it assigns prefs.
			if (prefs == null) prefs = getSharedPreferences("frozenbubble", MODE_PRIVATE);
				
			// A missing key reads as 0, so only level 1 is unlocked.
			int maxIndex = prefs.getInt("Unlock_level", 0);
			
			for (int i=1; i<=640; i++) {
				// Keys run from 1 to 640. With Unlock_level 3, levels 1 to 4 are unlocked and the
				// rest are locked.
				levels.put(i, new LevelItem(i,i<=maxIndex+1));
			}

		}
		
		private View bindView(View view, int position) {
			LevelItem item = getLevel(position);
			TextView textView = view.findViewById(R.id.tv_levelselector_level);
			textView.setText(String.valueOf(item.getNumber()));
			
			if (item.isUnlocked()) {
				textView.setEnabled(true);
				textView.setBackgroundResource(R.drawable.unlocked);
			} else {
				textView.setEnabled(false);
				textView.setBackgroundResource(R.drawable.locked);
				// Locked cells show no number, only the locked background.
				textView.setText("");
			}
			
			return view;
		}
		
		public LevelItem getLevel(int position){
			// Positions are zero-based while keys start at 1, so position 0 maps to level 1.
			return levels.get(position+1);
		}

		@Override
		public int getCount() {
			return levels.size();
		}

		@Override
		public Object getItem(int position){
			return getLevel(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// super.getView inflates or reuses the cell layout and sets its text from getItem.
			// bindView then overwrites that text and sets the background.
			return bindView(super.getView(position, convertView, parent), position);
		}
		
		@Override
		public void notifyDataSetChanged(){
			levels.clear();
			super.notifyDataSetChanged();
		}
	}
	
	public class LevelItem {
		
		private int number;
		private boolean unlocked;
		
		public LevelItem (int number, boolean unlocked) {
			this.number = number;
			this.unlocked = unlocked;
		}
		
		public int getNumber(){
			return number;
		}
		
		public boolean isUnlocked(){
			return unlocked;
		}
		
	}
}

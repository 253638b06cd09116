package com.ralvirio.classiceggshooter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * SurfaceView that draws the game and forwards touches to its render thread.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback {
	// Which thread is handling rendering work.
	private RenderThread renderThread;
	/**
	 * Read by the RenderThread constructor for resources, sound and preferences, so it must be set
	 * before that thread is built.
	 */
	private Context context;
	/**
	 * Static, so every GameView shares these values. Both constructors fill them from the display
	 * metrics, and all HUD and panel layout uses fractions of them.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	Bitmap topLineBitmap = null;
	Bitmap bottomLineBitmap = null;

	Bitmap addBubbleBitmap = null;
	/**
	 * While either flag is set, drawFrame draws its result panel over the board and onTouch stops
	 * forwarding board touches. The panel buttons and release() clear the flags.
	 */
	public static boolean levelFailed = false;
	public static boolean levelCompleted = false;
	private Bitmap homeButtonBitmap;
	private Bitmap retryButtonBitmap;
	private Bitmap nextButtonBitmap;
	private Bitmap backgroundBitmap;
	Typeface typeface;
	private Bitmap resultPanelBitmap;
	/**
	 * Reused on every frame while a panel is shown, so drawing a panel allocates no rectangles.
	 */
	Rect srcRect =new Rect();
	RectF dstRect=new RectF();

	Paint paint;


	/**
	 * Constructs the GameView.
	 * @param ctx the context this View is running in. 
	 * @param attrs XML attributes associated with this View.
	 */
	public GameView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// Must come before the RenderThread is created, because its constructor reads context.
		this.context = ctx;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// With a null saved state, the thread takes its starting level from the "frozenbubble"
		// preferences.
		this.renderThread = new RenderThread(holder, null, 0);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The thread runs at once, but it draws nothing until surfaceCreated marks the surface
		// ready and setSize has scaled the sprites. Its mode starts at 2, so the board does not
		// advance until the first touch.
		renderThread.setRunning(true);
		renderThread.start();

		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		topLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line1);
		bottomLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line2);
		addBubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.botadd);
		// The blinking lines span the full width and are 3% of the height tall, e.g. 57 px on a
		// 1920 px screen.
		topLineBitmap = Bitmap.createScaledBitmap(topLineBitmap, screenWidth, (int)(screenHeight *0.03), true);
		bottomLineBitmap = Bitmap.createScaledBitmap(bottomLineBitmap, screenWidth, (int)(screenHeight *0.03), true);
		homeButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home);
		retryButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.retry);
		nextButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.next);
		// The buttons are squares 20% of the screen width wide, e.g. 216 px on a 1080 px screen.
		// They are drawn at 20% and 60% of the width, which matches the hit boxes in onTouch.
		homeButtonBitmap = Bitmap.createScaledBitmap(homeButtonBitmap, (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
		retryButtonBitmap = Bitmap.createScaledBitmap(retryButtonBitmap, (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
		nextButtonBitmap = Bitmap.createScaledBitmap(nextButtonBitmap, (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		this.typeface = Typeface.createFromAsset(this.context.getAssets(), "CooperBlackStd.otf");
		resultPanelBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.resultpannel);
		paint =new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setSubpixelText(true);
		// Integer division, e.g. 1920 / 24 = 80. drawHud sets 1/25 on every frame, so this size
		// lasts only until the first HUD draw.
		paint.setTextSize(screenHeight / 24);
		paint.setTypeface(typeface);
	}

	/**
	 *
	 * @param context the context this View is running in, through which it can access the current theme, resources, etc.
	 * @param savedState saved game state, or null to start from the stored level.
	 */
	@SuppressLint("Instantiatable")
	public GameView(Context context, byte[] savedState, int restoreLevel) {
		super(context);
		this.context = context;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		this.renderThread = new RenderThread(holder, savedState, restoreLevel);
		setFocusable(true);
		setFocusableInTouchMode(true);
		renderThread.setRunning(true);
		renderThread.start();

		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		topLineBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.line1), screenWidth, (int)(screenHeight *0.03), true);
		bottomLineBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.line2), screenWidth, (int)(screenHeight *0.03), true);
		addBubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.botadd);
		homeButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
		retryButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.retry), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
		nextButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.next), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		this.typeface = Typeface.createFromAsset(this.context.getAssets(), "CooperBlackStd.otf");
		resultPanelBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.resultpannel);
		paint =new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setSubpixelText(true);
		paint.setTextSize(screenHeight / 24);
		paint.setTypeface(typeface);
    }

	/**
	 * @return the thread associated with this View.
	 */
	public RenderThread getRenderThread() {
		return renderThread;
	}

	/**
	 * Releases the render thread's resources.
	 */
	public void release() {
		renderThread.release();
		this.context = null;
	}

	/**	 
	 * Thread that advances and draws the game.
	 */
	class RenderThread extends Thread {
		/**
		 * Kept by setSize. Drawing uses scale and the offsets instead.
		 */
		private int viewWidth = 1, viewHeight = 1;
		private boolean running = false;
		int animFrame = 0;
		public boolean messageShown = false;  
		/**
		 * These indicate which "event" is pending for the next frame iteration.
		 */
		private boolean pendingShot = false, pendingDrop = false, pendingLoss = false, pendingReset = false, pendingNewBubble = false, pendingSwap = false, pendingRefill = false, pendingAim = false;
		private double aimAngle = 0;
		private double touchPoint[] = {318, 410};
		private boolean touchPending = false;
		private SurfaceHolder holder;
		/**
		 * Stays 0 until setSize runs. Until then ready is false and drawFrame returns early.
		 */
		private double scale;
		private boolean surfaceReady = false;
		/**
		 * Starts at 0, so the first loop iteration never sleeps.
		 */
		private long lastFrameTime;
		private Bitmap[] bubbleImages = new Bitmap[8];//images of bubbles
		/**
		 * A second decoded set for the queue sprites. At scale 1 a sprite holds the source bitmap
		 * itself, so this keeps a grid sprite and a queue sprite from ever sharing one Bitmap.
		 */
		private Bitmap[] queueBubbleImages = new Bitmap[8];
		private Bitmap compressorImage = null;//compressor image
		private Bitmap compressorBodyImage = null;//compressor body image
		Vector<Bubble> bubbles;
		private Bubble[] gridBubbles = null;
		private Bubble[] queueBubbles = null;
		private Bubble compressorSprite = null;
		private Bubble compressorBodySprite = null;
		private Drawable launcherDrawable = null;
		private SoundManager soundPlayer = null;
		private LevelState levelState = null;
		private GameBoard2 board = null;
		// 1 = running, 2 = paused, 4 = quit
		private int mode;
		/**
		 * Set only at the end of rescaleBubbles, once every sprite has a bitmap.
		 */
		private boolean ready = false;
		/**
		 * Margins that place the scaled board on the surface. They are set together with scale in
		 * setSize.
		 */
		private int offsetX;
		private int offsetY;

		/**
		 * Creates the RenderThread for this SurfaceHolder.
		 * @param holder
		 * @param savedState
		 */
		public RenderThread(SurfaceHolder holder, byte[] savedState, int restoreLevel) {
			// get handles to some important objects
			this.holder = holder;
			// The outer context must already be set. setMode below locks on holder, so holder has
			// to be assigned first.
			Resources res = context.getResources();
			// start paused
			setMode(2);
			// cache handles to our key sprites & other drawables
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Clearing inScaled makes resources decode at their stored pixel size, with no density
			// scaling. If the field cannot be set, the error is ignored and the default options
			// stay.
			try {
				Field inScaledField = BitmapFactory.Options.class.getField("inScaled");
				inScaledField.set(options, false);
			} catch (Exception ex) {
			}

			// The index order d1..d8 is the order rescaleBubbles pairs with gridBubbles and
			// queueBubbles.
			bubbleImages[0] = BitmapFactory.decodeResource(res, R.drawable.d1,
					options);
			bubbleImages[1] = BitmapFactory.decodeResource(res, R.drawable.d2,
					options);
			bubbleImages[2] = BitmapFactory.decodeResource(res, R.drawable.d3,
					options);
			bubbleImages[3] = BitmapFactory.decodeResource(res, R.drawable.d4,
					options);
			bubbleImages[4] = BitmapFactory.decodeResource(res, R.drawable.d5,
					options);
			bubbleImages[5] = BitmapFactory.decodeResource(res, R.drawable.d6,
					options);
			bubbleImages[6] = BitmapFactory.decodeResource(res, R.drawable.d7,
					options);
			bubbleImages[7] = BitmapFactory.decodeResource(res, R.drawable.d8,
					options);

			queueBubbleImages[0] = BitmapFactory.decodeResource(res, R.drawable.d1,
					options);
			queueBubbleImages[1] = BitmapFactory.decodeResource(res, R.drawable.d2,
					options);
			queueBubbleImages[2] = BitmapFactory.decodeResource(res, R.drawable.d3,
					options);
			queueBubbleImages[3] = BitmapFactory.decodeResource(res, R.drawable.d4,
					options);
			queueBubbleImages[4] = BitmapFactory.decodeResource(res, R.drawable.d5,
					options);
			queueBubbleImages[5] = BitmapFactory.decodeResource(res, R.drawable.d6,
					options);
			queueBubbleImages[6] = BitmapFactory.decodeResource(res, R.drawable.d7,
					options);
			queueBubbleImages[7] = BitmapFactory.decodeResource(res, R.drawable.d8,
					options);

			compressorImage =BitmapFactory.decodeResource(res, R.drawable.compressor1,
					options);
			compressorBodyImage = BitmapFactory.decodeResource(res, R.drawable.compressor_body, 
					options);
			// create the bubble array, and fill up with bubbles
			bubbles = new Vector<Bubble>();// all bubbles are stored in this Vector
			// Both arrays must be as long as the image arrays, because rescaleBubbles indexes the
			// sprites by image index.
			gridBubbles = new Bubble[8];
			for (int i = 0; i < gridBubbles.length; i++) {
				// Ids follow creation order: grid 0–7, queue 8–15, compressor 16, compressor body
				// 17. Reordering these calls changes every id.
				gridBubbles[i] = createBubble();
			}
			queueBubbles = new Bubble[8];
			for (int i = 0; i < queueBubbles.length; i++) {
				queueBubbles[i] = createBubble();
			}
			compressorSprite = createBubble();
			compressorBodySprite = createBubble();
			// create the launcher
			launcherDrawable = res.getDrawable(R.drawable.launcher2);
			// set up the SoundManager
			soundPlayer = new SoundManager(context);
			// The level is read from preferences only when there is no saved state. A missing
			// "level" key means level 0. With saved state, restoreLevel is the level.
			if (savedState == null) {
				// get the current level from our preferences
				SharedPreferences prefs = context.getSharedPreferences("frozenbubble", Context.MODE_PRIVATE);
				int level = prefs.getInt("level", 0);
				// create the LevelState
				this.levelState = new LevelState(context, level);
			} else {
				this.levelState = new LevelState(context, restoreLevel);
			}

			// The board shares these sprites. advanceBoard builds a new board from the same
			// arguments when the old one is lost.
			board = new GameBoard2(gridBubbles, queueBubbles, compressorSprite, launcherDrawable, soundPlayer, levelState);
		}

		private void drawBackground(Canvas canvas)
		{        
			// Stretches the whole background to the screen without keeping its aspect ratio.
			Rect rect = new Rect(0, 0, backgroundBitmap.getWidth(),  backgroundBitmap.getHeight());
			RectF screenRect = new RectF(0, 0, screenWidth, screenHeight);
			canvas.drawBitmap(backgroundBitmap, rect, screenRect, null);
		}

		/**
		 * 
		 * @param sprite
		 * @param image
		 */
		private void setBubbleImage(Bubble sprite, Bitmap image) {
			// The previous bitmap is kept when it is the source image itself, because that source
			// is reused later.
			if (sprite.bitmap != null && sprite.bitmap != image) {
				// recycle the Bitmap if it's not shared with another Sprite
				sprite.bitmap.recycle();
			}
			// Uses a tolerance because scale comes from floating-point division.
			if (scale > 0.99999 && scale < 1.00001) {
				// don't bother scaling if we're scaling by one
				sprite.bitmap = image;
			} else {
				// create a scaled version of the image
				sprite.bitmap = Bitmap.createScaledBitmap(image,
						(int) (image.getWidth() * scale),
						(int) (image.getHeight() * scale),
						true);
			}
		}

		/**
		 * Draws the level, the score and the blinking line.
		 */
		private void drawHud(Canvas canvas) {

			// This size also applies to the panel text drawn later in the same frame, e.g. 1920 /
			// 25 = 76.
			paint.setTextSize(screenHeight / 25);

			// Levels are zero-based inside the game and shown one-based.
			int level = levelState.getLevel() + 1;
			canvas.drawText(context.getString(R.string.Level_Text), 0, screenHeight*0.91f, paint);
			canvas.drawText(level+"", screenWidth*0.1f, (float) (screenHeight*0.96), paint);
			canvas.drawText(context.getString(R.string.Score_Text), screenWidth*0.7f, screenHeight*0.91f, paint);
			canvas.drawText(AppState.getInstance().getScore() + "", screenWidth*0.7f, screenHeight*0.96f, paint);
			// A 21-frame cycle: frames 1–10 and 21 show the top line, frames 11–20 the bottom
			// line. At about 15 ms per frame, each phase lasts roughly 150 ms.
			animFrame++;
			if(animFrame<=10){
				canvas.drawBitmap(topLineBitmap,0,screenHeight*0.85f, paint);
			}
			else if(animFrame>10 && animFrame<=20){
				canvas.drawBitmap(bottomLineBitmap,0,screenHeight*0.85f, paint);
			}
			else if(animFrame>20){
				animFrame=0;
				canvas.drawBitmap(topLineBitmap,0,screenHeight*0.85f, paint);
			}

		}

		/**
		 * Draw a single frame for the current game state.
		 * @param canvas the Canvas on which the game should be drawn.
		 */
		private void drawFrame(Canvas canvas) {
			try{
				if (!ready) return;

				// Blacks out the margins left around the scaled board.
				if (offsetX > 0 || offsetY > 0) {//scaling in the remaining part
					canvas.drawRGB(0, 0, 0);
				}
				// draw our background image to scale on the canvas
				drawBackground(canvas);

				drawHud(canvas);

				// draw the board and sprites on the canvas

				board.draw(canvas, scale, offsetX, offsetY);
				paint.setColor(Color.WHITE);
				// The two panels are checked independently. Each draws over the board drawn above.
				if(levelFailed){

					srcRect.set(0, 0, resultPanelBitmap.getWidth(),  resultPanelBitmap.getHeight());
					dstRect.set(0, 0, screenWidth, screenHeight);

					canvas.drawBitmap(resultPanelBitmap, srcRect, dstRect, null);
					canvas.drawText(context.getString(R.string.LFail), (float) ((screenWidth*0.5) - (paint.measureText(context.getString(R.string.LFail))/2)), (float) (screenHeight*0.35), paint);

					canvas.drawBitmap(homeButtonBitmap, (float) (screenWidth*0.2), (float) (screenHeight*0.55), paint);
					canvas.drawBitmap(retryButtonBitmap, (float) (screenWidth*0.6), (float) (screenHeight*0.55), paint);	

					// Asks for the interstitial only once per panel showing, not on every frame.
					// The panel buttons in onTouch reset messageShown.
					if(!messageShown){
						messageShown = true;
						PuzzleActivity.showInterstitial();
					}

				}


				if(levelCompleted){

					srcRect.set(0, 0, resultPanelBitmap.getWidth(),  resultPanelBitmap.getHeight());
					dstRect.set(0, 0, screenWidth, screenHeight);
					canvas.drawBitmap(resultPanelBitmap, srcRect, dstRect, null);
					canvas.drawText(context.getString(R.string.LComp),(float) ((screenWidth*0.5) - (paint.measureText(context.getString(R.string.LComp))/2)),(float) (screenHeight*0.35), paint);

					canvas.drawBitmap(homeButtonBitmap, (float) (screenWidth*0.2), (float) (screenHeight*0.55), paint);
					canvas.drawBitmap(nextButtonBitmap, (float) (screenWidth*0.6), (float) (screenHeight*0.55), paint);
					if(!messageShown){
						PuzzleActivity.showInterstitial();
						messageShown = true;
					}
				}	

			}catch(Exception e){

			}
		}

		/**
		 * Creates a new bubble belonging to this GameView
		 * @return a new bubble.
		 */
		private Bubble createBubble() {
			// The id always equals the bubble's index in the bubbles vector.
			int id = bubbles.size();
			Bubble bubble = new Bubble(id);
			bubbles.addElement(bubble);
			return bubble;
		}

		/**
		 * Applies the current scale to all bubble and compressor images.
		 */
		private void rescaleBubbles() {
			for (int i = 0; i < bubbleImages.length; i++) {
				setBubbleImage(gridBubbles[i], bubbleImages[i]);
			}
			for (int i = 0; i < queueBubbles.length; i++) {
				setBubbleImage(queueBubbles[i], queueBubbleImages[i]);
			}
			setBubbleImage(compressorSprite, compressorImage);
			setBubbleImage(compressorBodySprite, compressorBodyImage);
			// Set last, so drawFrame never sees a sprite without a bitmap.
			this.ready = true;
		}

		
		private void advanceBoard() {
		try {
			// The pending flags reach the board as three grouped inputs, along with the angle and
			// the touch point. A true result means the board was lost.
			if (board.update(pendingShot || pendingNewBubble,
					pendingDrop || pendingSwap,
					pendingReset || pendingLoss || pendingRefill || pendingAim || touchPending,
					aimAngle,
					touchPoint)) {
    			// board was lost - start a new one
    			board = new GameBoard2(gridBubbles, queueBubbles, compressorSprite, launcherDrawable, soundPlayer, levelState);
			}
	    	// One-shot inputs are cleared after each update, so each touch is used once. If update
	    	// throws, the clearing is skipped and the inputs stay set for the next frame.
	    	pendingNewBubble = false;
	    	pendingSwap = false;
	    	pendingRefill = false;
	    	pendingAim = false;
			aimAngle = 0;
			touchPending = false;
			touchPoint = null;
		} 
		catch (Exception e) {
		}
	}
		/**
		 * @return the current level the player is on.
		 */
		public int getLevel() {
			// The holder lock guards all state shared between the UI thread and run(), which holds
			// the same lock while it advances and draws.
			synchronized (holder) {
				return levelState.getLevel();
			}
		}

		/**
		 * Saves the current state into the passed-in Bundle to help instance restore.
		 * @param outState Bundle for the method to fill.
		 * 
		 * @return the Bundle that now contains the state.
		 */
		public Bundle saveState(Bundle outState) {
			synchronized (holder) {
				// A null bundle is returned unchanged.
				if (outState != null) {
					// save the GameBoard and the LevelState
					board.saveState(outState);
					levelState.saveState(outState);
				}
				return outState;
			}
		}


		/**
		 * Sets the current mode.
		 * @param mode the mode to set
		 */
		public void setMode(int mode) {
			synchronized (holder) {
				this.mode = mode;
			}
		}

		/**
		 * Maintain the size and scaling the threads display.
		 * @param width
		 * @param height
		 */
		public void setSize(int width, int height) {
			synchronized (holder) {
				this.viewWidth = width;
				this.viewHeight = height;
				double heightRatio = (double) width / height / (320. / 460.);
				if (heightRatio >= 1) {
					// Scale fits a 460-unit board height to the surface, and offsetX centres a
					// 640-unit width. For example, a 1280×920 surface gives scale 2.0 and offsetX
					// 0.
					scale = (height * 1.) / 460.;
					offsetX = (int)((width - scale * 640.) / 2);
					offsetY = 0;
				} else {
					scale = (width * 1.) / 320.;
					offsetX = (int)(-scale * 320. / 2);
					offsetY = (int)((height - scale * 460.) / 2);
				}
				// Runs inside the lock, so run() never draws sprites that are only half rescaled.
				rescaleBubbles();
			}
		}

		/**
		 * Used to signal the thread whether it should be running or not. Passing true allows the
		 * thread to run; passing false will shut it down.
		 */
		public void setRunning(boolean b) {
			// Once it is cleared, run() leaves its loop after the current iteration.
			running = b;
		}

	/**
	 * Records the touch point for the board and handles the buttons
	 * of the level failed and level completed panels.
	 */
	boolean onTouch(MotionEvent event) {
		synchronized (holder) {
			// Any touch sets mode 1, so the first touch after a pause resumes the board.
			if (mode != 1) {
				setMode(1);
			}
			double fx = event.getX();
			double fy = event.getY();

			// Only finger-down events below the top 10% of the screen are handled. Moves and lifts
			// are ignored.
			if(event.getAction() == MotionEvent.ACTION_DOWN && fy>screenHeight*0.1){

						// Board touches are forwarded only while no result panel is shown.
						if(!levelFailed && !levelCompleted)
						{
							this.touchPoint = new double[] {fx, fy};
							this.touchPending = true;

						}


						if(levelFailed){

							// The right button's box covers 60–80% of the width and 55–71% of the
							// height. The touch is also passed to the board on the next update.
							if((fx>= (screenWidth*0.6)) && (fx<=(screenWidth*0.8)) && (fy>= (screenHeight*0.55)) && (fy<= (screenHeight*0.71))){

								levelFailed = false;
								this.touchPoint = new double[] {fx, fy};
								this.touchPending = true;
								messageShown = false;
								PuzzleActivity.loadInterstitial();
							}
							// The home box includes its left edge and excludes its right edge. The
							// cast requires context to be a PuzzleActivity.
							if((fx>= (screenWidth*0.2)) && (fx< (screenWidth*0.4)) && (fy>= (screenHeight*0.55)) && (fy<= (screenHeight*0.71))){
								levelFailed = false;
								messageShown = false;
								((PuzzleActivity) context).finish();
							}
						}
						if(levelCompleted){

							if((fx>= (screenWidth*0.6)) && (fx<=(screenWidth*0.8)) && (fy>= (screenHeight*0.55)) && (fy<= (screenHeight*0.71)))
							{
								levelCompleted = false;
								this.touchPoint = new double[] {fx, fy};
								this.touchPending = true;
								messageShown = false;
								PuzzleActivity.loadInterstitial();

							}
							if((fx>= (screenWidth*0.2)) && (fx< (screenWidth*0.4)) && (fy>= (screenHeight*0.55)) && (fy<= (screenHeight*0.71)))
							{
								levelCompleted = false;
								messageShown = false;
								((PuzzleActivity) context).finish();
							}			

						}	

			}
			// The event is always consumed.
			return true;
		}
	}


		/**
		 * Pauses the physics update & animation.
		 */
		public void pause() {
			synchronized (holder) {
				// Only a running game (mode 1) is paused. Other modes stay as they are.
				if (mode == 1) setMode(2);
			}
		}

		/**
		 * Restores game state from the indicated Bundle. Typically called when
		 * the Activity is being restored after having been previously
		 * destroyed.
		 *
		 * @param savedState Bundle containing the game state
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (holder) {
				// Restored games start paused and wait for a touch.
				setMode(2);
				// restore the board and the LevelState
				board.restoreState(savedState, bubbles);
				levelState.restoreState(savedState);
			}
		}

		/**
		 * Sets the surface's readyness status.  Gets called by callbacks 
		 * from the surface.
		 * 
		 * @param ready
		 */
		public void setSurfaceReady(boolean ready) {
			synchronized (holder) {
				this.surfaceReady = ready;
			}
		}
		/**
		 * @return the surfaces readyness status.
		 */
		public boolean isSurfaceReady() {
			synchronized (holder) {
				return surfaceReady;
			}
		}

		/**
		 * Releases the cached bitmaps and other resources.
		 */
		public void release() {
			// Source images are recycled first. At scale 1 the grid and queue sprites hold those
			// same bitmaps, so the sprites are only nulled below. The static panel flags are
			// cleared so a new view starts with no panel.
			synchronized (holder) {

				// we give back cached Bitmaps
					for (int i = 0; i < bubbleImages.length; i++) {
						bubbleImages[i].recycle();
						bubbleImages[i] = null;
					}
					bubbleImages = null;
					for (int i = 0; i < queueBubbleImages.length; i++) {
						queueBubbleImages[i].recycle();
						queueBubbleImages[i] = null;
					}
					queueBubbleImages = null;
					compressorImage.recycle();
					compressorImage = null;
					compressorBodyImage.recycle();
					compressorBodyImage = null;
					compressorSprite.bitmap.recycle();
					compressorBodySprite.bitmap.recycle();

				for (int i = 0; i < gridBubbles.length; i++) {
					gridBubbles[i].bitmap = null;
					gridBubbles[i] = null;
				}
				gridBubbles = null;

				for (int i = 0; i < queueBubbles.length; i++) {
					queueBubbles[i].bitmap = null;
					queueBubbles[i] = null;
				}
				queueBubbles = null;


				compressorSprite.bitmap = null;
				compressorSprite = null;
				compressorBodySprite.bitmap = null;
				compressorBodySprite = null;

				bubbles = null;

				// release our handles to save memory

				soundPlayer.release();
				soundPlayer = null;
				levelState = null;
				board = null;

				paint=null;
				topLineBitmap.recycle();
				topLineBitmap=null;
				bottomLineBitmap.recycle();
				bottomLineBitmap=null;
				addBubbleBitmap.recycle();
				addBubbleBitmap=null;
				typeface = null;
				homeButtonBitmap.recycle();
				homeButtonBitmap=null;
				retryButtonBitmap.recycle();
				retryButtonBitmap=null;
				nextButtonBitmap.recycle();
				nextButtonBitmap=null;
				backgroundBitmap.recycle();
				backgroundBitmap=null;
				resultPanelBitmap.recycle();
				resultPanelBitmap=null;
				srcRect =null;
				dstRect=null;
				levelCompleted = false;
				levelFailed = false;	
			}
		}

		/**
		 * Executes the thread.
		 */
		@Override
		public void run() {
			while (running) {
				// Frames are spaced about 15 ms apart, e.g. last frame 1000 and now 1005 gives a
				// 10 ms sleep. When a frame runs late, there is no sleep.
				long frameStartTime = System.currentTimeMillis();
				// do the next time step, about 15 ms after the last one
				long dueTime = lastFrameTime + 15;
				long sleepTime = dueTime - frameStartTime;
				if (sleepTime > 0) {
					try {
						sleep(sleepTime);
					} catch (InterruptedException ie) {
						// ignore
					}
				}
				lastFrameTime = System.currentTimeMillis();
				Canvas c = null;
				try {
					// continue still runs the finally block. c is null here, so nothing is posted.
					if (!isSurfaceReady()) continue;
					c = holder.lockCanvas(null);
					if (c == null) continue;

					synchronized (holder) {
						// Mode 4 skips updating and drawing. Mode 2 draws without advancing the
						// board.
						if (running && mode != 4) {
							// draw the next frame
							if(mode == 1)
								advanceBoard();
							drawFrame(c);
						}
					}
				} finally {
					// need to do this no matter what happened above,
					// so the next thread to use the Canvas has a lock
					// it can use.
					if (c != null)	
						holder.unlockCanvasAndPost(c);
				}
			}
		}

	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are handled on the UI thread under the holder lock.
		return renderThread.onTouch(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// pause when focus is lost
		if (!hasWindowFocus) renderThread.pause();
	}

	/*
	 * Callback invoked when the surface dimensions change. 
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// setSize sets the scale and marks sprites ready. Drawing starts only after this.
		renderThread.setSize(width, height);
	}

	/**
	 * Callback invoked when the Surface has been created and is ready to be used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Don't start game animation yet...
		renderThread.setSurfaceReady(true);
	}

	/**
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// From now on run() stops locking the canvas.
		renderThread.setSurfaceReady(false);
	}

}

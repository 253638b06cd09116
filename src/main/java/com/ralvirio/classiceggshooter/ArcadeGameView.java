/*
 * Runs an arcade bubble game on a SurfaceView. The outer view reads the display size, then decodes
 * and scales the screen-level art: background, HUD lines, result panel and its buttons. It passes
 * surface lifecycle events, focus loss and touches to an inner GameThread. The thread owns the
 * board, level manager, sound manager and bubble sprites. About every 20 ms it locks the canvas,
 * advances the board while state is 1, and draws the background, HUD, board and, when the static
 * lost or won flag is set, a result panel. Most thread methods lock the SurfaceHolder, which the
 * render loop also holds while it updates and draws.
 */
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

import java.util.Vector;

public class ArcadeGameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Each constructor sets this and release clears it. The thread uses it for resources and
     * strings, and casts it to ArcadeActivity to finish the screen from a panel button.
     */
    public static Context appContext = null;
    /**
     * drawGame reads these to choose the fail or complete panel, and handleTouch reads them to
     * route taps. A panel button tap clears them, and GameThread.release clears both so a later
     * view starts without a panel.
     */
    public static boolean lost = false, won = false;

    private GameThread thread;

    private Bitmap backgroundBitmap, botAddBitmap;
    private int screenWidth, screenHeight;
    private RectF screenRect = new RectF();
    private Rect bitmapBounds = new Rect();
    private Rect scratchRect = new Rect();

    private Paint paint;
    private Typeface typeface;
    private RectF headerRect = new RectF();

    private Bitmap topLineBitmap, bottomLineBitmap, homeBitmap, retryBitmap, nextBitmap, resultPanelBitmap;

    public ArcadeGameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Has to come before the thread is created, because the GameThread constructor reads
        // appContext for resources, preferences and the sound manager.
        ArcadeGameView.appContext = context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        thread = new GameThread(holder, null, 0);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The thread starts before the bitmaps and paint below exist. run skips frames until
        // surfaceCreated marks the surface ready, and drawGame returns early until surfaceChanged
        // has called layoutSprites.
        thread.setRunning(true);
        thread.start();

        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background1);

        // Header band covering the top 9% of the screen height.
        headerRect.set(0, 0, screenWidth, screenHeight * 0.09f);

        botAddBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.botadd);

        typeface = Typeface.createFromAsset(appContext.getAssets(), "CooperBlackStd.otf");

        paint = new Paint();
        paint.setColor(Color.WHITE);
        // Integer division, so a 1920 px tall screen gives text size 76.
        paint.setTextSize(screenHeight / 25);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);

        topLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line1);
        bottomLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.line2);

        // Both HUD line strips are stretched to full width and 3% of height, e.g. 1080x57 on a
        // 1080x1920 display.
        topLineBitmap = Bitmap.createScaledBitmap(topLineBitmap,
                screenWidth,
                (int) (screenHeight * 0.03), true);

        bottomLineBitmap = Bitmap.createScaledBitmap(bottomLineBitmap,
                screenWidth,
                (int) (screenHeight * 0.03), true);

        homeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home);
        retryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.retry);
        nextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.next);

        // Buttons are squares 20% of the screen width, 216 px on a 1080 px wide screen, matching
        // the 0.2 width spans that handleTouch tests for taps.
        homeBitmap = Bitmap.createScaledBitmap(homeBitmap, (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
        retryBitmap = Bitmap.createScaledBitmap(retryBitmap, (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
        nextBitmap = Bitmap.createScaledBitmap(nextBitmap, (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);

        resultPanelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.resultpannel);
    }

    /**
     * Same setup as the first constructor, but the saved data and level are passed to the thread,
     * which then takes its level from this argument instead of preferences.
     */
    public ArcadeGameView(Context context, byte[] savedData, int level) {
        super(context);

        ArcadeGameView.appContext = context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        thread = new GameThread(holder, savedData, level);

        setFocusable(true);
        setFocusableInTouchMode(true);

        thread.setRunning(true);
        thread.start();

        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background1);
        headerRect.set(0, 0, screenWidth, screenHeight * 0.09f);
        botAddBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.botadd);
        typeface = Typeface.createFromAsset(appContext.getAssets(), "CooperBlackStd.otf");
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(screenHeight / 25);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        topLineBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.line1),
                screenWidth, (int) (screenHeight * 0.03), true);
        bottomLineBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.line2),
                screenWidth, (int) (screenHeight * 0.03), true);
        homeBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home),
                (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
        retryBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.retry),
                (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
        nextBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.next),
                (int) (screenWidth * 0.2), (int) (screenWidth * 0.2), true);
        resultPanelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.resultpannel);
    }

    /**
     * Frees the thread's bitmaps, sprites and sound first, then drops the static context.
     */
    public void release() {
        thread.release();
        appContext = null;
    }

    public GameThread getThread() {
        return thread;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // handleTouch always returns true, so the view consumes every touch event.
        return thread.handleTouch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only losing focus is handled; regaining it does not resume play. The next touch sets
        // state 1 again.
        if (!hasWindowFocus) {
            thread.pause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Recomputes scale and offsets and rescales every sprite, which is also what first lets
        // drawGame draw.
        thread.setSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // run polls this flag each frame and only locks the canvas while it is true.
        thread.setSurfaceReady(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.setSurfaceReady(false);
    }

    /**
     * Minimum spacing between frame starts in run, capping the loop at about 50 frames per second.
     */
    private static final long FRAME_DELAY_MS = 20;

    /**
     * Background render loop plus game state. Touch, size and lifecycle calls arrive on other
     * threads and take the holder lock before changing the fields that run reads.
     */
    public class GameThread extends Thread {

        // Game states: 1 = running, 2 = paused, 4 = nothing is drawn
        private int state;
        /**
         * Both the drawing surface and the lock that guards state, board, input flags and sprites
         * between the UI thread and this loop.
         */
        private SurfaceHolder holder;

        private boolean running = false;
        /**
         * These are ORed into the three boolean inputs of board.update. updateFrame clears the
         * one-shot ones after each update so one touch acts for one frame only.
         */
        private boolean bubbleDirty = false, aimDirty = false, fireDirty = false, moveDirty = false, setDirty = false;
        private boolean pendingPop = false, pendingDrop = false, pendingSwap = false, aimPending = false;
        private double aimAngle = 0;
        /**
         * The first update consumes this start value, after which updateFrame sets it to null;
         * handleTouch stores raw screen pixel coordinates here.
         */
        private double[] aimPoint = {318, 410};
        private boolean surfaceReady = false;
        /**
         * Stays false until layoutSprites has given every sprite a bitmap; release sets it false
         * first so any later frame draws nothing.
         */
        private boolean drawing = false;

        private GameBoard board;
        /**
         * Set by setSize: scale maps the board's 320x460 units to screen pixels, and the offsets
         * place the scaled board on screen.
         */
        private double scale;
        private int offsetX, offsetY;
        private LevelManager levelManager;
        private SoundManager soundManager;

        private Bitmap[] bubbleImages, queueBubbleImages;
        private Bitmap compressorBitmap, compressorBodyBitmap;
        private Drawable launcherDrawable;

        private long lastFrameTime;
        /**
         * Counts frames for the HUD line alternation in drawHud.
         */
        int animTick = 0;

        /**
         * Holds every Bubble made by newSprite, in creation order, and is handed to
         * board.restoreState.
         */
        Vector<Bubble> sprites;
        private Bubble[] gridBubbles;
        private Bubble[] queueBubbles;
        private Bubble compressor, compressorBody;

        /**
         * Makes ArcadeActivity.onResultShown fire once per result panel; a panel button tap sets
         * it back to false for the next result.
         */
        public boolean dialogShown = false;

        public GameThread(SurfaceHolder holder, byte[] savedData, int level) {
            this.holder = holder;
            Resources resources = appContext.getResources();

            // The game starts paused, so nothing advances until the first touch sets state 1.
            setState(2);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            try {
                // Sets BitmapFactory.Options.inScaled to false so resources keep their stored
                // pixel size and only scaleSprite resizes them. If the reflective set throws, the
                // default density scaling stays in effect.
                decodeOptions.getClass().getField("inScaled").set(decodeOptions, Boolean.FALSE);
            } catch (Exception e) {
            }

            bubbleImages = new Bitmap[8];
            bubbleImages[0] = BitmapFactory.decodeResource(resources, R.drawable.d1, decodeOptions);
            bubbleImages[1] = BitmapFactory.decodeResource(resources, R.drawable.d2, decodeOptions);
            bubbleImages[2] = BitmapFactory.decodeResource(resources, R.drawable.d3, decodeOptions);
            bubbleImages[3] = BitmapFactory.decodeResource(resources, R.drawable.d4, decodeOptions);
            bubbleImages[4] = BitmapFactory.decodeResource(resources, R.drawable.d5, decodeOptions);
            bubbleImages[5] = BitmapFactory.decodeResource(resources, R.drawable.d6, decodeOptions);
            bubbleImages[6] = BitmapFactory.decodeResource(resources, R.drawable.d7, decodeOptions);
            bubbleImages[7] = BitmapFactory.decodeResource(resources, R.drawable.d8, decodeOptions);

            // The same eight resources are decoded again into separate bitmaps, so the grid and
            // queue sprites each scale from their own source objects.
            queueBubbleImages = new Bitmap[8];
            queueBubbleImages[0] = BitmapFactory.decodeResource(resources, R.drawable.d1, decodeOptions);
            queueBubbleImages[1] = BitmapFactory.decodeResource(resources, R.drawable.d2, decodeOptions);
            queueBubbleImages[2] = BitmapFactory.decodeResource(resources, R.drawable.d3, decodeOptions);
            queueBubbleImages[3] = BitmapFactory.decodeResource(resources, R.drawable.d4, decodeOptions);
            queueBubbleImages[4] = BitmapFactory.decodeResource(resources, R.drawable.d5, decodeOptions);
            queueBubbleImages[5] = BitmapFactory.decodeResource(resources, R.drawable.d6, decodeOptions);
            queueBubbleImages[6] = BitmapFactory.decodeResource(resources, R.drawable.d7, decodeOptions);
            queueBubbleImages[7] = BitmapFactory.decodeResource(resources, R.drawable.d8, decodeOptions);

            compressorBitmap = BitmapFactory.decodeResource(resources, R.drawable.compressor1, decodeOptions);
            compressorBodyBitmap = BitmapFactory.decodeResource(resources, R.drawable.compressor_body, decodeOptions);

            // Must exist before the newSprite calls below, because newSprite takes each index from
            // its current size.
            sprites = new Vector<>();
            gridBubbles = new Bubble[8];
            for (int i = 0; i < gridBubbles.length; i++) {
                gridBubbles[i] = newSprite();
            }
            queueBubbles = new Bubble[8];
            for (int i = 0; i < queueBubbles.length; i++) {
                queueBubbles[i] = newSprite();
            }
            compressor = newSprite();
            compressorBody = newSprite();

            launcherDrawable = resources.getDrawable(R.drawable.launcher2);
            soundManager = new SoundManager(appContext);

            // With no saved data, the level comes from preferences, and 0 is used if none was
            // stored. With saved data, it is the level passed in.
            if (savedData == null) {
                SharedPreferences prefs = appContext.getSharedPreferences("frozenbubble_arcade", Context.MODE_PRIVATE);
                int savedLevel = prefs.getInt("level", 0);
                levelManager = new LevelManager(appContext, savedLevel);
            } else {
                levelManager = new LevelManager(appContext, level);
            }

            // The board gets the sprites, launcher, sound and level manager. updateFrame and reset
            // build replacement boards from these same objects.
            board = new GameBoard(
                    gridBubbles, queueBubbles, compressor, launcherDrawable, soundManager, levelManager);
        }

        /**
         * Text size is reset on each call because the result panel in drawGame changes it to
         * height/20. Labels sit at 91% of the height and values at 96%, level on the left and
         * score at 70% of the width; the level shows 1-based.
         */
        private void drawHud(Canvas canvas) {
            paint.setTextSize(screenHeight / 25);
            int levelDisplay = levelManager.getLevelIndex() + 1;
            canvas.drawText(appContext.getString(R.string.Level_Text), 0,
                    0.91f * screenHeight, paint);
            canvas.drawText("" + levelDisplay, 0.1f * screenWidth,
                    (float) (0.96 * screenHeight), paint);
            canvas.drawText(appContext.getString(R.string.Score_Text),
                    0.7f * screenWidth, 0.91f * screenHeight, paint);
            canvas.drawText("" + AppState.getInstance().getScore(),
                    0.7f * screenWidth, 0.96f * screenHeight, paint);

            // Alternate the two line bitmaps every 10 frames
            animTick++;
            // Traced: ticks 1-10 draw the top strip and 11-20 the bottom one. Tick 21 resets to 0
            // and draws the top strip, so one cycle is 21 frames, 11 top and 10 bottom.
            if (animTick <= 10) {
                canvas.drawBitmap(topLineBitmap, 0, 0.85f * screenHeight, paint);
            } else if (animTick > 10 && animTick <= 20) {
                canvas.drawBitmap(bottomLineBitmap, 0, 0.85f * screenHeight, paint);
            } else if (animTick > 20) {
                animTick = 0;
                canvas.drawBitmap(topLineBitmap, 0, 0.85f * screenHeight, paint);
            }
        }

        /**
         * Gives a sprite a bitmap of its source resized by the current scale, recycling any
         * earlier scaled copy. The source itself is never recycled here because it is shared.
         */
        private void scaleSprite(Bubble sprite, Bitmap source) {
            if (sprite.bitmap != null && sprite.bitmap != source) {
                sprite.bitmap.recycle();
            }

            // A scale within 0.00001 of 1 reuses the source bitmap as is; otherwise, for example,
            // a 20x20 source at scale 1.5 becomes a new 30x30 bitmap.
            if (scale > 0.99999 && scale < 1.00001) {
                sprite.bitmap = source;
            } else {
                sprite.bitmap = Bitmap.createScaledBitmap(source,
                        (int) (source.getWidth() * scale),
                        (int) (source.getHeight() * scale), true);
            }
        }

        /**
         * Draw order per frame: optional black clear, stretched background, HUD, board at the
         * current scale and offset, then a result panel if one is due. run calls this while
         * holding the holder lock.
         */
        private void drawGame(Canvas canvas) {
            try {
                if (!drawing) return;

                // Positive offsets mean the board does not fill the screen, so the old frame is
                // painted black first.
                if (offsetX > 0 || offsetY > 0) {
                    canvas.drawRGB(0, 0, 0);
                }

                bitmapBounds.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                screenRect.set(0, 0, screenWidth, screenHeight);
                canvas.drawBitmap(backgroundBitmap, bitmapBounds, screenRect, null);

                drawHud(canvas);
                board.draw(canvas, scale, offsetX, offsetY);

                // Fail panel: full-screen panel image, a centered message at 35% of the height,
                // then home at 20% and retry at 60% of the width, both at 55% of the height.
                // Centering subtracts half the measured text width, e.g. 540 - 400/2 = 340 on a
                // 1080 px screen.
                if (lost) {
                    bitmapBounds.set(0, 0, resultPanelBitmap.getWidth(), resultPanelBitmap.getHeight());
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);
                    screenRect.set(0, 0, screenWidth, screenHeight);
                    canvas.drawBitmap(resultPanelBitmap, bitmapBounds, screenRect, null);
                    paint.setTextSize(screenHeight / 20);
                    canvas.drawText(appContext.getString(R.string.LFail),
                            (float) ((0.5 * screenWidth) -
                                    ((paint.measureText(appContext.getString(R.string.LFail))) / 2)),
                            (float) (0.35 * screenHeight), paint);
                    canvas.drawBitmap(homeBitmap, (float) (0.2 * screenWidth),
                            (float) (0.55 * screenHeight), paint);
                    canvas.drawBitmap(retryBitmap, (float) (0.6 * screenWidth),
                            (float) (0.55 * screenHeight), paint);
                    if (!dialogShown) {
                        ArcadeActivity.onResultShown();
                        dialogShown = true;
                    }
                }
                // Complete panel, laid out like the fail panel but with the next button on the
                // right. If both flags were set, this one is drawn on top.
                if (won) {
                    bitmapBounds.set(0, 0, resultPanelBitmap.getWidth(), resultPanelBitmap.getHeight());
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);
                    screenRect.set(0, 0, screenWidth, screenHeight);
                    canvas.drawBitmap(resultPanelBitmap, bitmapBounds, screenRect, null);
                    paint.setTextSize(screenHeight / 20);
                    canvas.drawText(appContext.getString(R.string.LComp),
                            (float) ((0.5 * screenWidth) -
                                    ((paint.measureText(appContext.getString(R.string.LComp))) / 2)),
                            (float) (0.35 * screenHeight), paint);
                    canvas.drawBitmap(homeBitmap, (float) (0.2 * screenWidth),
                            (float) (0.55 * screenHeight), paint);
                    canvas.drawBitmap(nextBitmap, (float) (0.6 * screenWidth),
                            (float) (0.55 * screenHeight), paint);
                    if (!dialogShown) {
                        ArcadeActivity.onResultShown();
                        dialogShown = true;
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Creates a sprite whose id is its position in sprites.
         */
        private Bubble newSprite() {
            // Each sprite's index is its position in sprites, which is passed to
            // board.restoreState. Creation order therefore fixes the indices: gridBubbles 0-7,
            // queueBubbles 8-15, compressor 16, compressorBody 17.
            int index = sprites.size();
            Bubble bubble = new Bubble(index);
            sprites.addElement(bubble);
            return bubble;
        }

        /**
         * Scales every sprite from its source, then enables drawing. The first loop is bounded by
         * bubbleImages.length, which equals gridBubbles.length since both arrays hold 8.
         */
        private void layoutSprites() {
            for (int i = 0; i < bubbleImages.length; i++)
                scaleSprite(gridBubbles[i], bubbleImages[i]);

            for (int i = 0; i < queueBubbles.length; i++) {
                scaleSprite(queueBubbles[i], queueBubbleImages[i]);
            }

            scaleSprite(compressor, compressorBitmap);
            scaleSprite(compressorBody, compressorBodyBitmap);

            drawing = true;
        }

        /**
         * Feeds the pending input flags, aim angle and aim point into board.update. If it returns
         * true, the board is replaced by a fresh one built from the same sprites, launcher, sound
         * and level manager.
         */
        private void updateFrame() {
            if (board.update(
                    (bubbleDirty || setDirty),
                    (aimDirty || pendingPop),
                    (moveDirty || fireDirty || pendingDrop || pendingSwap || aimPending),
                    aimAngle, aimPoint)) {
                board = new GameBoard(gridBubbles, queueBubbles, compressor,
                        launcherDrawable, soundManager, levelManager);
            }

            // One-shot inputs are cleared after each update. aimPoint becomes null, so on frames
            // without a new touch the board is passed null.
            setDirty = false;
            pendingPop = false;
            pendingDrop = false;
            pendingSwap = false;
            aimAngle = 0.0;
            aimPending = false;
            aimPoint = null;
        }

        public int getLevel() {
            synchronized (holder) {
                return levelManager.getLevelIndex();
            }
        }

        /**
         * A null map is returned unchanged with nothing saved; otherwise board and level state are
         * written into it under the lock.
         */
        public Bundle saveState(Bundle map) {
            synchronized (holder) {
                if (map != null) {
                    board.saveState(map);
                    levelManager.saveState(map);
                }
            }
            return map;
        }

        public void setState(int nextState) {
            synchronized (holder) {
                state = nextState;
            }
        }

        /**
         * Fits the 320x460 board area to the surface. Traced: 1920x1080 has a ratio of 1.78, at
         * least 320/460 (about 0.696), so scale = 1080/460 ≈ 2.348, offsetX = (int)((1920 -
         * 1502.6)/2) = 208 and offsetY = 0. For 1080x1920 (ratio 0.5625), scale = 3.375, offsetX =
         * (int)(-540.0) = -540 and offsetY = (int)((1920 - 1552.5)/2) = 183.
         */
        public void setSize(int width, int height) {
            synchronized (holder) {
                if (((double) width / height) >= (320. / 460)) {
                    scale = height * 1.0 / 460;
                    offsetX = (int) ((width - scale * 640) / 2);
                    offsetY = 0;
                } else {
                    scale = width * 1.0 / 320;
                    offsetX = (int) ((-scale * 320) / 2);
                    offsetY = (int) ((height - scale * 460) / 2);
                }
                // Runs inside the lock so the render loop, which draws under the same lock, never
                // sees sprites half rescaled.
                layoutSprites();
            }
        }

        /**
         * Not locked; run tests this at the top of each loop pass and again inside the lock before
         * drawing.
         */
        public void setRunning(boolean isRunning) {
            running = isRunning;
        }

        /**
         * Any touch, including moves and lifts, sets state 1 and so resumes a paused game; only
         * ACTION_DOWN is handled further. Button boxes span 55-71% of the height: the right button
         * covers 60-80% of the width and the left covers 20% up to but not including 40%. On
         * 1080x1920 the right box is x 648-864 and y 1056-1363.2.
         */
        boolean handleTouch(MotionEvent event) {
            synchronized (holder) {
                if (state != 1) {
                    setState(1);
                }

                double touchX = event.getX();
                double touchY = event.getY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // During normal play a tap only records the aim point, in screen pixels, for
                    // the next updateFrame.
                    if (!lost && !won) {
                        aimPoint = new double[]{touchX, touchY};
                        aimPending = true;
                    }
                    // Right button on the fail panel: clears the flag, also records the tap as aim
                    // input, allows the panel callback again and calls
                    // ArcadeActivity.continueGame.
                    if (lost && touchX >= (0.6 * screenWidth) &&
                            touchX <= (0.8 * screenWidth) &&
                            touchY >= (0.55 * screenHeight) &&
                            touchY <= (0.71 * screenHeight)) {
                        lost = false;
                        aimPoint = new double[]{touchX, touchY};
                        aimPending = true;
                        dialogShown = false;
                        ArcadeActivity.continueGame();
                    }
                    // Left button on the fail panel closes the activity through the static
                    // context.
                    if (lost && touchX >= (0.2 * screenWidth) &&
                            touchX < (0.4 * screenWidth) &&
                            touchY >= (0.55 * screenHeight) &&
                            touchY <= (0.71 * screenHeight)) {
                        lost = false;
                        dialogShown = false;
                        ((ArcadeActivity) appContext).finish();
                    }
                    // Right button on the complete panel works like retry, clearing won instead of
                    // lost.
                    if (won && touchX >= (0.6 * screenWidth) &&
                            touchX <= (0.8 * screenWidth) &&
                            touchY >= (0.55 * screenHeight) &&
                            touchY <= (0.71 * screenHeight)) {
                        won = false;
                        aimPoint = new double[]{touchX, touchY};
                        aimPending = true;
                        dialogShown = false;
                        ArcadeActivity.continueGame();
                    }
                    if (won && touchX >= (0.2 * screenWidth) &&
                            touchX < (0.4 * screenWidth) &&
                            touchY >= (0.55 * screenHeight) &&
                            touchY <= (0.71 * screenHeight)) {
                        won = false;
                        dialogShown = false;
                        ((ArcadeActivity) appContext).finish();
                    }
                }
            }
            return true;
        }

        /**
         * Only a running game is paused; state 4 and an already paused state stay as they are.
         */
        public void pause() {
            synchronized (holder) {
                if (state == 1) {
                    setState(2);
                }
            }
        }

        /**
         * Forces the paused state before loading, then the board rebuilds its sprites from
         * sprites, whose indices are fixed by creation order in newSprite.
         */
        public synchronized void restoreState(Bundle map) {
            synchronized (holder) {
                setState(2);
                board.restoreState(map, sprites);
                levelManager.restoreState(map);
            }
        }

        public void setSurfaceReady(boolean isReady) {
            synchronized (holder) {
                surfaceReady = isReady;
            }
        }

        /**
         * The level manager is reset before the new board is built from it, then the shared score
         * is cleared.
         */
        public void reset() {
            synchronized (holder) {
                levelManager.reset();
                board = new GameBoard(gridBubbles, queueBubbles, compressor,
                        launcherDrawable, soundManager, levelManager);
                AppState.getInstance().resetScore();
            }
        }

        public boolean isSurfaceReady() {
            synchronized (holder) {
                return surfaceReady;
            }
        }

        /**
         * Frees everything under the lock so no frame can draw during teardown. drawing goes false
         * first, so a frame that runs afterwards returns at once in drawGame; the static flags are
         * cleared last.
         */
        public void release() {
            synchronized (holder) {
                drawing = false;

                paint = null;

                topLineBitmap.recycle();
                topLineBitmap = null;

                bottomLineBitmap.recycle();
                bottomLineBitmap = null;

                botAddBitmap.recycle();
                botAddBitmap = null;

                typeface = null;

                homeBitmap.recycle();
                homeBitmap = null;
                retryBitmap.recycle();
                retryBitmap = null;
                nextBitmap.recycle();
                nextBitmap = null;

                backgroundBitmap.recycle();
                backgroundBitmap = null;

                resultPanelBitmap.recycle();
                resultPanelBitmap = null;

                bitmapBounds = null;
                screenRect = null;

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

                compressorBitmap.recycle();
                compressorBitmap = null;

                compressorBodyBitmap.recycle();
                compressorBodyBitmap = null;

                // Recycles each sprite's scaled bitmap before the references are dropped; at scale
                // 1 this is the source bitmap already recycled above.
                for (int i = 0; i < gridBubbles.length; i++) {
                    gridBubbles[i].bitmap.recycle();
                }
                for (int i = 0; i < queueBubbles.length; i++) {
                    queueBubbles[i].bitmap.recycle();
                }
                compressor.bitmap.recycle();
                compressorBody.bitmap.recycle();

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

                compressor.bitmap = null;
                compressor = null;

                compressorBody.bitmap = null;
                compressorBody = null;

                sprites = null;

                // The sound manager is released before its reference is dropped.
                soundManager.release();
                soundManager = null;

                levelManager = null;
                board = null;

                won = false;
                lost = false;
            }
        }

        /**
         * Frame pacing: sleep = 20 + lastFrameTime - now. With the last frame starting at 1000 and
         * now at 1007, it sleeps 13 ms; a frame that took 20 ms or more gets no sleep. An
         * interrupt just cuts the sleep short.
         */
        @Override
        public void run() {
            while (running) {
                long frameStart = System.currentTimeMillis();
                long sleepTime = FRAME_DELAY_MS + lastFrameTime - frameStart;
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();

                Canvas canvas = null;
                try {
                    // continue still passes through finally, but canvas is null there, so nothing
                    // is unlocked.
                    if (!isSurfaceReady()) {
                        continue;
                    }
                    canvas = holder.lockCanvas(null);
                    if (canvas != null) {
                        synchronized (holder) {
                            // running and state are checked again under the lock. State 4 skips
                            // both update and draw, and state 2 redraws the last game frame
                            // without advancing it.
                            if (running && state != 4) {
                                if (state == 1) {
                                    updateFrame();
                                }
                                drawGame(canvas);
                            }
                        }
                    }
                } finally {
                    if (canvas != null) {
                        // Posting in finally releases the locked canvas even when drawing throws,
                        // so the next lockCanvas call can succeed.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}

/*
 * Replaces every SurfaceView in the tests. Its holder gives each lockCanvas call a Canvas over one
 * fixed bitmap and counts each posted frame, and the tests use that count to measure frame time
 * and to wait for drawing.
 */
package com.ralvirio.classiceggshooter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView shadow whose holder hands out a Canvas on a Bitmap, so that the views' render
 * threads run their real loop: created() and changed() fire the holder's callbacks as a device
 * does.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceViewShadow extends ShadowSurfaceView {
	/**
	 * Volatile because the render thread posts frames while the test thread reads the count.
	 */
	private volatile int frames = 0;
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		// Always 320 × 470, whatever size sized() reports; the tests never read its pixels.
		private final Bitmap surface = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// A new Canvas for each frame over the same bitmap, so no canvas state carries from
			// one frame to the next.
			return new Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Each post counts as one frame, and frames() reports the total.
			frames++;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public int frames() {
		return frames;
	}

	/**
	 * Makes the surface ready and sized, as a device does, and waits for the frames that a user
	 * sees before touching.
	 */
	public void sized(int width, int height) throws InterruptedException {
		// Fires surfaceCreated first and then the size change, the order a device uses.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, width, height);
		int sizedAt = frames;
		// Two frames after sizing mean the view has drawn, so the board's scale and offsets are
		// set before a test touches. It gives up silently after about 10 seconds.
		for (int i = 0; i < 1000 && frames < sizedAt + 2; i++) {
			Thread.sleep(10);
		}
	}
}

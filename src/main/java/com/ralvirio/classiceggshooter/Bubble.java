/*
 * A sprite slot: an id fixed at construction, and a bitmap field that its view sets and may
 * replace.
 */
package com.ralvirio.classiceggshooter;

import android.graphics.Bitmap;

/**
 * A sprite: one image, scaled by its view, with the id that is its place in the view's sprite
 * list.
 */
public class Bubble {
	public final int id;
	public Bitmap bitmap;

	public Bubble(int id) {
		this.id = id;
	}
}

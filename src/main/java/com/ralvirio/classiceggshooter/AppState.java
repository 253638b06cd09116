/*
 * One score for the whole process, held by a single eagerly built instance; reading, adding and
 * resetting are all synchronized, so render threads and the UI thread see one value.
 */
package com.ralvirio.classiceggshooter;

/**
 * The score, one for the whole app. It is kept across boards: the boards add to it and the
 * views show it.
 */
public class AppState {
	private static final AppState instance = new AppState();
	private int score = 0;

	public static AppState getInstance() {
		return instance;
	}

	public synchronized int getScore() {
		return score;
	}

	public synchronized void addScore(int points) {
		score += points;
	}

	public synchronized void resetScore() {
		score = 0;
	}
}

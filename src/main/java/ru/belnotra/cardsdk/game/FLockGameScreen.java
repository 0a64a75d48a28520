package ru.belnotra.cardsdk.game;

import java.io.Serializable;

/**
 * Phase that locks (true) or unlocks (false) the game screen through the game listener.
 */
public class FLockGameScreen implements Runnable, Serializable {

	private static final long serialVersionUID = -6051372470155896733L;

	private final GameManager gameManager;

	private final boolean lock;

	public FLockGameScreen(GameManager gameManager, boolean lock) {
		this.gameManager = gameManager;
		this.lock = lock;
	}

	@Override
	public void run() {
		gameManager.getGameListener().lockGameScreen(lock);
	}

}

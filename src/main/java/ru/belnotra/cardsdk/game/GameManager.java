/*
 * Base class for a card game's core, which runs queued game steps ("fazes", plain Runnables) on
 * one dedicated background thread. Callers add steps with pushFaze or insertToTopFaze and then
 * call notifyGameThread. GameThread takes the steps in order from the front of stackFaze and
 * sleeps on lockGameThread while the queue is empty. AnimateAction lets a step block on that same
 * lock until an animation reports it has finished. init must run before steps are queued or the
 * screen is locked, because it creates the queue and the lock and unlock steps, and
 * startGameThread only starts a thread after onStart has set start.
 */
package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;

/**
 * GameManager.java
 */
public abstract class GameManager implements Serializable {

	private static final String TAG = "GameManager";

	private static final long serialVersionUID = 329888630848111805L;

	public static final int START_TYPE_NEW = 0;

	public static final int START_TYPE_RESTART = 2;

	private transient Controller controller;

    protected Stack<Runnable> stackFaze;

	private transient GameThread gameThread;

	private PackOfCards pOfC;

	private transient FLockGameScreen fLockGameScreen;

	private transient FLockGameScreen fUnlockGameScreen;

	private transient boolean start;

	private transient boolean pause;

	private boolean lockScreen;

	/**
	 * Queued by doRefreshDesignDeckOnGameThread: reloads card image ids for the configured deck
	 * design and redraws every smart. Any failure is only logged, so the game thread keeps
	 * running.
	 */
	private final class FRefreshDesignDeck implements Runnable, Serializable {

		private static final long serialVersionUID = 4476452266099095220L;

		@Override
		public void run() {
			Log.v(TAG, "FRefreshDesignDeck Run");

			try {
				ArrayList<Smart> smarts = new ArrayList<Smart>();
				smarts.addAll(getSmartsMap().values());
				getPackOfCards().refreshImagesId(getGameConfig().getDesignDeck(), 0);
				getGameListener().refreshCardContainer(smarts);
			} catch (Throwable e) {
				Log.e(TAG, "FRefreshDesignDeck error");
			}
		}

	}

	/**
	 * Passed along with animations to the listener. The game thread calls pause to wait, and the
	 * UI side calls run when the animation ends, which sets endAnimate and wakes the waiting
	 * thread.
	 */
	public static final class AnimateAction implements Runnable {
		private int result = 0;
        private int animate = 0;
		private boolean banAnimate;
		private boolean pauseGame;
		private boolean endAnimate = false;
		private GameManager gameManager;

		public AnimateAction(GameManager gameManager) {
			this.gameManager = gameManager;
		}

		public void setEndAnimate(boolean endAnimate) {
			this.endAnimate = endAnimate;
		}

		public void pause() {

			GameThread gameThread = gameManager.getGameThread();

			// Returns at once if there is no live thread or the animation has already ended, so an
			// animation that finishes before pause is called does not block the game thread.
			if ((gameThread != null) && !gameThread.cancel && !endAnimate) {
				pauseGame = true;

				if (!this.endAnimate) {

					// The loop rechecks pauseGame because notifyGameThread wakes every waiter on
					// the same lock. It is checked again under the lock, so a resume that comes
					// just before the wait is not missed.
					while (pauseGame && !gameThread.cancel) {
						try {
							synchronized (gameThread.lockGameThread) {
								if (pauseGame && !gameThread.cancel)
									gameThread.lockGameThread.wait();
							}
						} catch (Throwable e) {
							Log.e(TAG, "pause error ", e);
						}
					}
				}
			}
		}

		public void resume() {
			GameThread gameThread = gameManager.getGameThread();

			if ((gameThread != null) && !gameThread.cancel) {
				synchronized (gameThread.lockGameThread) {
					pauseGame = false;
					try {
						gameThread.lockGameThread.notifyAll();
					} catch (Throwable e) {
						Log.e(TAG, "resume error ", e);
					}
				}
			}
		}

		/**
		 * Reports 0 when animation is banned or the thread is missing or cancelled, so callers
		 * skip animating during shutdown.
		 */
		public int getAnimate() {
			GameThread gameThread = gameManager.getGameThread();
			boolean cancel = (gameThread == null) || gameThread.cancel;
			return ((this.banAnimate) || (cancel)) ? 0 : animate;
		}

		public void setAnimate(int animate) {
			this.animate = animate;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public void setBanAnimate(boolean banAnimate) {
			this.banAnimate = banAnimate;
		}

		public boolean isBanAnimate() {
			return banAnimate;
		}

		public void run() {
			endAnimate = true;
			resume();
		}
	}

	/**
	 * stackFaze is a Stack but is used as a first-in, first-out queue: pushFaze appends to the
	 * end, and this thread takes element 0.
	 */
	public static final class GameThread extends Thread {

		boolean cancel = false;
		Object lockGameThread = new Object();
		/** Set under lockGameThread by notifyGameThread. */
		boolean notified = false;

		private GameManager gameManager;

		public GameThread(GameManager gameManager) {
			super();
			this.gameManager = gameManager;
		}

		@Override
		public void run() {
			Log.d(TAG, "run thread game");
			Stack<Runnable> stackFaze = gameManager.getStackFaze();
			try {
				// An empty queue parks the thread on lockGameThread. A notify sent during the 50
				// ms sleep is not lost, because the notifier cannot take the lock until wait
				// releases it. One sent after the empty check but before the lock was taken is
				// kept in notified, so the thread looks at the queue again instead of waiting.
				while (!cancel) {
					if (stackFaze.isEmpty()) {
						synchronized (lockGameThread) {
							Thread.sleep(50);
							if (!notified && !cancel)
								lockGameThread.wait();
							notified = false;
						}
					} else {
						// Taking the first element makes steps run in the order they were pushed,
						// and insertToTopFaze puts a step ahead of all the others.
						Runnable faze = stackFaze.firstElement();
						stackFaze.remove(0);
						Log.v(TAG, "faze run " + faze.getClass().getSimpleName());
						faze.run();
					}
				}
				Log.v(TAG, "faze cancel");
				// Reached only on a normal cancel. A step that throws skips this call, but finally
				// still marks the thread cancelled, so startGameThread will replace it.
				gameManager.onFinallyGameThread();
			} catch (Throwable t) {
				Log.e(TAG, "gameThread Throwable ", t);
			} finally {
				cancel = true;
			}
		}

		/**
		 * cancel is set before notifyAll, so both the idle loop and any paused AnimateAction see
		 * the flag when they wake and then leave their loops.
		 */
		public void cancelGameThread() {
			Log.v(TAG, "cancelGameThread");

			try {
				cancel = true;
				synchronized (lockGameThread) {
					lockGameThread.notifyAll();
				}
			} catch (Throwable e) {
				Log.e(TAG, "cancelGameThread erroe", e);
			}
		}

	}

	public abstract MoveLog getMoveLog();

	public abstract GameListener getGameListener();

	public abstract void setGameListener(GameListener gameListener);

	public abstract GameConfig getGameConfig();

	public abstract TreeMap<Integer, Smart> getSmartsMap();

	public abstract List<Card> getCardsAvailableForMove(Card taskCard,
			Card baseCard);

	public abstract void startGame(int startType);

	public abstract void move(int srcSmartId, int targetSmartId,
			List<Card> cards, boolean banAnimation);

	public abstract List<Card> getLastsCardOfSmart();

	public void onResume() {
		pause = false;
	}

	public void onPause() {
		pause = true;
	}

	public boolean isPause() {
		return pause;
	}

	/**
	 * @param lastCard
	 *            - последняя карта. которая лежит у совей смарты.
	 */
	public boolean checkLead(Card lastCard) {
		return false;
	}

	public Controller getController() {
		return controller;
	}

	/**
	 * reload is not used here. An existing stackFaze is kept because it is serialized with the
	 * manager, so queued steps survive a restore. The lock and unlock steps and the start and
	 * pause flags are transient and are rebuilt on each call.
	 */
	public void init(Controller ctrl, boolean reload) {
		Log.v(TAG, "init");
		controller = ctrl;
		if(this.stackFaze == null) {
            this.stackFaze = new Stack<Runnable>();
		}
		fLockGameScreen = new FLockGameScreen(this, true);
		fUnlockGameScreen = new FLockGameScreen(this, false);
		start = false;
		pause = false;
	}

	public Stack<Runnable> getStackFaze() {
		return stackFaze;
	}

	public GameThread getGameThread() {
		return gameThread;
	}

	protected void onFinallyGameThread() {
	}

	public void setPackOfCards(PackOfCards pOfC) {
		this.pOfC = pOfC;
	}

	public PackOfCards getPackOfCards() {
		return pOfC;
	}

	public void startGameThread() {
		Log.v(TAG, "startGameThread");

		// A cancelled old thread is woken and given up to 5 seconds to finish before its reference
		// is dropped, so it can leave its loop before a new thread starts taking from the same
		// queue.
		if ((gameThread != null) && gameThread.cancel) {
			notifyGameThread();
			try {
				gameThread.join(5000l);
				Log.v(TAG, "gameThread join ok");
			} catch (Exception t) {
				Log.e(TAG, "startGameThread error", t);
			}
			gameThread = null;
		}

		// Nothing starts until onStart has set start; onCreate and init clear it.
		if (((gameThread == null) || gameThread.cancel) && start) {
			Log.v(TAG, "gameThread create new thread");
			gameThread = new GameThread(this);
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.setName("Game thread");
			gameThread.start();
			// The wake-up makes the new thread check the queue for steps that were pushed before
			// it started.
			notifyGameThread();
		}
	}

	public void onUndoRedo(boolean redo) {
	}

	public RateService getRateService() {
		return null;
	}

	public void cancelGameThread() {
		Log.v(TAG, "cancelGameThread");
		if (gameThread != null) {
			gameThread.cancelGameThread();
		}
	}

	public Smart getSmartMove() {
		return null;
	}

	public void onStart() {
		start = true;
		pause = false;
	}

	/**
	 * Null steps are ignored here, but insertToTopFaze inserts whatever it is given.
	 */
	public void pushFaze(Runnable r) {
		if (r != null) {
			stackFaze.push(r);
		}
	}

	public void insertToTopFaze(Runnable r) {
		stackFaze.insertElementAt(r, 0);
	}

	public void doRefreshDesignDeckOnGameThread() {
		pushFaze(new FRefreshDesignDeck());
		notifyGameThread();
	}

	/**
	 * lockScreen is updated at once, even though the unlock step runs later on the game thread.
	 * resumeLockScreen reads this flag to reapply the last requested state.
	 */
	public void pushFazeUnlockGameScreen() {
		Log.d(TAG, "pushFazeUnlockGameScreen");
		lockScreen = false;
		pushFaze(fUnlockGameScreen);
	}

	public void runUnlockGameScreen() {
		Log.d(TAG, "runUnlockGameScreen");
		lockScreen = false;
		fUnlockGameScreen.run();
	}

	public void runLockGameScreen() {
		Log.d(TAG, "runLockGameScreen");
		lockScreen = true;
		fLockGameScreen.run();
	}

	public void resumeLockScreen() {
		Log.d(TAG, "resumeLockScreen");
		if(lockScreen) {
			fLockGameScreen.run();
		} else {
			fUnlockGameScreen.run();
		}
	}

	public void notifyGameThread() {
		if (gameThread != null) {
			synchronized (gameThread.lockGameThread) {
				// notified records the wake-up for a thread that is not yet waiting, as described
				// in GameThread.run.
				gameThread.notified = true;
				gameThread.lockGameThread.notifyAll();
			}
		}
	}

	public void onCreate() {
		start = false;
	}

}

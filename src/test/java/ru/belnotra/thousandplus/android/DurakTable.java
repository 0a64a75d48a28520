package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.activities.durak.DurakGamePager;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.android.game.durak.DurakGameManager;
import ru.belnotra.thousandplus.android.game.durak.DurakStatus;
import ru.belnotra.thousandplus.android.game.durak.PlayerSmart;

/**
 * The Durak table opened from the game list, played by the test as a user: it waits until the
 * game asks the user, and drags, taps or presses buttons.
 */
final class DurakTable {

	final DurakGamePager activity;

	final DurakGameScreenController gsc;

	DurakTable(DurakGamePager activity) {
		this.activity = activity;
		gsc = (DurakGameScreenController) AndroidController.getInstance().getGameScreenController(3);
	}

	/**
	 * Sets the Durak settings a user would choose, opens Durak from the game list and waits for
	 * the user's turn.
	 */
	static DurakTable open(int players, int animation) {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName() + "_preferences_durak", Context.MODE_PRIVATE).edit()
				.putString("player_size", String.valueOf(players))
				.putString("anim_move", String.valueOf(animation)).commit();
		DurakTable table = new DurakTable((DurakGamePager) GameDriver.openGame(3).get());
		table.waitInput();
		return table;
	}

	DurakGameManager gm() {
		return (DurakGameManager) gsc.getGameManager();
	}

	DurakStatus status() {
		return gm().getReferee().getStatus();
	}

	Smart smart(int id) {
		return gm().getSmartsMap().get(id);
	}

	/** The attack home; the defence home is the next id. */
	Smart home() {
		return smart(players() + 1);
	}

	Smart defence() {
		return smart(players() + 2);
	}

	Smart deck() {
		return gm().getDeckSmart();
	}

	Smart trash() {
		return gm().getTrashSmart();
	}

	int players() {
		int count = 0;
		for (Smart smart : gm().getSmartsMap().values()) {
			if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER) count++;
		}
		return count;
	}

	List<Card> hand() {
		return new ArrayList<Card>(smart(1).getCards());
	}

	static List<Integer> ids(Collection<Card> cards) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Card card : cards) ids.add(card.getId());
		return ids;
	}

	boolean roundDialog() {
		return activity.findViewById(R.id.gameDialogCont).getVisibility() == View.VISIBLE;
	}

	AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** The game thread has run all its fazes and waits for the next. */
	private boolean idleThread() {
		Thread thread = gm().getGameThread();
		if (thread == null || !thread.isAlive()) return true;
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (!frame.getClassName().equals("java.lang.Object")) {
				return thread.getState() == Thread.State.WAITING && frame.getClassName().endsWith("GameThread");
			}
		}
		return false;
	}

	/** The user's card play, bito/take/OK, the round dialog or a shown dialog waits for him. */
	boolean waiting() {
		return gm().getStackFaze().isEmpty() && idleThread()
				&& (!gsc.isLockScreen() || roundDialog() || dialog() != null);
	}

	void waitInput() {
		boolean[] seen = new boolean[1];
		assertTrue("the game waits for the user", GameDriver.idleUntil(() -> {
			boolean now = waiting();
			boolean twice = now && seen[0];
			seen[0] = now;
			return twice;
		}, 30));
	}

	boolean myMove() {
		return !gsc.isLockScreen() && !roundDialog() && dialog() == null && status().playerIdMove == 1;
	}

	boolean defending() {
		return status().playerIdStruggle == 1;
	}

	/** The blank the user's card goes on: the defence home when he defends, else the attack home. */
	Card target() {
		return gm().getLastsCardOfSmart().get(0);
	}

	/** A card of the hand the table takes now, or null. */
	Card legal() {
		for (Card card : hand()) {
			List<Card> cards = gsc.getCardsAvailableForMove(card, target());
			if (cards != null && !cards.isEmpty()) return card;
		}
		return null;
	}

	/** Drags the card's view over the target's blank view and lets go. */
	void drag(Card card) {
		View view = (View) card.getTag();
		View blank = (View) target().getTag();
		int[] from = new int[2];
		int[] to = new int[2];
		view.getLocationOnScreen(from);
		blank.getLocationOnScreen(to);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE,
				5 + to[0] - from[0], 5 + to[1] - from[1], 0));
		idle();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP,
				5 + to[0] - from[0], 5 + to[1] - from[1], 0));
		idle();
	}

	void tap(Card card) {
		((View) card.getTag()).performClick();
		idle();
	}

	/** The first screen button: bito, OK or take, whichever the game shows; null when hidden. */
	CharSequence button() {
		ListMenuItem item = (ListMenuItem) activity.getScreenMenu().getAdapter().getItem(0);
		return item.isVisible() ? item.getDisplayName() : null;
	}

	void press(int position) {
		GridView grid = activity.getScreenMenu();
		ListAdapter adapter = grid.getAdapter();
		grid.performItemClick(grid.getChildAt(position), position, adapter.getItemId(position));
		idle();
	}

	void okRound() {
		activity.findViewById(R.id.leftButton).performClick();
		idle();
	}

	/** Opens the list menu with the menu key and picks the item of that id. */
	void menu(int id) {
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		idle();
		GridView list = findGrid(dialog().getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) {
				list.performItemClick(list.getChildAt(i), i, id);
			}
		}
		GameDriver.idleUntil(() -> false, 1);
	}

	private static GridView findGrid(View view) {
		if (view instanceof GridView) return (GridView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				GridView grid = findGrid(group.getChildAt(i));
				if (grid != null) return grid;
			}
		}
		return null;
	}

	/**
	 * One step of a plain user: beats with the first card that may beat, else takes; attacks with
	 * the first legal card on an empty table, else says bito or enough; agrees to the round's end.
	 */
	void step() {
		if (roundDialog()) {
			okRound();
		} else if (myMove()) {
			Card card = legal();
			if (card != null && (defending() || home().getCardsSize() == 0)) {
				tap(card);
			} else {
				press(0);
			}
		}
		waitInput();
	}

	/** Plays plain steps, game after game, until the condition holds. */
	void playUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			if (condition.getAsBoolean()) return;
			if (dialog() != null) {
				dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				waitInput();
			} else {
				step();
			}
		}
		throw new AssertionError("the state never came");
	}

	/** The card of that id: rank * 10 + suit (suits 1 spades, 2 clubs, 3 diamonds, 4 hearts). */
	Card card(int id) {
		return gm().getPackOfCards().getCard(id);
	}

	/** Takes the cards from wherever they lie and gives them to the smart. */
	void give(Smart to, List<Card> cards) {
		for (Card card : cards) {
			smart(card.getWhose()).removeCard(card);
			to.addCard(card);
		}
	}

	/**
	 * Lays out a position while the game waits for the user's card: the players hold the cards named,
	 * the others lie in the deck, or in the trash when there is no deck; the table is empty,
	 * hearts are trumps, mover attacks (or defends, when he is the defender).
	 */
	void arrange(boolean deck, int mover, int defender, int[]... hands) {
		playUntil(this::myMove);
		List<Card> all = new ArrayList<Card>();
		for (Smart smart : gm().getSmartsMap().values()) all.addAll(smart.getCards());
		give(deck ? deck() : trash(), all);
		for (int i = 0; i < hands.length; i++) {
			List<Card> cards = new ArrayList<Card>();
			for (int id : hands[i]) cards.add(card(id));
			give(smart(i + 1), cards);
		}
		DurakStatus status = status();
		status.suitTrump = 4;
		status.playerIdBeginRound = status.playerIdBeginDrawing = status.playerIdMove = mover;
		status.playerIdStruggle = defender;
		for (int id = 1; id <= players(); id++) ((PlayerSmart) smart(id)).setResponseCode(0);
		gsc.fillCardCont(gm().getSmartsMap().values(), null);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}

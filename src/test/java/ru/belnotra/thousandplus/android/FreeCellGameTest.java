/*
 * Plays FreeCell through the app under Robolectric. Each test opens the game from row 4 of the
 * game list, changes the model with put or the screen with taps, drags and menu clicks, and checks
 * piles, texts and dialogs. The controller, config and manager are looked up under id 5 in the
 * shared AndroidController, so they outlive a single activity until createInstance replaces them.
 * Every action that starts a move ends in settle, because both the game thread and the UI thread
 * work on it.
 */
package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.FreeCellGameScreenController;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameManager;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;

/**
 * FreeCell played from the game list, a test per job of the game. Piles: columns 1..8, free
 * cells 9..12, homes 13..16. Cards: type * 10 + suit (1 spades, 2 clubs, 3 diamonds, 4 hearts).
 */
@RunWith(RobolectricTestRunner.class)
public class FreeCellGameTest {

	/**
	 * Replaced by each open; lay and the tests pause, resume or destroy it.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() {
		// the deal is laid at once; moves still fly
		config().getSharedPreferences().edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.config_key_anim_dealing), "0").commit();
	}

	/**
	 * The settings of the game under id 5; setUp writes the deal animation into its preferences.
	 */
	private static GameConfig config() {
		return AndroidController.getInstance().getConfiguration().getGameConfig(5);
	}

	/**
	 * Looked up again on every call, so after createInstance it returns the new manager.
	 */
	private static FreeCellGameManager manager() {
		return (FreeCellGameManager) AndroidController.getInstance().getGameScreenController(5).getGameManager();
	}

	/**
	 * The pile of that id: columns 1..8, free cells 9..12 and homes 13..16.
	 */
	private static Smart smart(int id) {
		return manager().getSmartsMap().get(id);
	}

	/**
	 * A card from the manager's pack; its getWhose tells which pile holds it now.
	 */
	private static Card card(int id) {
		return manager().getPackOfCards().getCard(id);
	}

	/**
	 * Opens row 4 of the game list, then waits until the deal is laid on screen and unlocked.
	 */
	private void open() {
		screen = GameDriver.openGame(4);
		settle();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	/** Waits until the game thread idles with the screen drawn and unlocked. */
	private void settle() {
		// Holds when the game thread waits with no fazes pending, the main looper is idle, the
		// screen is unlocked and all 17 card containers exist. After 20 s the assert fails the
		// test.
		assertTrue(GameDriver.idleUntil(() -> {
			Thread thread = manager().getGameThread();
			FreeCellGameScreenController gsc = (FreeCellGameScreenController) AndroidController.getInstance().getGameScreenController(5);
			return thread != null && thread.getState() == Thread.State.WAITING && manager().getStackFaze().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle() && !gsc.isLockScreen()
					&& gsc.getGameScreen().getCardContainers().size() == 17;
		}, 20));
	}

	/**
	 * Down time and event time are both now; x and y are relative to the view.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Down and up at the same point with no move in between, which the card view takes as a tap.
	 */
	private static void tap(Card card) {
		View view = (View) card.getTag();
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
	}

	/**
	 * Runs two taps back to back with no looper run between them; settle then lets the move
	 * finish.
	 */
	private void doubleTap(int cardId) {
		tap(card(cardId));
		tap(card(cardId));
		settle();
	}

	/** Drags the card onto the view of target, slowly enough not to count as a tap. */
	private void drag(Card card, Card target) {
		View view = (View) card.getTag();
		int[] from = new int[2];
		int[] to = new int[2];
		view.getLocationOnScreen(from);
		((View) target.getTag()).getLocationOnScreen(to);
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		// The offset is the difference of the two screen positions, so the touch lands at 5,5
		// inside the target. For example, from 100,40 to 300,40 it gives x = 205 and y = 5.
		touch(view, MotionEvent.ACTION_MOVE, 5 + to[0] - from[0], 5 + to[1] - from[1]);
		// Holds the card for about a second before the release, so the gesture reads as a drag.
		GameDriver.idleUntil(() -> false, 1);
		touch(view, MotionEvent.ACTION_UP, 5 + to[0] - from[0], 5 + to[1] - from[1]);
		settle();
	}

	/** Lays the cards on the pile in the model. */
	private static void put(int smartId, int... cardIds) {
		// Takes each card off the pile its getWhose names, turns it face up and puts it on top of
		// the pile; the screen is not redrawn.
		for (int id : cardIds) {
			Card card = card(id);
			smart(card.getWhose()).removeCard(card);
			card.setAttr(Card.FLAG_FACE, true);
			smart(smartId).addCard(card);
		}
	}

	/** Lays the cards on the pile and has the screen redraw the game, as after a pause. */
	private void lay(int smartId, int... cardIds) {
		put(smartId, cardIds);
		// Pausing and resuming makes the activity redraw from the model; settle waits for that
		// redraw to finish.
		screen.pause().resume();
		settle();
	}

	private GridView screenMenu() {
		return (GridView) screen.get().findViewById(R.id.downGrid);
	}

	private void clickScreenMenu(int itemId) {
		// Only the id picks the item, since the view is null and the position is 0.
		screenMenu().performItemClick(null, 0, itemId);
		// Gives the UI a second to act, because no state is awaited here.
		GameDriver.idleUntil(() -> false, 1);
	}

	/** Taps item itemId (1 new game, 2 restart, 3 settings, 4 statistics, 5 help, 6 change game). */
	private void clickListMenu(int itemId) {
		clickScreenMenu(4);
		// The list menu opens as an alert dialog whose view is a grid, and item itemId sits at
		// position itemId - 1.
		GridView list = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		list.performItemClick(null, itemId - 1, itemId);
		GameDriver.idleUntil(() -> false, 1);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** The cards of piles first..last, pile by pile. */
	private static List<Integer> piles(int first, int last) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int id = first; id <= last; id++) {
			for (Card card : smart(id).getCards()) {
				ids.add(card.getId());
			}
			// A 0 closes each pile, so moving a card to another pile changes the list. For
			// example, pile 1 holding 141 and 32 with pile 2 empty gives [141, 32, 0, 0].
			ids.add(0);
		}
		return ids;
	}

	private static Map<Integer, CardContainer> containers() {
		return AndroidController.getInstance().getGameScreenController(5).getGameScreen().getCardContainers();
	}

	@Test
	public void opensANewNumberedDeal() {
		open();
		int[] sizes = new int[8];
		for (int column = 1; column <= 8; column++) {
			sizes[column - 1] = containers().get(column).getChildCount();
			assertEquals(smart(column).getCardsSize(), sizes[column - 1]);
			for (Card card : smart(column).getCards()) {
				assertTrue(card.isAttr(Card.FLAG_FACE));
			}
		}
		// All 52 cards are dealt face up as 7,7,7,7,6,6,6,6, and each column's view count matches
		// its cards.
		assertEquals("[7, 7, 7, 7, 6, 6, 6, 6]", Arrays.toString(sizes));
		assertTrue(manager().getDealNumber() > 0);
	}

	@Test
	public void movesByDoubleTapTapAndDragAndRefusesAnIllegalMove() {
		open();
		// 134 is the king of hearts. Laid on column 1, it has no home to go to, so a double tap
		// sends it to the first free cell, 9.
		lay(1, 134);
		doubleTap(134);
		assertEquals("no home takes a king: the first free cell", 9, card(134).getWhose());

		// A tap on the top card of column 2 and then on the blank of cell 10 moves that card
		// there.
		Card tapped = smart(2).getLastCard();
		((View) tapped.getTag()).performClick();
		((View) smart(10).getBlankCard().getTag()).performClick();
		settle();
		assertEquals(10, tapped.getWhose());

		Card dragged = smart(3).getLastCard();
		drag(dragged, smart(11).getBlankCard());
		assertEquals(11, dragged.getWhose());

		// Dropping a card on the king in cell 9 fails. The card stays visible in column 4, and the
		// column's views still match its cards.
		Card refused = smart(4).getLastCard();
		drag(refused, card(134));
		assertEquals("a free cell holds one card", 4, refused.getWhose());
		assertEquals(View.VISIBLE, ((View) refused.getTag()).getVisibility());
		assertEquals(smart(4).getCardsSize(), containers().get(4).getChildCount());
	}

	@Test
	public void aTapOnAnotherCardAWhileAgoLeavesADoubleTapWhole() {
		open();
		// The ace of spades is laid on column 1. A tap on another card two seconds earlier must
		// not pair with the first tap of the double tap.
		lay(1, 141);
		tap(smart(2).getLastCard());
		GameDriver.idleUntil(() -> false, 2);
		doubleTap(141);
		assertEquals("an ace goes home", 13, card(141).getWhose());
	}

	@Test
	public void showsTheDealNumberAndTheCardsLeft() {
		open();
		assertEquals("Раздача №" + manager().getDealNumber(), text(R.id.dealNumber_text));
		// Counts the cards not yet home: 52 at the deal and 51 once the ace is home.
		assertEquals("Осталось карт: 52", text(R.id.remainsCards_text));
		lay(1, 141);
		doubleTap(141);
		assertEquals("an ace goes home", 13, card(141).getWhose());
		assertEquals("Осталось карт: 51", text(R.id.remainsCards_text));
	}

	/** Lays all cards but the king of hearts home and sends it after them with a double tap. */
	private void win() {
		// Each suit goes to home 12 + suit, ace (rank 14) first and then from 2 upward. Hearts
		// stop at the queen, so 51 cards lie home and the double tap on the king of hearts ends
		// the game.
		for (int suit = 1; suit <= 4; suit++) {
			put(12 + suit, 140 + suit);
			for (int type = 2; type <= (suit == 4 ? 12 : 13); type++) {
				put(12 + suit, type * 10 + suit);
			}
		}
		lay(1, 134);
		doubleTap(134);
		// Waits up to 10 s for the won-game dialog, which is known by its winning field.
		assertTrue(GameDriver.idleUntil(() -> dialog() != null && dialog().isShowing()
				&& dialog().findViewById(R.id.winning) != null, 10));
	}

	@Test
	public void winningShowsTheWonGameDialogWithNewGameAndExit() {
		open();
		int deal = manager().getDealNumber();
		win();
		assertEquals("Игра окончена. Вы выиграли!", shadowOf(dialog()).getTitle().toString());
		// One game played and won gives 1, 1 and 100%. The positive button then deals a game with
		// a new number and all 52 cards left.
		assertEquals("1", dialogText(R.id.total_game));
		assertEquals("1", dialogText(R.id.winning));
		assertEquals("100%", dialogText(R.id.winning_percentage));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Осталось карт: 52", text(R.id.remainsCards_text));
		assertNotEquals(deal, manager().getDealNumber());

		// A second win counts 2; the negative button finishes the activity.
		win();
		assertEquals("2", dialogText(R.id.winning));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(GameDriver.idleUntil(() -> screen.get().isFinishing(), 5));
	}

	@Test
	public void undoesAndRedoesMoves() {
		open();
		lay(1, 134);
		doubleTap(134);
		// After one move, undo (2) is enabled and redo (3) is not. Undo puts the king back on
		// column 1, and redo returns it to cell 9 with one view there.
		assertTrue(((MenuAdapter) screenMenu().getAdapter()).getItemOnId(2).isEnable());
		assertFalse(((MenuAdapter) screenMenu().getAdapter()).getItemOnId(3).isEnable());
		clickScreenMenu(2);
		settle();
		assertEquals(card(134), smart(1).getLastCard());
		assertTrue(((MenuAdapter) screenMenu().getAdapter()).getItemOnId(3).isEnable());
		clickScreenMenu(3);
		settle();
		assertEquals(9, card(134).getWhose());
		assertEquals(1, containers().get(9).getChildCount());
	}

	@Test
	public void newGameAndRestartAskWhileAGameRuns() {
		open();
		int deal = manager().getDealNumber();
		// Records the dealt layout before a move. Restart, once confirmed, must bring back the
		// same number and layout; new game draws another number.
		List<Integer> dealt = piles(1, 8);
		doubleTap(smart(1).getLastCard().getId());
		clickListMenu(2);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(deal, manager().getDealNumber());
		assertEquals(dealt, piles(1, 8));
		clickListMenu(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNotEquals(deal, manager().getDealNumber());
	}

	@Test
	public void aChangedSettingReachesTheGame() {
		open();
		clickListMenu(3);
		// The settings activity started from the list menu comes to the front while the game
		// screen pauses.
		ActivityController<? extends Activity> settings = GameDriver.startNext(screen.get());
		screen.pause();
		// The orientation preference is set to "0"; once settings pause and the game screen
		// resumes, it must request landscape.
		PreferenceFragment page = (PreferenceFragment) settings.get().getFragmentManager()
				.findFragmentById(R.id.realtabcontent);
		((ListPreference) page.findPreference(settings.get().getString(R.string.config_key_orientation))).setValue("0");
		settings.pause();
		screen.resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
	}

	@Test
	public void statisticsCountGamesAndReset() {
		open();
		clickListMenu(4);
		// The game just opened counts as one played and none won. Reset asks first, and the
		// positive button brings the total to 0.
		assertEquals("1", dialogText(R.id.solit_stats_total_game));
		assertEquals("0%", dialogText(R.id.solit_stats_winning_percentage));
		dialog().findViewById(R.id.reset_button).performClick();
		GameDriver.idleUntil(() -> false, 1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(GameDriver.idleUntil(() -> dialog().findViewById(R.id.solit_stats_total_game) != null
				&& dialogText(R.id.solit_stats_total_game).equals("0"), 5));
	}

	@Test
	public void showsHelpAndChangesTheGame() {
		open();
		int deal = manager().getDealNumber();
		clickListMenu(5);
		// Help shows as a dialog message, which the test dismisses before going on.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Свободная ячейка — пасьянс"));
		dialog().dismiss();
		// Change game starts the game list and finishes the screen. Opening again in the same
		// process finds the deal as it was left.
		clickListMenu(6);
		assertEquals(SelectGameScreen.class.getName(),
				shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		open();
		assertEquals("back from the list: the game as it was left", deal, manager().getDealNumber());
	}

	@Test
	public void leavingSavesTheGameAndComingBackRestoresIt() {
		open();
		doubleTap(smart(1).getLastCard().getId());
		int deal = manager().getDealNumber();
		List<Integer> piles = piles(1, 17);
		// Kept so the test can wait until the game thread ends after destroy.
		Thread thread = manager().getGameThread();
		// to the background, where the system may end the process
		screen.pause().saveInstanceState(new Bundle()).stop().destroy();
		// The old game thread must end before a new controller instance is created.
		assertTrue(GameDriver.idleUntil(() -> !thread.isAlive(), 5));

		// a new process: nothing is left in memory
		AndroidController.createInstance(RuntimeEnvironment.getApplication());
		// With the controller new, the deal, piles 1..17 and the enabled undo must come back from
		// the state saved on leaving.
		open();
		assertEquals(deal, manager().getDealNumber());
		assertEquals(piles, piles(1, 17));
		assertTrue(((MenuAdapter) screenMenu().getAdapter()).getItemOnId(2).isEnable());
	}

}

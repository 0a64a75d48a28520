/*
 * Drives Klondike (game 2) through its real screen under Robolectric. A test opens the game, may
 * arrange cards straight in the manager's smarts and redraw them with a controller pause and
 * resume, then acts through touches, menu grid clicks and dialog buttons and checks piles, the
 * face-up attribute 2 and the texts shown. Each action ends in settle, which queues a Mark phase
 * on the game thread and waits until it has run with the screen unlocked and no phases left.
 * Settings are written to game 2's preferences before the game opens or before a new game is
 * started from the menu.
 */
package ru.belnotra.thousandplus.android.activities.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.GameDriver;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;
import ru.belnotra.thousandplus.android.activities.SettingsScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.SolitaireGameScreenController;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameManager;

/**
 * Klondike played from the game list: one test per job of the game, then the rules they rest
 * on. Smart ids: homes 1..4, tableau piles 5..11, stock 12, waste 13.
 */
@RunWith(RobolectricTestRunner.class)
public class SolitaireTest {

	private static final int STOCK = 12, WASTE = 13;

	private ActivityController<? extends Activity> activity;
	private SolitaireGameScreenController gsc;
	private SolitaireGameManager manager;
	/**
	 * The face-down card that onHiddenCards leaves under its placed card; tests check that moving
	 * the card above turns it face up and that undo turns it down again.
	 */
	private Card hidden;

	@Test
	public void opensANewDeal() {
		open();
		// Tableau piles 5..11 hold 1..7 cards, and only each pile's top card is face up.
		for (int pile = 0; pile < 7; pile++) {
			List<Card> cards = cards(5 + pile);
			assertEquals(pile + 1, cards.size());
			for (Card card : cards) {
				assertEquals(card == last(5 + pile), card.isAttr(2));
				assertTrue(view(card).isShown());
			}
		}
		// 52 cards less the 28 on the tableau leaves 24 face down in the stock.
		assertEquals(24, cards(STOCK).size());
		assertFalse(last(STOCK).isAttr(2));
		assertEquals(0, cards(WASTE).size() + cards(1).size());
	}

	@Test
	public void movesCardsByDragTapAndDoubleTapAndRefusesIllegalMoves() {
		open();
		// A legal drag (black seven on red eight), a refused drag (six on an ace), a move made by
		// tapping the card and then the target, and a double tap that sends the ace to the first
		// home.
		Card aceHearts = place(14, 4, 5), eightHearts = place(8, 4, 6), sevenClubs = place(7, 2, 7);
		Card sixDiamonds = place(6, 3, 8);
		refresh();

		drag(sevenClubs, eightHearts);
		assertSame(sevenClubs, last(6));

		drag(sixDiamonds, aceHearts);
		assertSame(sixDiamonds, last(8));
		assertTrue(view(sixDiamonds).isShown());

		view(sixDiamonds).performClick();
		view(sevenClubs).performClick();
		settle();
		assertSame(sixDiamonds, last(6));

		doubleTap(aceHearts);
		assertSame(aceHearts, last(1));
	}

	@Test
	public void quickTapsOnTwoCardsAreNoDoubleTap() {
		open();
		// The ace of clubs on the waste; a tap on another card just before tapping the ace must
		// not count as a double tap on the ace.
		Card ace = place(14, 2, WASTE);
		refresh();
		tap(last(5));
		tap(ace);
		settle();
		assertSame(ace, last(WASTE));
	}

	@Test
	public void stockTapsTurnCardsToTheWasteAndTheEmptyStockTurnsItOver() {
		open();
		Card top = last(STOCK);
		// Each tap turns one card face up onto the waste; after 24 taps the stock is empty, and
		// one more tap puts the whole waste back face down, with the first card turned again on
		// top.
		tapStock();
		assertEquals(23, cards(STOCK).size());
		assertSame(top, last(WASTE));
		assertTrue(top.isAttr(2));
		for (int i = 0; i < 23; i++) {
			tapStock();
		}
		assertEquals(24, cards(WASTE).size());
		tapStock();
		assertEquals(0, cards(WASTE).size());
		assertSame(top, last(STOCK));
		assertFalse(top.isAttr(2));
	}

	@Test
	public void timeAndScoreShowAndChangeByTheSettings() {
		open();
		Card ace = place(14, 1, 5);
		refresh();
		// An ace sent home scores 10.
		doubleTap(ace);
		assertEquals("10", text(R.id.score_text));
		TextView time = (TextView) activity.get().findViewById(R.id.time_text);
		String start = time.getText().toString();
		assertTrue(GameDriver.idleUntil(() -> !time.getText().toString().equals(start), 5));

		// Scoring "2" with the timer off: after a confirmed new game the title shows the balance,
		// the score starts at -52 and the time row is hidden.
		setting(R.string.config_key_scoring, "2");
		setting(R.string.config_key_solitaire_timed, false);
		listMenu(1);
		confirm();
		assertEquals(activity.get().getString(R.string.solit_game_balans), text(R.id.score_title));
		assertEquals("-52", text(R.id.score_text));
		assertFalse(activity.get().findViewById(R.id.solit_game_time_cont).isShown());
	}

	@Test
	public void winningShowsTheDialogWithNewGameAndExit() {
		// The timer is off so the winning score stays exact; the positive button deals again (24
		// in the stock), and the negative one finishes the screen.
		setting(R.string.config_key_solitaire_timed, false);
		open();
		win();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals(24, cards(STOCK).size());

		win();
		assertEquals("10", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
				.findViewById(R.id.total_score)).getText().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void undoAndRedoAMoveThatTurnsACard() {
		setting(R.string.config_key_solitaire_timed, false);
		open();
		Card ace = onHiddenCards(14, 2);
		// 15 is 10 for the ace going home plus 5 for turning the hidden card, the same steps
		// standardScoringFollowsTheMoves sees one by one.
		doubleTap(ace);
		assertTrue(hidden.isAttr(2));
		assertEquals("15", text(R.id.score_text));

		// Menu item 2 is undo and item 3 is redo.
		screenMenu(2);
		assertSame(ace, last(11));
		assertFalse(hidden.isAttr(2));
		assertEquals("0", text(R.id.score_text));

		screenMenu(3);
		assertSame(ace, last(1));
		assertTrue(hidden.isAttr(2));
		assertEquals("15", text(R.id.score_text));
	}

	@Test
	public void undoAndRedoKeepTheTimersDeduction() {
		open();
		place(14, 1, 5);
		place(14, 2, 6);
		refresh();
		doubleTap(last(5));
		doubleTap(last(6));
		int score = Integer.parseInt(text(R.id.score_text));
		// the timer takes 2 points every 10 seconds
		assertTrue(GameDriver.idleUntil(() -> text(R.id.score_text).equals(String.valueOf(score - 2)), 15));
		// Undo takes off only the undone move's 10 points and keeps the 2 the timer took, so score
		// - 12; redo gives the 10 back, so score - 2.
		screenMenu(2);
		assertEquals(String.valueOf(score - 12), text(R.id.score_text));
		screenMenu(3);
		assertEquals(String.valueOf(score - 2), text(R.id.score_text));
	}

	@Test
	public void listMenuRestartsAndStartsNewGamesAfterConfirming() {
		open();
		List<Integer> deal = deal();
		// A stock tap makes the table differ from the deal, so a restart (item 2) must bring the
		// deal back, while a new game (item 1) deals other cards.
		tapStock();
		listMenu(2);
		confirm();
		assertEquals(deal, deal());
		listMenu(1);
		confirm();
		assertNotEquals(deal, deal());
	}

	@Test
	public void settingsFromTheListMenuReachTheGame() {
		open();
		listMenu(3);
		// List item 3 opens the settings screen with screen type 7; the game is paused while it is
		// shown, and draw "3" takes effect at the next new game.
		Intent intent = shadowOf(activity.get()).peekNextStartedActivity();
		assertEquals(7, intent.getIntExtra(SettingsScreen.EXTRA_TYPE_SCREEN, 0));
		activity.pause();
		Activity settings = GameDriver.startNext(activity.get()).get();
		ShadowLooper.idleMainLooper();
		PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.realtabcontent);
		((ListPreference) page.findPreference(settings.getString(R.string.config_key_draw))).setValue("3");
		settings.finish();
		activity.resume();
		settle();

		listMenu(1);
		confirm();
		tapStock();
		assertEquals(3, cards(WASTE).size());
	}

	@Test
	public void statisticsCountGamesAndReset() {
		open();
		listMenu(4);
		// One game counted since open; after reset and confirm the dialog is shown anew, so the
		// latest dialog is read again.
		View stats = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("1", ((TextView) stats.findViewById(R.id.solit_stats_total_game)).getText().toString());
		stats.findViewById(R.id.reset_button).performClick();
		confirm();
		stats = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("0", ((TextView) stats.findViewById(R.id.solit_stats_total_game)).getText().toString());
	}

	@Test
	public void helpAndChangeGameFromTheListMenu() {
		open();
		listMenu(5);
		// Item 5 shows the help text and item 6 returns to the game list and finishes this screen.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Клондайк"));
		listMenu(6);
		assertEquals(SelectGameScreen.class.getName(),
				shadowOf(activity.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void leavingSavesTheGameAndComingBackRestoresIt() {
		open();
		tapStock();
		List<Integer> state = deal();
		leave();
		// a new screen while the kept controller draws the game again
		activity = Robolectric.buildActivity(AndroidSolitaireGameScreen.class).setup();
		settle();
		assertEquals(state, deal());
		assertSame(activity.get().getWindow().getDecorView(), view(last(WASTE)).getRootView());
		assertEquals(view(last(5)).getWidth(), view(last(WASTE)).getWidth());

		leave();
		// With the controllers released, opening restores the game from what leaving saved, move
		// log included: undo takes back the stock tap and the stock holds 24 again.
		AndroidController.getInstance().release(-1);
		open();
		assertEquals(state, deal());
		screenMenu(2);
		assertEquals(24, cards(STOCK).size());
	}

	@Test
	public void tableauAndHomesTakeOnlyLegalCards() {
		open();
		// Pile 11 is emptied onto the waste first so that it can serve as the empty tableau pile.
		for (Card card : new ArrayList<Card>(cards(11))) {
			place(card, WASTE);
		}
		Card nineSpades = place(9, 1, 5), eightHearts = place(8, 4, 6), sevenClubs = place(7, 2, 6);
		Card eightDiamonds = place(8, 3, 7), aceSpades = place(14, 1, 8), twoSpades = place(2, 1, 9);
		Card threeSpades = place(3, 1, 10), king = place(13, 4, WASTE);
		Card home = smart(1).getBlankCard(), empty = smart(11).getBlankCard();
		Card faceDown = cards(10).get(0);
		refresh();

		// Counts the cards each drop would move: the eight of hearts carries the seven of clubs
		// above it (2); wrong rank, same colour, face-down cards, non-kings on an empty pile and
		// non-aces on a home give 0.
		assertEquals(2, size(eightHearts, nineSpades));
		assertEquals(0, size(sevenClubs, nineSpades));
		assertEquals(1, size(eightDiamonds, nineSpades));
		assertEquals(0, size(eightDiamonds, sevenClubs));
		assertEquals(0, size(twoSpades, threeSpades));
		assertFalse(faceDown.isAttr(2));
		assertEquals(0, size(faceDown, nineSpades));
		assertEquals(1, size(king, empty));
		assertEquals(0, size(sevenClubs, king));
		assertEquals(0, size(eightHearts, home));
		move(aceSpades, home);
		assertEquals(1, size(twoSpades, aceSpades));
		assertEquals(0, size(threeSpades, aceSpades));
		assertEquals(0, size(place(12, 3, 10), empty));
	}

	@Test
	public void standardScoringFollowsTheMoves() {
		setting(R.string.config_key_solitaire_timed, false);
		open();
		Card queen = onHiddenCards(12, 4);
		// Standard scores as traced: waste to tableau +5 (5), turning the hidden card +5 (10),
		// waste to home +10 (20), home back to tableau -15 (5), and two passes through the stock
		// bring it to 0.
		Card king = place(13, 1, 5), jack = place(11, 1, WASTE);
		refresh();
		move(jack, queen);
		assertEquals("5", text(R.id.score_text));
		move(queen, king);
		assertTrue(hidden.isAttr(2));
		assertEquals("10", text(R.id.score_text));
		Card ace = place(14, 3, WASTE);
		refresh();
		move(ace, smart(1).getBlankCard());
		assertEquals("20", text(R.id.score_text));
		Card two = place(2, 1, 5);
		refresh();
		move(ace, two);
		assertEquals("5", text(R.id.score_text));
		assertEquals(2, passesThroughStock(2));
		assertEquals("0", text(R.id.score_text));
	}

	@Test
	public void vegasLimitsThePassesThroughTheStock() {
		setting(R.string.config_key_scoring, "2");
		open();
		// Vegas with draw one allows one pass through the stock; with draw three, three passes.
		assertEquals("-52", text(R.id.score_text));
		assertEquals(1, passesThroughStock(5));

		setting(R.string.config_key_draw, "3");
		listMenu(1);
		confirm();
		assertEquals(3, passesThroughStock(5));
	}

	/**
	 * Goes through the stock up to max times; how many passes there were.
	 */
	private int passesThroughStock(int max) {
		// Counts from 1: each loop empties the stock and taps it once more; if it stays empty the
		// turn-over was refused and the count so far is returned, otherwise another pass begins. A
		// game that never refuses returns max.
		int passes = 1;
		while (passes < max) {
			while (!cards(STOCK).isEmpty()) {
				tapStock();
			}
			tapStock();
			if (cards(STOCK).isEmpty()) {
				break;
			}
			passes++;
		}
		return passes;
	}

	private int size(Card card, Card target) {
		List<Card> cards = gsc.getCardsAvailableForMove(card, target);
		// A refused move gives null and counts as 0 cards.
		return cards == null ? 0 : cards.size();
	}

	/**
	 * Puts the card on the last pile in place of its face-up card, over face-down cards only, the
	 * top one of them hidden.
	 */
	private Card onHiddenCards(int type, int suit) {
		// Pile 11 starts with 7 cards, 6 face down; moving its face-up top away leaves a face-down
		// top for the new card to cover.
		place(last(11), WASTE);
		Card card = place(type, suit, 11);
		hidden = cards(11).get(cards(11).size() - 2);
		refresh();
		return card;
	}

	private void open() {
		// Controller and manager are read again on each open, since leaving and releasing can
		// replace them.
		activity = GameDriver.openGame(2);
		gsc = (SolitaireGameScreenController) AndroidController.getInstance().getGameScreenController(2);
		manager = (SolitaireGameManager) gsc.getGameManager();
		settle();
	}

	/**
	 * Runs the game until it waits for the user: the screen unlocked and a mark queued behind the
	 * phases has run (a redraw does not lock the screen).
	 */
	private void settle() {
		mark();
		// If the mark has run but the screen is still locked or phases remain, mark() queues
		// another and returns false, so the wait goes on, for at most 30 seconds, until a mark
		// runs with the game idle; UI work posted meanwhile is then run on the main looper.
		assertTrue(GameDriver.idleUntil(() -> marked && (!gsc.isLockScreen() && manager.getStackFaze().isEmpty() || mark()), 30));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Written by the game thread in Mark.run and read by the test thread, hence volatile.
	 */
	private static volatile boolean marked;

	private boolean mark() {
		marked = false;
		manager.pushFaze(new Mark());
		// Wakes the game thread so it takes up the pushed phase.
		manager.notifyGameThread();
		return false;
	}

	private static final class Mark implements Runnable, Serializable {
		@Override
		public void run() {
			marked = true;
		}
	}

	private void leave() {
		activity.get().finish();
		activity.pause().stop().destroy();
		// Waits up to 10 seconds for the game thread to end.
		assertTrue(GameDriver.idleUntil(() -> !manager.getGameThread().isAlive(), 10));
	}

	/**
	 * The table as card ids per smart, a face-down card negative.
	 */
	private List<Integer> deal() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Smart smart : manager.getSmartsMap().values()) {
			// A marker before each smart, so a card moving to another pile changes the list even
			// where the order of ids stays the same.
			ids.add(-1000);
			for (Card card : smart.getCards()) {
				ids.add(card.isAttr(2) ? card.getId() : -card.getId());
			}
		}
		return ids;
	}

	private Smart smart(int id) {
		return manager.getSmartsMap().get(id);
	}

	@SuppressWarnings("unchecked")
	private List<Card> cards(int smartId) {
		return (List<Card>) smart(smartId).getCards();
	}

	private Card last(int smartId) {
		return smart(smartId).getLastCard();
	}

	private static View view(Card card) {
		return (View) card.getTag();
	}

	private String text(int id) {
		return ((TextView) activity.get().findViewById(id)).getText().toString();
	}

	/**
	 * Puts a card face up on top of a pile, as the test arranges the table.
	 */
	private Card place(int type, int suit, int smartId) {
		// Card ids are type * 10 + suit: ace (type 14) of hearts (suit 4) is 144.
		return place(manager.getPackOfCards().getCard(type * 10 + suit), smartId);
	}

	private Card place(Card card, int smartId) {
		// The card leaves the smart it belongs to first; nothing is redrawn until refresh.
		smart(card.getWhose()).removeCard(card);
		card.setAttr(2, true);
		smart(smartId).addCard(card);
		return card;
	}

	/**
	 * Draws the arranged table, as the game does after a pause.
	 */
	private void refresh() {
		gsc.onPauseActivity();
		gsc.onResumeActivity();
		settle();
	}

	private void move(Card card, Card target) {
		// Goes through the controller rather than the views, with the card list the rule check
		// returns for the same pair.
		gsc.move(card.getWhose(), target.getWhose(), gsc.getCardsAvailableForMove(card, target), false);
		settle();
	}

	private void win() {
		for (int suit = 1; suit <= 4; suit++) {
			for (int type = 1; type <= 13; type++) {
				if (suit != 4 || type != 13) {
					// Every card goes on the home numbered by its suit, ace (14) first and then
					// 2..13, except the king of hearts, which waits on pile 5 for the winning
					// double tap.
					place(type == 1 ? 14 : type, suit, suit);
				}
			}
		}
		place(13, 4, 5);
		refresh();
		doubleTap(last(5));
	}

	private void tapStock() {
		// The stock is tapped through its blank card's view, which exists even when the stock is
		// empty.
		view(smart(STOCK).getBlankCard()).performClick();
		settle();
	}

	private void drag(Card card, Card target) {
		View from = view(card);
		int[] a = new int[2], b = new int[2];
		from.getLocationOnScreen(a);
		view(target).getLocationOnScreen(b);
		// Down at the card's centre, then move and up shifted by the distance between the two
		// views' screen positions, so the finger ends over the target.
		float x = from.getWidth() / 2f, y = from.getHeight() / 2f;
		touch(from, MotionEvent.ACTION_DOWN, x, y);
		touch(from, MotionEvent.ACTION_MOVE, x + b[0] - a[0], y + b[1] - a[1]);
		// a drag lasts longer than a tap, and lays the moved card out over its target
		GameDriver.idleUntil(() -> false, 1);
		touch(from, MotionEvent.ACTION_UP, x + b[0] - a[0], y + b[1] - a[1]);
		settle();
	}

	private static void tap(Card card) {
		// No settle between the two events, so doubleTap can send two taps back to back.
		touch(view(card), MotionEvent.ACTION_DOWN, 5, 5);
		touch(view(card), MotionEvent.ACTION_UP, 5, 5);
	}

	private void doubleTap(Card card) {
		tap(card);
		tap(card);
		settle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void screenMenu(int id) {
		GridView grid = (GridView) activity.get().findViewById(R.id.downGrid);
		// Grid positions start at item id 2: undo 2 is position 0, redo 3 position 1, and the list
		// menu 4 position 2.
		grid.performItemClick(null, id - 2, id);
		settle();
	}

	private void listMenu(int id) {
		screenMenu(4);
		GridView menu = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The list menu's grid starts at item id 1, so position id - 1.
		menu.performItemClick(null, id - 1, id);
		ShadowLooper.idleMainLooper();
	}

	private void confirm() {
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		settle();
	}

	private void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Writes a setting as the settings screen does.
	 */
	private static void setting(int keyId, Object value) {
		// Game 2's own preferences; commit writes them at once, so the game reads them when it
		// next opens or deals.
		SharedPreferences.Editor editor = AndroidController.getInstance().getConfiguration()
				.getGameConfig(2).getSharedPreferences().edit();
		String key = RuntimeEnvironment.getApplication().getString(keyId);
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

}

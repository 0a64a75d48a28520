package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.game.thousand.PlayerSmart;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameManager;
import ru.belnotra.thousandplus.android.game.thousand.ThousandStatus;

/**
 * Plays Thousand from the game list as a user does: the user (id 1, south) answers the game's
 * dialogs and plays legal cards by tapping; the two computer players play on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class ThousandGameTest {

	protected static final Application APP = RuntimeEnvironment.getApplication();

	protected ActivityController<? extends Activity> screen;

	@Before
	public void fastCards() {
		prefs("").edit().putString("anim_move", "0").commit();
	}

	protected static SharedPreferences prefs(String suffix) {
		return APP.getSharedPreferences(APP.getPackageName() + "_preferences_thousand" + suffix, 0);
	}

	protected void open() {
		screen = GameDriver.openGame(1);
	}

	protected static ThousandGameScreenController gsc() {
		return (ThousandGameScreenController) AndroidController.getInstance().getGameScreenController(1);
	}

	protected static ThousandGameManager gm() {
		return (ThousandGameManager) gsc().getGameManager();
	}

	protected static ThousandStatus status() {
		return gm().getReferee().getStatus();
	}

	protected static PlayerSmart player(int id) {
		return (PlayerSmart) gm().getSmartsMap().get(id);
	}

	protected static Smart home(int playerId) {
		return gm().getSmartsMap().get(player(playerId).getBindHomeId());
	}

	protected static View view(int id) {
		return gsc().getGameScreen().getMainView().findViewById(id);
	}

	/**
	 * The text of a player's bar view tagged prefix + column.
	 */
	protected static String bar(String prefix, int id) {
		View v = gsc().getGameScreen().getMainView().findViewWithTag(prefix + player(id).getColumn());
		return ((TextView) v).getText().toString();
	}

	protected static ViewGroup dialog() {
		return (ViewGroup) view(R.id.gameDialogCont);
	}

	protected static boolean dialogShown() {
		return dialog().getVisibility() == View.VISIBLE && dialog().getChildCount() > 0;
	}

	protected static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	protected static void press(int buttonId) {
		dialog().findViewById(buttonId).performClick();
	}

	protected static boolean discardTurn() {
		return !gsc().isLockScreen() && gm().getFaze() == 1 && status().playerIdMove == 1 && player(1).getCardsSize() > 8;
	}

	protected static boolean leadTurn() {
		return !gsc().isLockScreen() && gm().getFaze() == 3 && status().playerIdMove == 1 && home(1).getCardsSize() == 0;
	}

	protected static boolean waitsForUser() {
		return dialogShown() || discardTurn() || leadTurn();
	}

	protected static boolean roundOver() {
		if (!dialogShown() || dialog().findViewById(R.id.tenderText) != null) return false;
		String body = dialogText(R.id.bodyText);
		return body.contains(APP.getString(R.string.thousand_game_dialog_round_finish_scored))
				|| body.contains(APP.getString(R.string.thousand_game_dialog_round_finish_receives));
	}

	protected static void await(BooleanSupplier condition) {
		assertTrue(GameDriver.idleUntil(condition, 30));
	}

	/**
	 * Answers the game for the user until goal holds: bids in the tender dialog when bid is set,
	 * else passes; declines redeals, plays the contract, discards and plays legal cards.
	 */
	protected static void playUntil(BooleanSupplier goal, boolean bid) {
		for (int i = 0; i < 2000 && !goal.getAsBoolean(); i++) {
			await(() -> goal.getAsBoolean() || waitsForUser());
			if (!goal.getAsBoolean()) act(bid);
		}
		assertTrue(goal.getAsBoolean());
	}

	private static void act(boolean bid) {
		if (dialogShown()) {
			boolean tender = dialog().findViewById(R.id.tenderText) != null;
			if (tender && dialog().findViewById(R.id.midlButton).getVisibility() == View.GONE) {
				press(bid ? R.id.leftButton : R.id.rightButton);
			} else if (!tender && dialog().findViewById(R.id.rightButton).getVisibility() == View.VISIBLE) {
				press(R.id.rightButton);
			} else {
				press(R.id.leftButton);
			}
		} else if (discardTurn()) {
			tap(player(1).getCards().get(0));
		} else if (leadTurn()) {
			tap(legalCards().get(0));
		}
	}

	/**
	 * The user's cards that the rules allow now: the led suit, else trump, else any.
	 */
	protected static List<Card> legalCards() {
		List<Card> hand = player(1).getCards();
		Card led = gm().getPackOfCards().getCard(0, 0, Card.MOVECARD, status().playerIdBeginDrawing);
		for (int suit : new int[] {led == null ? 0 : led.getSuit(), status().suitTrump}) {
			List<Card> cards = new ArrayList<Card>();
			for (Card card : hand) {
				if (suit != 0 && card.getSuit() == suit) cards.add(card);
			}
			if (!cards.isEmpty()) return cards;
		}
		return new ArrayList<Card>(hand);
	}

	protected static void tap(Card card) {
		((View) card.getTag()).performClick();
	}

	/**
	 * Drags the card's view onto the view of target's blank card, as a finger does.
	 */
	protected static void drag(Card card, Smart target) {
		View from = (View) card.getTag();
		View to = (View) target.getBlankCard().getTag();
		int[] a = new int[2];
		int[] b = new int[2];
		from.getLocationOnScreen(a);
		to.getLocationOnScreen(b);
		from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		from.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 5 + b[0] - a[0], 5 + b[1] - a[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
		from.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5 + b[0] - a[0], 5 + b[1] - a[1], 0));
	}

	/**
	 * Taps the item of the screen menu under the cards: 1 score, 2 undo, 3 redo, 4 menu.
	 */
	protected static void screenMenu(int itemId) {
		GridView grid = (GridView) view(R.id.downGrid);
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(itemId - 1), itemId - 1, itemId);
	}


	@Test
	public void opensOnADealtGame() {
		open();
		await(() -> player(1).getCardsSize() == 7 && status().playerIdWinWidow > 0);
		for (int id = 1; id <= 3; id++) {
			assertEquals(7, player(id).getCardsSize());
			assertEquals(1, home(id).getCardsSize());
			assertEquals(7, gsc().getGameScreen().getCardContainers().get(id).getChildCount());
		}
		for (Card card : player(1).getCards()) assertTrue(card.isAttr(Card.FLAG_FACE));
		for (Card card : player(2).getCards()) assertTrue(!card.isAttr(Card.FLAG_FACE));
		// the first bidder is bound to 100, and the bar shows it
		assertEquals("100", bar("wordPlayer_", status().playerIdWinWidow));
	}


	@Test
	public void userAndComputersBidForTheWidow() {
		open();
		playUntil(() -> dialogShown() && dialog().findViewById(R.id.tenderText) != null, false);
		int offered = Integer.parseInt(dialogText(R.id.tenderText));
		assertEquals(status().valueTender + 5, offered);
		press(R.id.plusButton);
		press(R.id.leftButton);
		await(() -> player(1).getValueTender() == offered + 5);
		assertEquals(String.valueOf(offered + 5), bar("wordPlayer_", 1));
		// the next time the user is asked, the user passes
		playUntil(() -> dialogShown() && dialog().findViewById(R.id.tenderText) != null
				|| status().playerIdWinWidow != 0 && status().countPass > 1, true);
		if (dialogShown()) {
			press(R.id.rightButton);
			await(() -> player(1).getValueTender() == 0);
			assertEquals(APP.getString(R.string.nine_game_pass), bar("wordPlayer_", 1));
		}
		// the winner is named over "your widow" or "my widow"
		playUntil(() -> dialogShown() && dialog().findViewById(R.id.tenderText) == null
				&& status().countPass > 1 && gm().getFaze() == 0, false);
		int winner = status().playerIdWinWidow;
		assertEquals(gsc().getPlayerName(player(winner)), dialogText(R.id.title));
		assertEquals(APP.getString(winner == 1 ? R.string.thousand_game_dialog_your_community
				: R.string.thousand_game_dialog_my_community), dialogText(R.id.bodyText));
		for (int id = 1; id <= 3; id++) {
			int bid = player(id).getValueTender();
			assertEquals(bid > 0 ? String.valueOf(bid) : APP.getString(R.string.nine_game_pass), bar("wordPlayer_", id));
			assertTrue(bid <= status().valueTender);
		}
	}

	@Test
	public void declarerTakesTheWidowAndDiscards() {
		open();
		playUntil(ThousandGameTest::discardTurn, true);
		assertEquals(10, player(1).getCardsSize());
		Smart west = home(2);
		drag(player(1).getCards().get(0), west);
		await(() -> west.getCardsSize() == 1 && player(1).getCardsSize() == 9 && !gsc().isLockScreen());
		screenMenu(2);
		await(() -> west.getCardsSize() == 0 && player(1).getCardsSize() == 10 && !gsc().isLockScreen());
		screenMenu(3);
		await(() -> west.getCardsSize() == 1 && player(1).getCardsSize() == 9 && !gsc().isLockScreen());
		tap(player(1).getCards().get(0));
		await(() -> dialogShown() && home(3).getCardsSize() == 1);
		// take the cards back, give them again, then raise the contract and play it
		press(R.id.rightButton);
		await(ThousandGameTest::discardTurn);
		assertEquals(10, player(1).getCardsSize());
		tap(player(1).getCards().get(0));
		await(ThousandGameTest::discardTurn);
		tap(player(1).getCards().get(0));
		await(ThousandGameTest::dialogShown);
		int contract = Integer.parseInt(dialogText(R.id.tenderText));
		boolean raise = dialog().findViewById(R.id.plusButton).isEnabled();
		if (raise) press(R.id.plusButton);
		press(R.id.leftButton);
		await(() -> gm().getFaze() == 3);
		assertEquals(raise ? contract + 5 : contract, status().valueTender);
		for (int id = 1; id <= 3; id++) assertEquals(8, player(id).getCardsSize());
		// a computer declarer discards on its own; the user may concede a contract
		playUntil(() -> dialogShown() && status().playerIdWinWidow != 1 && gm().getFaze() == 1, false);
		boolean conceded = dialogText(R.id.bodyText).equals(APP.getString(R.string.thousand_game_dialog_assign));
		assertEquals(conceded ? 10 : 8, player(status().playerIdWinWidow).getCardsSize());
		assertEquals(conceded ? 0 : 1, home(1).getCardsSize());
		playUntil(() -> dialogShown() && dialog().findViewById(R.id.midlButton) != null
				&& dialog().findViewById(R.id.midlButton).getVisibility() == View.VISIBLE, true);
		int round = status().numRound;
		int tender = status().valueTender;
		press(R.id.midlButton);
		await(() -> status().numRound == round + 1);
		assertTrue(gm().getScoresheet().getBool(round, 1, 4, 1));
		assertEquals(-tender, gm().getScoresheet().getValue(round, 1, 1) - gm().getScoresheet().getValue(round - 1, 1, 1));
	}

}

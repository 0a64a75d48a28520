/*
 * Plays Thousand through the game screen's own views while reading state through the controller
 * singleton, its game manager, the referee's status and the player objects. One group of
 * predicates tells when the game is waiting on the user, and a second group of helpers acts as the
 * user does by clicking, tapping or dragging views. playUntil ties the two groups together: it
 * waits through GameDriver.idleUntil until the game needs the user or a goal holds, then gives one
 * answer, so the game moves on only by the user's input and the computers' own play. A test must
 * call open() before any lookup, because every lookup goes to game id 1 through
 * AndroidController.getInstance() on each call.
 */
package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.game.thousand.PlayerSmart;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameManager;
import ru.belnotra.thousandplus.android.game.thousand.ThousandStatus;
import ru.belnotra.thousandplus.android.game.thousand.Util;

/**
 * Plays Thousand from the game list as a user does: the user (id 1, south) answers the game's
 * dialogs and plays legal cards by tapping; the two computer players play on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class ThousandGameTest {

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Holds the controller of the activity that open() started; tests use it to send keys, check
	 * finishing and walk the lifecycle to destroy.
	 */
	protected ActivityController<? extends Activity> screen;

	/**
	 * Runs before each test, so the game started by open() finds this anim_move value already
	 * committed.
	 */
	@Before
	public void fastCards() {
		prefs("").edit().putString("anim_move", "0").commit();
	}

	/**
	 * The file name is the package name, then "_preferences_thousand", then suffix. The empty
	 * suffix gives the main file, and "_agreement" gives the rules file read by rules().
	 */
	protected static SharedPreferences prefs(String suffix) {
		return app().getSharedPreferences(app().getPackageName() + "_preferences_thousand" + suffix, 0);
	}

	protected static SharedPreferences rules() {
		return prefs("_agreement");
	}

	protected void open() {
		screen = GameDriver.openGame(1);
	}

	/**
	 * Nothing is cached here, so after AndroidController.createInstance the helpers reach whatever
	 * instance getInstance() then returns.
	 */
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

	/**
	 * A player's home is the smart whose id the player is bound to. leadTurn treats an empty home
	 * as "the user has not yet played into this trick".
	 */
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
		// Bar views are tagged by the player's column, not by id, so prefix "wordPlayer_" with a
		// player in column 2 finds the view tagged "wordPlayer_2".
		View v = gsc().getGameScreen().getMainView().findViewWithTag(prefix + player(id).getColumn());
		return ((TextView) v).getText().toString();
	}

	protected static ViewGroup dialog() {
		return (ViewGroup) view(R.id.gameDialogCont);
	}

	/**
	 * The container may stay visible while it is empty, so a dialog counts as shown only if it is
	 * visible and also has at least one child.
	 */
	protected static boolean dialogShown() {
		return dialog().getVisibility() == View.VISIBLE && dialog().getChildCount() > 0;
	}

	protected static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	protected static void press(int buttonId) {
		dialog().findViewById(buttonId).performClick();
	}

	/**
	 * A dialog counts as the bidding one only while the manager's faze is 2 and the dialog holds a
	 * tenderText view.
	 */
	protected static boolean biddingDialog() {
		return dialogShown() && gm().getFaze() == 2 && dialog().findViewById(R.id.tenderText) != null;
	}

	/**
	 * The hand stays above 8 only after the declarer has taken the widow and before both discards
	 * are given away. declarerTakesTheWidowAndDiscards sees it go from 10 to 8.
	 */
	protected static boolean discardTurn() {
		return !gsc().isLockScreen() && gm().getFaze() == 1 && status().playerIdMove == 1 && player(1).getCardsSize() > 8;
	}

	/**
	 * An empty home for the user means the user has not yet played into the current trick, so this
	 * turn is still open.
	 */
	protected static boolean leadTurn() {
		return !gsc().isLockScreen() && gm().getFaze() == 3 && status().playerIdMove == 1 && home(1).getCardsSize() == 0;
	}

	protected static boolean waitsForUser() {
		return dialogShown() || discardTurn() || leadTurn();
	}

	/**
	 * The round-end dialog is recognised by a body that contains either the "scored" string or the
	 * "receives" string. Any dialog with a tenderText view is a bidding dialog and is rejected
	 * first.
	 */
	protected static boolean roundOver() {
		if (!dialogShown() || dialog().findViewById(R.id.tenderText) != null) return false;
		String body = dialogText(R.id.bodyText);
		return body.contains(app().getString(R.string.thousand_game_dialog_round_finish_scored))
				|| body.contains(app().getString(R.string.thousand_game_dialog_round_finish_receives));
	}

	/**
	 * Fails the test if the condition does not hold within the limit of 30 passed to
	 * GameDriver.idleUntil.
	 */
	protected static void await(BooleanSupplier condition) {
		assertTrue(GameDriver.idleUntil(condition, 30));
	}

	/**
	 * Answers the game for the user until goal holds: bids in the tender dialog when bid is set,
	 * else passes; declines redeals, plays the contract, discards and plays legal cards.
	 */
	protected static void playUntil(BooleanSupplier goal, boolean bid) {
		// Each pass waits until the game needs the user or the goal holds, then answers once, so
		// one iteration is one user action. The 2000 cap ends a game that never reaches the goal,
		// and the assertion below then fails.
		for (int i = 0; i < 2000 && !goal.getAsBoolean(); i++) {
			await(() -> goal.getAsBoolean() || waitsForUser());
			// The goal is checked again after the wait because the computer players may have
			// reached it meanwhile; acting then would push the game past the state the caller
			// asked for.
			if (!goal.getAsBoolean()) act(bid);
		}
		assertTrue(goal.getAsBoolean());
	}

	/**
	 * Gives one answer to whatever the game waits on, checking the dialog first, then the discard
	 * turn, then the lead turn.
	 */
	private static void act(boolean bid) {
		if (dialogShown()) {
			if (biddingDialog()) {
				// In the bidding dialog the left button bids and the right button passes.
				press(bid ? R.id.leftButton : R.id.rightButton);
			} else if (dialog().findViewById(R.id.tenderText) == null
					&& dialog().findViewById(R.id.rightButton).getVisibility() == View.VISIBLE) {
				// In any other dialog, a visible right button is taken as the declining answer,
				// for example to a redeal offer. When the right button is hidden, the left one is
				// the only answer.
				press(R.id.rightButton);
			} else {
				press(R.id.leftButton);
			}
		} else if (discardTurn()) {
			// While discarding, the first card of the hand is tapped; each tap gives away one
			// card.
			tap(player(1).getCards().get(0));
		} else if (leadTurn()) {
			tap(legalCards().get(0));
		}
	}

	/**
	 * The user's cards that the rules allow now: the led suit, else trump, else any.
	 */
	protected static List<Card> legalCards() {
		// led is the card that the player who began the trick laid on the table, looked up with
		// Card.MOVECARD. A null led is treated as "nothing led".
		List<Card> hand = player(1).getCards();
		Card led = gm().getPackOfCards().getCard(0, 0, Card.MOVECARD, status().playerIdBeginDrawing);
		// The led suit is tried first, then trump. Suit 0 stands for none here, either no card led
		// or no trump, and matches no card. Example: led suit A is not held but trump B is, so
		// every B card is returned; if neither is held, the whole hand is returned.
		for (int suit : new int[] {led == null ? 0 : led.getSuit(), status().suitTrump}) {
			List<Card> cards = new ArrayList<Card>();
			for (Card card : hand) {
				if (suit != 0 && card.getSuit() == suit) cards.add(card);
			}
			if (!cards.isEmpty()) return cards;
		}
		// Returns a copy, so a caller can change the list without touching the hand.
		return new ArrayList<Card>(hand);
	}

	/**
	 * Each card keeps its view in its tag, and a click on that view is how the user plays or gives
	 * away the card.
	 */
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
		// Coordinates are relative to the dragged view. The press lands at (5,5), and the move and
		// the release land at that spot shifted by the on-screen offset between the two views, so
		// the finger ends over the target. Idling between events lets each one be handled before
		// the next.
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
		// Items are numbered from 1 for callers and from 0 in the grid, so item 2 is position 1.
		// The idle just above lets the grid lay out its children first.
		grid.performItemClick(grid.getChildAt(itemId - 1), itemId - 1, itemId);
	}


	@Test
	public void opensOnADealtGame() {
		open();
		playUntil(() -> status().playerIdWinWidow > 0 && waitsForUser(), false);
		// Once the widow has a winner, each player holds 7 cards and has 1 card on their home, and
		// each hand's container shows 7 card views.
		for (int id = 1; id <= 3; id++) {
			assertEquals(7, player(id).getCardsSize());
			assertEquals(1, home(id).getCardsSize());
			assertEquals(7, gsc().getGameScreen().getCardContainers().get(id).getChildCount());
		}
		// Only the user's cards are face up; a computer's cards are face down.
		for (Card card : player(1).getCards()) assertTrue(card.isAttr(Card.FLAG_FACE));
		for (Card card : player(2).getCards()) assertTrue(!card.isAttr(Card.FLAG_FACE));
		// the first bidder is bound to 100; the bar shows the highest bid
		assertTrue(status().valueTender >= 100);
		assertEquals(String.valueOf(status().valueTender), bar("wordPlayer_", status().playerIdWinWidow));
	}


	@Test
	public void twoFillsAskedTogetherEachRunTheirOwnAction() throws Exception {
		open();
		playUntil(ThousandGameTest::waitsForUser, false);
		// Both fills, asked at once, are expected to report 1.
		assertArrayEquals(new int[] {1, 1}, GameDriver.fillTwice(gsc()));
	}

	@Test
	public void userAndComputersBidForTheWidow() {
		open();
		playUntil(ThousandGameTest::biddingDialog, false);
		// The dialog offers 5 above the current highest bid, so 105 when the bid stands at 100.
		int offered = Integer.parseInt(dialogText(R.id.tenderText));
		assertEquals(status().valueTender + 5, offered);
		// plus goes no higher than the hand allows
		boolean raise = dialog().findViewById(R.id.plusButton).isEnabled();
		// Plus is enabled exactly while the offer is below the hand's limit. With a limit of 120
		// and an offer of 120, plus stays disabled.
		assertEquals(offered < player(1).getMaxWordLimitations(), raise);
		if (raise) press(R.id.plusButton);
		int bid = raise ? offered + 5 : offered;
		press(R.id.leftButton);
		// the user is passed without asking once the bids reach the hand's limit
		await(() -> player(1).getValueTender() == bid || player(1).getValueTender() == 0);
		// The user's bar shows the bid as a number, or the pass string if the user was passed.
		String shown = player(1).getValueTender() == bid ? String.valueOf(bid) : app().getString(R.string.nine_game_pass);
		assertTrue(player(1).getValueTender() == bid || status().valueTender >= player(1).getMaxWordLimitations());
		await(() -> shown.equals(bar("wordPlayer_", 1)));
		// the next time the user is asked, the user passes
		playUntil(() -> biddingDialog() || status().countPass > 1, true);
		// The goal also ends the wait once countPass exceeds 1. In that case the user is not asked
		// again and no pass is pressed.
		if (biddingDialog()) {
			press(R.id.rightButton);
			await(() -> player(1).getValueTender() == 0 && app().getString(R.string.nine_game_pass).equals(bar("wordPlayer_", 1)));
		}
		// the winner is named over "your widow" or "my widow"
		String yours = app().getString(R.string.thousand_game_dialog_your_community);
		String mine = app().getString(R.string.thousand_game_dialog_my_community);
		playUntil(() -> dialogShown() && dialog().findViewById(R.id.tenderText) == null
				&& (yours.equals(dialogText(R.id.bodyText)) || mine.equals(dialogText(R.id.bodyText))), false);
		// The widow winner's name is the dialog title. Afterwards each bar shows that player's
		// bid, or the pass string for 0, and no bid exceeds the winning one.
		int winner = status().playerIdWinWidow;
		assertEquals(gsc().getPlayerName(player(winner)), dialogText(R.id.title));
		assertEquals(winner == 1 ? yours : mine, dialogText(R.id.bodyText));
		for (int id = 1; id <= 3; id++) {
			int value = player(id).getValueTender();
			assertEquals(value > 0 ? String.valueOf(value) : app().getString(R.string.nine_game_pass), bar("wordPlayer_", id));
			assertTrue(value <= status().valueTender);
		}
	}

	@Test
	public void declarerTakesTheWidowAndDiscards() {
		open();
		// Bidding true makes the user bid whenever asked, so the user can become declarer and
		// reach the discard turn.
		playUntil(ThousandGameTest::discardTurn, true);
		// The hand has grown from 7 to 10 cards with the widow.
		assertEquals(10, player(1).getCardsSize());
		Smart west = home(2);
		// Dragging the first card onto the home of player 2 gives it to that player. Undo (menu
		// item 2) must return it to the hand, and redo (item 3) must give it away again.
		drag(player(1).getCards().get(0), west);
		await(() -> west.getCardsSize() == 1 && player(1).getCardsSize() == 9 && !gsc().isLockScreen());
		screenMenu(2);
		await(() -> west.getCardsSize() == 0 && player(1).getCardsSize() == 10 && !gsc().isLockScreen());
		screenMenu(3);
		await(() -> west.getCardsSize() == 1 && player(1).getCardsSize() == 9 && !gsc().isLockScreen());
		// Tapping a card gives it to the other player, home(3), after which a dialog asks about
		// the handover.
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
		// The contract dialog opens on the current bid; plus, when enabled, adds 5 before the left
		// button accepts it.
		int contract = Integer.parseInt(dialogText(R.id.tenderText));
		boolean raise = dialog().findViewById(R.id.plusButton).isEnabled();
		if (raise) press(R.id.plusButton);
		press(R.id.leftButton);
		await(() -> gm().getFaze() == 3);
		assertEquals(raise ? contract + 5 : contract, status().valueTender);
		// With two cards given away, every player starts the play with 8 cards.
		for (int id = 1; id <= 3; id++) assertEquals(8, player(id).getCardsSize());
		// a computer declarer discards on its own; the user may concede a contract
		playUntil(() -> dialogShown() && status().playerIdWinWidow != 1 && gm().getFaze() == 1, false);
		// The body matches the assign string when the user conceded. In that case the computer
		// declarer still holds all 10 cards and the user's home is empty; otherwise the declarer
		// has 8 and the user has played 1.
		boolean conceded = dialogText(R.id.bodyText).equals(app().getString(R.string.thousand_game_dialog_assign));
		assertEquals(conceded ? 10 : 8, player(status().playerIdWinWidow).getCardsSize());
		assertEquals(conceded ? 0 : 1, home(1).getCardsSize());
		// Plays on until a dialog shows a visible middle button, then presses it. The round number
		// must advance, flag 4 must be set for player 1, and the user's total must drop by exactly
		// the contract, for example by 120 for a contract of 120.
		playUntil(() -> dialogShown() && dialog().findViewById(R.id.midlButton) != null
				&& dialog().findViewById(R.id.midlButton).getVisibility() == View.VISIBLE, true);
		int round = status().numRound;
		int tender = status().valueTender;
		press(R.id.midlButton);
		await(() -> status().numRound == round + 1);
		assertTrue(gm().getScoresheet().getBool(round, 1, 4, 1));
		assertEquals(-tender, gm().getScoresheet().getValue(round, 1, 1) - gm().getScoresheet().getValue(round - 1, 1, 1));
	}


	@Test
	public void tricksFollowSuitAndGoToTheirWinner() {
		rules().edit().putBoolean("thousand_trumps1", true).commit();
		open();
		// a computer led, and the user holds both the led suit and another
		// (not in the round's last trick, which stays on the table for the round's dialog)
		playUntil(() -> leadTurn() && status().numCardDrawing > 0 && legalCards().size() < player(1).getCardsSize()
				&& player(1).getCardsSize() > 1, false);
		Card led = gm().getPackOfCards().getCard(0, 0, Card.MOVECARD, status().playerIdBeginDrawing);
		Card wrong = null;
		// wrong ends up as the last card the rules forbid; the goal above guarantees that at least
		// one such card exists.
		for (Card card : player(1).getCards()) if (!legalCards().contains(card)) wrong = card;
		tap(wrong);
		shadowOf(Looper.getMainLooper()).idle();
		// The refused card stays in the hand, and the latest toast is the wrong-move text.
		assertEquals(app().getString(R.string.thousand_game_tost_wrong_move), ShadowToast.getTextOfLatestToast());
		assertTrue(player(1).getCards().contains(wrong));
		// The trick is collected before the tap: the three homes plus the user's chosen legal
		// card.
		List<Card> trick = new ArrayList<Card>();
		for (int id = 1; id <= 3; id++) trick.addAll(home(id).getCards());
		Card mine = legalCards().get(0);
		trick.add(mine);
		// The array is indexed by player id 1 to 3, and index 0 is unused.
		int[] piles = new int[4];
		for (int id = 1; id <= 3; id++) piles[id] = gm().getSmartsMap().get(player(id).getBindTrickId()).getCardsSize();
		tap(mine);
		// The trick counts as taken once the three trick piles together have grown by 3 cards.
		await(() -> {
			int taken = 0;
			for (int id = 1; id <= 3; id++) taken += gm().getSmartsMap().get(player(id).getBindTrickId()).getCardsSize() - piles[id];
			return taken == 3;
		});
		// the highest trump takes the trick, else the highest card of the led suit
		Card best = led;
		for (Card card : trick) {
			// A card replaces best if it has best's suit and a higher weight, or if its suit
			// differs from best's and it is trump. Once best is a trump, only a higher trump beats
			// it.
			if (card.getSuit() == best.getSuit() ? card.getWeight() > best.getWeight() : card.getSuit() == status().suitTrump) best = card;
		}
		int winner = best.getWhose();
		// The trick's winner begins the next trick, so playerIdBeginDrawing now names that player.
		assertEquals(winner, status().playerIdBeginDrawing);
		assertEquals(piles[winner] + 3, gm().getSmartsMap().get(player(winner).getBindTrickId()).getCardsSize());
		// a marriage led declares its suit trump and scores it
		playUntil(() -> status().suitTrump > 0, false);
		int declarer = status().playerIdSetTramp;
		// The declarer's score already includes at least the trump suit's weight from
		// Util.getSuitWeight.
		assertTrue(player(declarer).getScore() >= Util.getSuitWeight(status().suitTrump));
		await(() -> gsc().getGameScreen().getMainView().findViewWithTag("trumpPlayer_" + player(declarer).getColumn())
				.getVisibility() == View.VISIBLE);
	}

	@Test
	public void roundIsScoredAndShownOnTheScoreSheet() {
		open();
		playUntil(ThousandGameTest::roundOver, false);
		// The declarer is read as the player who began the round; the contract is made when that
		// player's points reach valueTender.
		int declarer = status().playerIdBeginRound;
		int tender = status().valueTender;
		boolean made = player(declarer).getScore() >= tender;
		assertTrue(dialogText(R.id.bodyText).contains(app().getString(made ? R.string.thousand_game_dialog_round_finish_scored
				: R.string.thousand_game_dialog_round_finish_receives)));
		// (a round before may have been conceded and scored without a dialog)
		int round = status().numRound - 1;
		for (int id = 1; id <= 3; id++) {
			int score = player(id).getScore();
			// A non-declarer's points are rounded to the nearest multiple of 5: 12 gives 14/5*5 =
			// 10, 13 gives 15, and 7 gives 5. The declarer gains the contract if it is made and
			// loses it otherwise.
			int expected = id == declarer ? (made ? tender : -tender) : (score + 2) / 5 * 5;
			assertEquals(expected, gm().getScoresheet().getValue(round, id, 1) - gm().getScoresheet().getValue(round - 1, id, 1));
			// Flag 2 is set exactly for a non-declarer whose rounded gain is 0.
			assertEquals(expected == 0 && id != declarer, gm().getScoresheet().getBool(round, id, 2, 1));
		}
		press(R.id.leftButton);
		// The score item moves the pager to page 1. A back key then returns it to page 0 without
		// finishing the activity.
		screenMenu(1);
		await(() -> gsc().getGameScreen().getPager().getCurrentItem() == 1);
		View sheet = ((Activity) gsc().getGameScreen()).findViewById(R.id.viewScoreScreen);
		View row = ((ViewGroup) sheet.findViewById(R.id.downTable)).getChildAt(round);
		for (int id = 1; id <= 3; id++) {
			int column = player(id).getColumn();
			assertEquals(gsc().getPlayerName(player(id)), ((TextView) sheet.findViewWithTag("cell_c" + column + "r0")).getText().toString());
			String value = ((TextView) row.findViewWithTag("score_c" + column)).getText().toString();
			// A score cell shows either "-" or the player's total for that round.
			assertTrue(value.equals("-") || value.equals(String.valueOf(gm().getScoresheet().getValue(round, id, 1))));
		}
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, gsc().getGameScreen().getPager().getCurrentItem());
		assertTrue(!screen.get().isFinishing());
		// paging is on: a swipe to the left shows the score sheet
		View pager = gsc().getGameScreen().getPager();
		// Moving from x 300 to x 50 in ten steps of 25 pixels is a leftward swipe, which the pager
		// must turn into a move to page 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int i = 1; i <= 10; i++) pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 50, 200, 0));
		await(() -> gsc().getGameScreen().getPager().getCurrentItem() == 1);
	}


	@Test
	public void gameEndsAtAThousandWithTheRatings() {
		open();
		AlertDialog over = playToGameOver();
		RateService rates = gm().getRateService();
		int sum = 0;
		// The ratings of the three players must sum to 0.
		for (int id = 1; id <= 3; id++) sum += rates.getRate(id).score;
		assertEquals(0, sum);
		// The game-over dialog holds one row for each of the three players.
		assertEquals(3, ((ViewGroup) over.findViewById(R.id.gameOverCont)).getChildCount());
		over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts a new game with an empty scoresheet and a fresh deal of 7.
		// The negative button on the second game-over finishes the activity.
		await(() -> gm().isGameInProgress() && gm().getScoresheet().size() == 0 && player(1).getCardsSize() == 7);
		playToGameOver().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
	}

	/**
	 * Plays rounds, putting every player at 920 on the barrel after each, until a declarer who
	 * makes the contract reaches 1000: then the game-over dialog shows.
	 */
	private static AlertDialog playToGameOver() {
		BooleanSupplier over = () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gameOverCont) != null;
		while (!over.getAsBoolean()) {
			playUntil(() -> over.getAsBoolean() || roundOver(), false);
			if (roundOver()) {
				for (int id = 1; id <= 3; id++) {
					// The finished round's row, numRound - 1, is rewritten to 920 before the
					// dialog is dismissed, so every following round starts from 920 for everyone.
					gm().getScoresheet().setValue(status().numRound - 1, id, 1, 920);
					gm().getScoresheet().setBool(status().numRound - 1, id, 0, 1, true);
				}
				press(R.id.leftButton);
			}
		}
		int winner = status().playerIdBeginRound;
		// The winner is the round's declarer, whose total in the current row must be exactly 1000.
		assertEquals(1000, gm().getScoresheet().getValue(status().numRound, winner, 1));
		assertTrue(gm().getRateService().getRate(winner).score > 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listMenuItemsDoWhatTheySay() {
		open();
		playUntil(() -> status().numRound == 1 && waitsForUser(), false);
		// The referee object is compared by reference: a new game or a restart replaces it.
		Object played = gm().getReferee();
		listMenu(1);
		confirm(R.string.dialog_confirm_newgame);
		await(() -> gm().getReferee() != played && status().playerIdBeginRound > 0 && waitsForUser());
		assertEquals(0, gm().getScoresheet().size());
		List<Card> hand = new ArrayList<Card>(player(1).getCards());
		Object dealt = gm().getReferee();
		listMenu(2);
		confirm(R.string.dialog_confirm_restart);
		await(() -> gm().getReferee() != dealt && status().playerIdBeginRound > 0);
		// A restart must deal the user the same cards, in the same order, as before.
		assertEquals(hand, player(1).getCards());
		// settings: the name and the rules reach the game
		listMenu(3);
		Activity settings = GameDriver.startNext(screen.get()).get();
		PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.realtabcontent);
		((EditTextPreference) page.findPreference(app().getString(R.string.config_key_player_name))).setText("Петя");
		// Setting the name in the preference page shows on the user's bar at once.
		assertEquals("Петя", bar("namePlayer_", 1));
		((ViewGroup) settings.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		// The second tab holds the rules page; the fragment is looked up again because switching
		// tabs replaces it.
		shadowOf(Looper.getMainLooper()).idle();
		page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.realtabcontent);
		((CheckBoxPreference) page.findPreference(app().getString(R.string.config_key_thousand_trumps1))).setChecked(true);
		assertTrue(gm().getAgreement().getBool(R.string.config_key_thousand_trumps1));
		// leaderboard and its reset
		gm().getRateService().putRate(2, 500, 500);
		// The rating of 500 given to player 2 must head the leaderboard as its first row.
		listMenu(4);
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		View row = ((ViewGroup) board.findViewById(R.id.rate_rows)).getChildAt(0);
		assertEquals(gsc().getPlayerName(player(2)), ((TextView) row.findViewById(R.id.cell1)).getText().toString());
		assertEquals("500", ((TextView) row.findViewById(R.id.cell2)).getText().toString());
		board.findViewById(R.id.reset_button).performClick();
		confirm(R.string.leaderboard_dialog_reset);
		// After the confirmed reset, the total score of player 2 is 0.
		assertEquals(0, gm().getRateService().getRate(2).totalScore);
		// help
		listMenu(5);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Тысяча"));
		// change game
		listMenu(6);
		// Changing the game starts the game list screen and finishes this activity.
		assertEquals(SelectGameScreen.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
	}

	/**
	 * Opens the list menu with the screen menu's "menu" item and taps the item itemId.
	 */
	private static void listMenu(int itemId) {
		screenMenu(4);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup custom = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
		GridView grid = (GridView) custom.getChildAt(0);
		grid.performItemClick(grid.getChildAt(itemId - 1), itemId - 1, itemId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers yes in the confirm dialog that asks messageId.
	 */
	private static void confirm(int messageId) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingSavesTheGameAndComingBackRestoresIt() throws Exception {
		open();
		playUntil(() -> leadTurn() && status().numMove > 0, false);
		List<Integer> hand = ids(player(1).getCards());
		List<Integer> table = ids(home(status().playerIdBeginDrawing).getCards());
		int tender = status().valueTender;
		int declarer = status().playerIdBeginRound;
		// Back down and up finish the activity. Joining the game thread for up to 5 seconds lets
		// it end before the lifecycle is torn down.
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
		gm().getGameThread().join(5000);
		screen.pause().stop().destroy();
		// a new process: the game comes back from what was saved
		AndroidController.createInstance(app());
		// A new controller instance stands for a new process, so whatever the game shows next
		// comes only from saved state.
		open();
		await(ThousandGameTest::leadTurn);
		assertEquals(hand, ids(player(1).getCards()));
		assertEquals(table, ids(home(status().playerIdBeginDrawing).getCards()));
		assertEquals(tender, status().valueTender);
		assertEquals(declarer, status().playerIdBeginRound);
		assertEquals(hand.size(), gsc().getGameScreen().getCardContainers().get(1).getChildCount());
	}

	/**
	 * Cards are compared by id, because after a restore the hands hold different Card objects.
	 */
	private static List<Integer> ids(java.util.Collection<Card> cards) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Card card : cards) ids.add(card.getId());
		return ids;
	}

}

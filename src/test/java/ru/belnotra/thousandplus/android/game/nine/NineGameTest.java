package ru.belnotra.thousandplus.android.game.nine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.GameDriver;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;
import ru.belnotra.thousandplus.android.activities.SettingsScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.client.configuration.NineConfig;

/**
 * Plays Nine from the game list as a user does, then checks the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NineGameTest {

	private static NineGameScreenController gsc() {
		return (NineGameScreenController) AndroidController.getInstance().getGameScreenController(0);
	}

	private static NineGameManager manager() {
		return (NineGameManager) gsc().getGameManager();
	}

	private static NineConfig config() {
		return (NineConfig) AndroidController.getInstance().getConfiguration().getGameConfig(0);
	}

	/** The user's Nine settings, as the settings screen keeps them. */
	private static SharedPreferences.Editor settings() {
		return config().getSharedPreferences().edit();
	}

	private static boolean humanTurn() {
		NineGameScreenController gsc = gsc();
		NineStatus status = gsc == null ? null : manager().getStatus();
		return status != null && manager().isGameInProgress() && !gsc.isLockScreen() && status.playerIdMove == 1;
	}

	private static View view(int id) {
		return gsc().getGameScreen().getMainView().findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static List<Card> hand(int id) {
		return new ArrayList<Card>(manager().getSmartsMap().get(id).getCards());
	}

	private static List<Card> legal() {
		return manager().getCardsAvailableForLay(manager().getSmartsMap().get(1));
	}

	private static String table() {
		StringBuilder table = new StringBuilder();
		for (Smart smart : manager().getSmartsMap().values()) {
			for (Card card : smart.getCards()) table.append(card.getId()).append(' ');
			table.append('|');
		}
		NineStatus status = manager().getStatus();
		return table.append(status.credits[1]).append(' ').append(status.credits[2]).append(' ')
				.append(status.credits[3]).append(' ').append(status.bank).toString();
	}

	/**
	 * Every line is one suit in unbroken ranks through its nine, and every card is somewhere.
	 */
	private static void assertTableValid() {
		int count = 0;
		for (Smart smart : manager().getSmartsMap().values()) {
			List<Card> cards = new ArrayList<Card>(smart.getCards());
			count += cards.size();
			if (smart instanceof LineSmart && !cards.isEmpty()) {
				assertTrue(manager().getPackOfCards().getCard(NineGameManager.FIRST_CARD_ID).getWhose() > 3);
				boolean nine = false;
				for (int i = 0; i < cards.size(); i++) {
					assertEquals(cards.get(0).getSuit(), cards.get(i).getSuit());
					assertEquals(cards.get(0).getType() + i, cards.get(i).getType());
					nine |= cards.get(i).getType() == Card.TYPE_NINE;
				}
				assertTrue(nine);
			}
		}
		assertEquals(36, count);
	}

	private static View roundOkButton() {
		for (int id : new int[] {R.id.wordPlayerButton_0, R.id.wordPlayerButton_1, R.id.wordPlayerButton_2}) {
			if (view(id).isShown()) return view(id);
		}
		return null;
	}

	/**
	 * Plays the user's turns by tapping the first card that may be laid, and confirms round ends,
	 * until stop holds.
	 */
	private static boolean playUntil(BooleanSupplier stop, int seconds) {
		return GameDriver.idleUntil(() -> {
			if (stop.getAsBoolean()) return true;
			if (humanTurn()) {
				assertTableValid();
				((View) legal().get(0).getTag()).performClick();
			} else if (roundOkButton() != null) {
				roundOkButton().performClick();
			}
			return false;
		}, seconds);
	}

	private static ActivityController<? extends Activity> open() {
		ActivityController<? extends Activity> game = GameDriver.openGame(0);
		assertTrue(GameDriver.idleUntil(NineGameTest::humanTurn, 20));
		// what the game posted before it let the user play
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	private static void waitNewStatus(NineStatus before) {
		assertTrue(GameDriver.idleUntil(() -> manager().getStatus() != before && humanTurn(), 20));
	}

	private static void touch(View card, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		GameDriver.idleUntil(() -> true, 1);
	}

	private static AlertDialog latestDialog() {
		GameDriver.idleUntil(() -> false, 1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps an item of the dialog's grid menu, by its item id. */
	private static void clickMenuItem(int itemId) {
		gridItem(2, 4);
		AdapterView<?> menu = (AdapterView<?>) shadowOf(latestDialog()).getView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemIdAtPosition(i) == itemId) menu.performItemClick(null, i, itemId);
		}
	}

	private static void gridItem(int position, int id) {
		AdapterView<?> grid = (AdapterView<?>) view(R.id.downGrid);
		grid.performItemClick(grid.getChildAt(position), position, id);
	}

	@After
	public void stopGame() {
		if (gsc() != null) gsc().saveGame();
	}

	@Test
	public void twoFillsAskedTogetherEachRunTheirOwnAction() throws Exception {
		open();
		assertArrayEquals(new int[] {1, 1}, GameDriver.fillTwice(gsc()));
	}

	// Open Nine: a new deal, the user's turn comes
	@Test
	public void opensOnANewDeal() {
		open();
		assertTableValid();
		assertEquals(1, manager().getStatus().numRound);
		assertEquals(hand(1).size(), gsc().getGameScreen().getCardContainers().get(1).getChildCount());
		// each player starts from 100; who had no card to lay before the user's turn paid the bank
		NineStatus status = manager().getStatus();
		assertEquals(300, status.credits[1] + status.credits[2] + status.credits[3] + status.bank);
		assertEquals(String.valueOf(status.credits[1]), text(R.id.scorePlayer_0));
		assertEquals("Маша", text(R.id.namePlayer_1));
		assertEquals(View.VISIBLE, view(R.id.text_your_move).getVisibility());
	}

	// Lay a card by tap, double-tap and drag; a card that does not fit is refused; the
	// computers lay theirs in turn
	@Test
	public void laysByTapDoubleTapAndDragAndRefusesACardThatDoesNotFit() {
		open();
		List<Card> hand = hand(1);
		hand.removeAll(legal());
		((View) hand.get(0).getTag()).performClick();
		assertTrue(humanTurn());
		assertTrue(hand(1).contains(hand.get(0)));

		for (int way = 0; way < 3; way++) {
			Card card = legal().get(0);
			View view = (View) card.getTag();
			// cards on the lines and stakes in the bank
			int acts = manager().getStatus().bank / 10;
			for (int id = 4; id < 8; id++) acts += manager().getSmartsMap().get(id).getCardsSize();
			if (way == 0) {
				view.performClick();
			} else if (way == 1) {
				for (int i = 0; i < 2; i++) {
					touch(view, MotionEvent.ACTION_DOWN, 5, 5);
					touch(view, MotionEvent.ACTION_UP, 5, 5);
				}
			} else {
				Card target = new Card();
				manager().getCardsAvailableForMove(card, target);
				View line = (View) manager().getSmartsMap().get(target.getWhose()).getFirstCard().getTag();
				int[] from = new int[2];
				int[] to = new int[2];
				view.getLocationOnScreen(from);
				line.getLocationOnScreen(to);
				touch(view, MotionEvent.ACTION_DOWN, 5, 5);
				touch(view, MotionEvent.ACTION_MOVE, 5 + to[0] - from[0], 5 + to[1] - from[1]);
				touch(view, MotionEvent.ACTION_UP, 5 + to[0] - from[0], 5 + to[1] - from[1]);
			}
			assertTrue(GameDriver.idleUntil(() -> humanTurn() && card.getWhose() > 3, 20));
			int after = manager().getStatus().bank / 10;
			for (int id = 4; id < 8; id++) after += manager().getSmartsMap().get(id).getCardsSize();
			// the user's card, then each computer laid one or paid a pass
			assertTrue(after - acts >= 3);
			assertTableValid();
		}
	}

	// A player who cannot lay passes: the stake goes to the bank, shown on the user's side
	@Test
	public void theUserPassesAndPaysTheStakeIntoTheBank() {
		open();
		// the bank and the user's credit as shown at two turns of the user in one round, between
		// which the user's bubble came up saying "pass"
		int[] shown = {0, 0, 0, 0, 0};
		// whether the bubble shows, and whether it came up since the user's last turn
		boolean[] bubble = {true, false};
		assertTrue(playUntil(() -> {
			boolean shows = view(R.id.wordPlayerCont_0).isShown() && text(R.id.wordBodyPlayer_0).equals("Пас");
			bubble[1] |= shows && !bubble[0];
			bubble[0] = shows;
			if (!humanTurn()) return false;
			// the game waits for the user: what it posted before is on the screen
			shadowOf(Looper.getMainLooper()).idle();
			boolean pass = bubble[1] && manager().getStatus().numRound == shown[4];
			bubble[1] = false;
			shown[pass ? 2 : 0] = Integer.parseInt(text(R.id.bankScore));
			shown[pass ? 3 : 1] = Integer.parseInt(text(R.id.scorePlayer_0));
			shown[4] = manager().getStatus().numRound;
			return pass;
		}, 120));
		assertTrue(shown[2] - shown[0] >= 10);
		assertTrue(shown[1] - shown[3] >= 10);
	}

	// The first to empty the hand takes the bank; the next round is dealt after OK
	@Test
	public void theRoundEndsWithTheBankToTheWinnerAndANewDeal() {
		settings().putString("anim_move", "0").commit();
		open();
		assertTrue(playUntil(() -> roundOkButton() != null, 120));
		int winner = 0;
		for (int id = 1; id < 4; id++) if (hand(id).isEmpty()) winner = id;
		assertNotEquals(0, winner);
		assertEquals("Банк мой!", text(new int[] {0, R.id.wordBodyPlayer_0, R.id.wordBodyPlayer_1, R.id.wordBodyPlayer_2}[winner]));
		NineStatus status = manager().getStatus();
		assertEquals(0, status.bank);
		assertEquals("0", text(R.id.bankScore));
		assertEquals(300, status.credits[1] + status.credits[2] + status.credits[3]);
		assertEquals(String.valueOf(status.credits[winner]), text(new int[] {0, R.id.scorePlayer_0, R.id.scorePlayer_1, R.id.scorePlayer_2}[winner]));

		roundOkButton().performClick();
		assertTrue(GameDriver.idleUntil(() -> manager().getStatus().numRound == 2 && humanTurn(), 20));
		assertTableValid();
	}

	// Game over: the dialog with each player's profit or loss and total; New game, Exit
	@Test
	public void gameOverShowsTheResultsThenNewGameOrExit() {
		settings().putString("anim_move", "0").putString("credit", "50").putBoolean("dialog_round_finish", false).commit();
		ActivityController<? extends Activity> game = open();
		for (int i = 0; i < 2; i++) {
			assertTrue(playUntil(() -> !manager().isGameInProgress(), 240));
			AlertDialog dialog = latestDialog();
			ViewGroup rows = (ViewGroup) shadowOf(dialog).getView().findViewById(R.id.gameOverCont);
			assertEquals(3, rows.getChildCount());
			for (int id = 1; id < 4; id++) {
				View row = rows.getChildAt(id - 1);
				int score = manager().getStatus().credits[id] - 50;
				assertEquals(score, manager().getRateService().getRate(id).score);
				assertEquals(String.valueOf(score), ((TextView) row.findViewById(R.id.score)).getText().toString());
				assertEquals(score > 0 ? "Выигрыш:" : "Проигрыш:", ((TextView) row.findViewById(R.id.titleScore)).getText().toString());
			}
			if (i == 0) {
				NineStatus before = manager().getStatus();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				waitNewStatus(before);
				// the credits start again: in the new game's first round nobody has more than 50,
				// and all that was paid is in the bank
				NineStatus status = manager().getStatus();
				int total = status.bank;
				for (int id = 1; id < 4; id++) {
					assertTrue(status.credits[id] <= 50);
					total += status.credits[id];
				}
				assertEquals(150, total);
			} else {
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				assertTrue(GameDriver.idleUntil(game.get()::isFinishing, 5));
			}
		}
	}

	// Undo takes back the user's card and the computers' moves after it; redo plays them
	@Test
	public void undoAndRedoTheUsersMove() {
		open();
		String before = table();
		((View) legal().get(0).getTag()).performClick();
		assertTrue(GameDriver.idleUntil(NineGameTest::humanTurn, 20));
		String after = table();

		NineStatus status = manager().getStatus();
		gridItem(0, 2);
		waitNewStatus(status);
		assertEquals(before, table());

		status = manager().getStatus();
		gridItem(1, 3);
		waitNewStatus(status);
		assertEquals(after, table());
		assertTableValid();
	}

	// The list menu: restart and new game (confirmed), settings, leaderboard, help, change game
	@Test
	public void listMenuRestartsNewGameSettingsLeaderboardHelpAndChangeGame() {
		Activity pager = open().get();
		List<Card> dealt = hand(1);
		((View) legal().get(0).getTag()).performClick();
		assertTrue(GameDriver.idleUntil(NineGameTest::humanTurn, 20));

		for (int item = 2; item > 0; item--) {
			NineStatus status = manager().getStatus();
			clickMenuItem(item);
			latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitNewStatus(status);
			// a restart deals the same cards again, a new game others
			assertEquals(item == 2, dealt.equals(hand(1)));
		}

		clickMenuItem(3);
		ActivityController<? extends Activity> settings = GameDriver.startNext(pager);
		assertTrue(settings.get() instanceof SettingsScreen);
		GameDriver.idleUntil(() -> false, 1);
		settings.get().getSharedPreferences(config().getPreferencesName(), 0).edit().putString("player_name", "Вася").commit();
		assertEquals("Вася", text(R.id.namePlayer_0));
		settings.pause().stop().destroy();

		manager().getRateService().putRate(2, 40, 40);
		clickMenuItem(4);
		AlertDialog dialog = latestDialog();
		ViewGroup rows = (ViewGroup) shadowOf(dialog).getView().findViewById(R.id.rate_rows);
		assertEquals(1, rows.getChildCount());
		assertEquals("Маша", ((TextView) rows.getChildAt(0).findViewById(R.id.cell1)).getText().toString());
		shadowOf(dialog).getView().findViewById(R.id.reset_button).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(GameDriver.idleUntil(() -> manager().getRateService().getRatesAll().isEmpty(), 5));

		clickMenuItem(5);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("девятка бубен"));

		clickMenuItem(6);
		assertEquals(SelectGameScreen.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pager.isFinishing());
	}

	// Leaving the screen saves the game; coming back, after the app was gone, restores it
	@Test
	public void leavingSavesTheGameAndComingBackRestoresIt() throws Exception {
		ActivityController<? extends Activity> game = open();
		((View) legal().get(0).getTag()).performClick();
		assertTrue(GameDriver.idleUntil(NineGameTest::humanTurn, 20));
		String left = table();
		game.get().finish();
		manager().getGameThread().join(5000);
		game.pause().stop().destroy();
		AndroidController.createInstance(game.get().getApplication());
		open();
		assertEquals(left, table());
		assertTrue(manager().getMoveLog().isAvailableUndo());
	}

	// The rules

	private NineGameManager own;

	private PackOfCards pack;

	/** A manager of its own, with no screen, whose cards the test hands out. */
	private void newManager() {
		own = new NineGameManager();
		own.init(AndroidController.getInstance(), false);
		own.status = new NineStatus(3, 100);
		own.status.playerIdMove = 1;
		pack = own.getPackOfCards();
	}

	private Smart give(int smartId, int... cardIds) {
		Smart smart = own.getSmartsMap().get(smartId);
		for (int id : cardIds) smart.addCard(pack.getCard(id));
		return smart;
	}

	@Test
	public void theNineOfDiamondsOpensThenNinesAndNextRanksOfALineMayBeLaid() {
		newManager();
		Smart south = give(1, 93, 91, 83, 104);
		give(2, 92);
		// before the nine of diamonds only it may be laid, and only by the player whose turn it is
		assertNull(own.getCardsAvailableForMove(pack.getCard(91), new Card()));
		assertNull(own.getCardsAvailableForMove(pack.getCard(92), new Card()));
		Card target = new Card();
		assertEquals(Arrays.asList(pack.getCard(93)), own.getCardsAvailableForMove(pack.getCard(93), target));
		assertEquals(4, target.getWhose());

		south.removeCard(pack.getCard(93));
		give(4, 93);
		assertEquals(Arrays.asList(pack.getCard(91), pack.getCard(83)), own.getCardsAvailableForLay(south));
		target.setWhose(4);
		assertNull(own.getCardsAvailableForMove(pack.getCard(91), target));
		target.setWhose(5);
		assertEquals(1, own.getCardsAvailableForMove(pack.getCard(91), target).size());

		LineSmart diamonds = (LineSmart) give(4, 83);
		assertTrue(diamonds.accepts(pack.getCard(73)));
		assertTrue(diamonds.accepts(pack.getCard(103)));
		assertFalse(diamonds.accepts(pack.getCard(63)));
		assertFalse(diamonds.accepts(pack.getCard(113)));
		assertFalse(diamonds.accepts(pack.getCard(74)));
	}

	@Test
	public void aPassPaysTheStakeOrAllThatIsLeftIntoTheBank() {
		newManager();
		own.status.playerIdMove = 2;
		own.status.credits[3] = 4;
		own.createMove(2, 2, new ArrayList<Card>());
		own.createMove(3, 3, new ArrayList<Card>());
		NineStatus status = own.getStatus();
		assertEquals(90, status.credits[2]);
		assertEquals(0, status.credits[3]);
		assertEquals(14, status.bank);
		assertEquals(1, status.playerIdMove);
	}

	@Test
	public void levelTwoFreesItsOwnCardsLevelThreeHoldsBackWhatOthersWait() {
		newManager();
		PlayerSmart west = (PlayerSmart) give(2, 61, 71, 91, 112, 122);
		List<Card> cards = Arrays.asList(pack.getCard(91), pack.getCard(112));
		Random random = new Random(1);
		assertEquals(pack.getCard(91), west.lead(cards, 2, random));
		assertEquals(pack.getCard(112), west.lead(cards, 3, random));
		Set<Card> chosen = new HashSet<Card>();
		for (int i = 0; i < 20; i++) chosen.add(west.lead(cards, 1, random));
		assertEquals(2, chosen.size());
	}

	// whole rounds at the lowest and the highest level: the lines stay legal at every turn
	@Test
	public void theComputersLayOnlyLegalCards() {
		settings().putString("anim_move", "0").putString("difficulty_level", "1")
				.putBoolean("dialog_round_finish", false).commit();
		open();
		assertTrue(playUntil(() -> manager().getStatus().numRound == 2, 120));
		settings().putString("difficulty_level", "3").commit();
		assertTrue(playUntil(() -> manager().getStatus().numRound == 3, 120));
	}

	// a round in which a player cannot pay any more ends the game: the most credit wins
	@Test
	public void theGameIsOverAtTheEndOfTheRoundWhenAPlayerCannotPay() {
		settings().putString("anim_move", "0").commit();
		open();
		NineStatus status = manager().getStatus();
		status.credits[1] = 30;
		status.credits[2] = 0;
		status.credits[3] = 0;
		status.bank = 0;
		assertTrue(playUntil(() -> !manager().isGameInProgress(), 120));
		status = manager().getStatus();
		assertEquals(1, status.numRound);
		assertEquals(30, status.credits[1] + status.credits[2] + status.credits[3]);
		int winner = 1;
		for (int id = 1; id < 4; id++) {
			if (status.credits[id] > status.credits[winner]) winner = id;
			assertEquals(status.credits[id] - 100, manager().getRateService().getRate(id).totalScore);
		}
		View won = latestDialog().findViewById(R.id.gameOverYuoWon);
		assertEquals(winner == 1, won.getVisibility() == View.VISIBLE);
	}

}

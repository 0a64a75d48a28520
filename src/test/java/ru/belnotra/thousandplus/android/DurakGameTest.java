/*
 * Each test opens a Durak table through DurakTable under Robolectric and plays as a user would.
 * playUntil lets the game run until its condition holds; drag, tap and press act on cards and menu
 * buttons; waitInput lets the game settle before state is read. Player 1 is the user and player 2
 * the computer. The home pile holds attacks, the defence pile holds the beats, and the asserted
 * strings are the app's Russian texts.
 */
package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;
import ru.belnotra.thousandplus.android.activities.durak.DurakGamePager;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.game.durak.PlayerSmart;
import ru.belnotra.thousandplus.android.game.durak.Util;

/**
 * The jobs of Durak, each from the game list as a user plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class DurakGameTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean onTable(DurakTable t, Card card, int line) {
		return ((View) card.getTag()).getParent() == t.activity.findViewById(line);
	}

	/** Not a card of a rank on the table. */
	private static Card offRank(DurakTable t) {
		// Collects attacks and beats alike and returns the first hand card whose rank matches none
		// of them; it returns null when every card in hand could be thrown in.
		List<Card> table = new ArrayList<Card>(t.home().getCards());
		table.addAll(t.defence().getCards());
		for (Card card : t.hand()) {
			if (Util.calculateCardTypeSize(table, card.getType()) == 0) return card;
		}
		return null;
	}

	@Test
	public void opensOnANewDeal() {
		DurakTable t = DurakTable.open(2, 300);
		// Two hands of six leave 24 in the deck, as a 36-card deck gives; the trump is the suit of
		// the deck's first card.
		assertEquals(6, t.gsc.getGameScreen().getCardContainers().get(1).getChildCount());
		assertEquals(View.VISIBLE, t.activity.findViewById(R.id.trampSuit).getVisibility());
		assertEquals(t.status().suitTrump, t.deck().getFirstCard().getSuit());
		assertEquals("24", text(t.activity.getMainView(), R.id.deckCountText));
		assertEquals("Андрей", ((TextView) t.activity.getMainView().findViewWithTag("namePlayer_1")).getText());
	}

	@Test
	public void userAttacksAndThrowsInOnlyByRank() {
		DurakTable t = DurakTable.open(2, 300);
		// Any card may lead on an empty table, so the first card in hand has to be accepted.
		t.playUntil(() -> t.myMove() && !t.defending() && t.home().getCardsSize() == 0);
		Card card = t.hand().get(0);
		t.drag(card);
		t.waitInput();
		assertTrue(t.home().getCards().contains(card));
		assertTrue(onTable(t, card, R.id.homeCardsLine_0));

		t.playUntil(() -> t.myMove() && !t.defending() && t.home().getCardsSize() > 0 && offRank(t) != null);
		Card wrong = offRank(t);
		int table = t.home().getCardsSize();
		// The off-rank card comes back: it stays in hand, the table is unchanged and the screen is
		// not left locked.
		t.drag(wrong);
		assertTrue(t.hand().contains(wrong));
		assertEquals(table, t.home().getCardsSize());
		assertFalse(t.gsc.isLockScreen());

		t.playUntil(() -> t.myMove() && !t.defending() && t.home().getCardsSize() > 0 && t.legal() != null);
		Card more = t.legal();
		t.tap(more);
		t.waitInput();
		assertTrue(t.home().getCards().contains(more));
	}

	@Test
	public void userBeatsTheComputersAttackAndTheComputerBeatsHis() {
		DurakTable t = DurakTable.open(2, 0);
		// Two or more attacks mean the computer has thrown in, so the rank of its last card must
		// already be on the table.
		t.playUntil(() -> t.myMove() && t.defending() && t.home().getCardsSize() > 1);
		Card attack = t.home().getLastCard();
		List<Card> table = new ArrayList<Card>(t.home().getCards());
		table.remove(attack);
		table.addAll(t.defence().getCards());
		assertTrue("the computer throws in a rank on the table", Util.calculateCardTypeSize(table, attack.getType()) > 0);
		for (Card card : t.hand()) {
			// With clubs as trump, a nine of spades is beaten by a higher spade or by any club;
			// every other card must be refused.
			boolean beats = card.getSuit() == attack.getSuit() ? card.getWeight() > attack.getWeight()
					: card.getSuit() == t.status().suitTrump;
			if (!beats) {
				t.drag(card);
				assertTrue(t.hand().contains(card));
			}
		}
		t.playUntil(() -> t.myMove() && t.defending() && t.legal() != null);
		Card beat = t.legal();
		t.drag(beat);
		t.waitInput();
		assertTrue(t.defence().getCards().contains(beat));
		assertTrue(onTable(t, beat, R.id.homeCardsLine_1));

		// With roles swapped, the computer's last beat must follow the same rule against the
		// user's last attack.
		t.playUntil(() -> t.myMove() && !t.defending() && t.defence().getCardsSize() > 0);
		Card mine = t.home().getLastCard();
		Card his = t.defence().getLastCard();
		assertTrue(his.getSuit() == mine.getSuit() ? his.getWeight() > mine.getWeight()
				: his.getSuit() == t.status().suitTrump);
	}

	@Test
	public void takeBitoAndEnoughEndTheUsersPartOfTheRound() {
		DurakTable t = DurakTable.open(2, 0);
		t.playUntil(() -> t.myMove() && t.defending() && t.deck().getCardsSize() > 0);
		assertEquals("Беру", t.button());
		List<Card> table = new ArrayList<Card>(t.home().getCards());
		t.press(0);
		t.waitInput();
		assertTrue(t.hand().containsAll(table));
		// After the user takes, the computer leads the next round too.
		assertEquals(2, t.status().playerIdBeginRound);

		t.playUntil(() -> t.myMove() && !t.defending() && t.home().getCardsSize() > 0
				&& t.defence().getCardsSize() == t.home().getCardsSize() && t.deck().getCardsSize() > 6);
		assertEquals("Бито", t.button());
		table = new ArrayList<Card>(t.home().getCards());
		table.addAll(t.defence().getCards());
		// a hand is filled up to six from the deck; one that took earlier may hold more
		int held = t.hand().size();
		t.press(0);
		t.waitInput();
		t.okRound();
		t.waitInput();
		assertTrue(t.trash().getCards().containsAll(table));
		// A hand of 2 is refilled to 6; a hand of 8 keeps 8.
		assertEquals(Math.max(6, held), t.hand().size());
		// After bito the defender, the computer, leads next.
		assertEquals(2, t.status().playerIdBeginRound);

		t.playUntil(() -> t.myMove() && "Хватит".equals(t.button()));
		assertEquals(1, ((PlayerSmart) t.smart(2)).getResponseCode());
		table = new ArrayList<Card>(t.home().getCards());
		table.addAll(t.defence().getCards());
		t.press(0);
		t.waitInput();
		assertTrue(t.roundDialog());
		// Ending the throw-in closes the round with the computer picking up every card that was on
		// the table.
		assertEquals("Берёт карты.", text(t.activity.getMainView(), R.id.bodyText));
		t.okRound();
		t.waitInput();
		assertTrue(t.smart(2).getCards().containsAll(table));
	}

	@Test
	public void aTapOnTheHiddenButtonsPlaceDoesNothing() {
		DurakTable t = DurakTable.open(2, 0);
		// after a round, when the hidden button has had an action
		t.playUntil(() -> t.myMove() && !t.defending() && t.home().getCardsSize() == 0 && t.trash().getCardsSize() > 0);
		assertNull(t.button());
		GridView grid = t.activity.getScreenMenu();
		View cell = grid.getChildAt(0);
		// A down and an up at the centre of the first cell, each followed by 150 ms of idle, make
		// a complete tap that must change nothing.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell.getWidth() / 2f, cell.getHeight() / 2f, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		}
		t.waitInput();
		assertTrue(t.myMove() && !t.defending() && t.home().getCardsSize() == 0);
	}

	@Test
	public void gameOverNamesTheDurakAndTheLeaderboardKeepsIt() {
		DurakTable t = DurakTable.open(2, 0);
		t.playUntil(() -> t.dialog() != null);
		AlertDialog over = t.dialog();
		// The durak is whoever still holds cards: the user, else the computer, else nobody, which
		// is a draw.
		boolean userDurak = t.smart(1).getCardsSize() > 0;
		String title = userDurak ? "Дурак: Игрок" : t.smart(2).getCardsSize() > 0 ? "Дурак: Андрей" : "Ничья: дурака нет.";
		assertEquals(title, text(over.getWindow().getDecorView(), R.id.gameOverYuoWon));
		assertEquals(2, ((ViewGroup) over.findViewById(R.id.rate_rows)).getChildCount());
		over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		t.waitInput();
		assertEquals("24", text(t.activity.getMainView(), R.id.deckCountText));

		// Item 4 opens the leaderboard, where the user's row ends in 1 if he was the durak and 0
		// otherwise; the reset needs a confirmation before the rates are empty.
		t.menu(4);
		AlertDialog rates = t.dialog();
		ViewGroup rows = (ViewGroup) rates.findViewById(R.id.rate_rows);
		assertEquals(2, rows.getChildCount());
		assertTrue(text(rows, R.id.cell3).endsWith(userDurak ? "1" : "0"));
		rates.findViewById(R.id.reset_button).performClick();
		DurakTable.idle();
		t.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DurakTable.idle();
		assertTrue(t.gm().getRateService().getRatesAll().isEmpty());
	}

	@Test
	public void undoTakesBackTheUsersLastMove() {
		DurakTable t = DurakTable.open(2, 0);
		List<Card> before = new ArrayList<Card>();
		// The condition also plays: whenever the user leads on an empty table it records the hand
		// and taps the first card, and it stops once one attack and one beat lie on the table.
		t.playUntil(() -> {
			if (t.myMove() && !t.defending() && t.home().getCardsSize() == 0) {
				before.clear();
				before.addAll(t.hand());
				t.tap(before.get(0));
				t.waitInput();
			}
			return t.myMove() && !t.defending() && t.home().getCardsSize() == 1 && t.defence().getCardsSize() == 1;
		});
		// Button 1 undoes: the table empties, the hand returns in its old order and it is the
		// user's move again.
		t.press(1);
		t.waitInput();
		assertEquals(0, t.home().getCardsSize());
		assertEquals(0, t.defence().getCardsSize());
		assertEquals(DurakTable.ids(before), DurakTable.ids(t.hand()));
		assertTrue(t.myMove());
	}

	@Test
	public void listMenuStartsAgainHelpsAndChangesTheGame() {
		DurakTable t = DurakTable.open(2, 0);
		List<Card> dealt = t.hand();
		t.playUntil(() -> t.deck().getCardsSize() < 24 && t.myMove());
		// Item 2, once confirmed, replays the same deal with the same hand; item 1 deals anew.
		t.menu(2);
		t.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		t.waitInput();
		assertEquals("24", text(t.activity.getMainView(), R.id.deckCountText));
		assertEquals(DurakTable.ids(dealt), DurakTable.ids(t.hand()));

		t.playUntil(() -> t.deck().getCardsSize() < 24 && t.myMove());
		t.menu(1);
		t.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		t.waitInput();
		assertEquals("24", text(t.activity.getMainView(), R.id.deckCountText));

		// Item 5 shows the rules; item 6 opens the game list and finishes this activity.
		t.menu(5);
		assertTrue(((TextView) t.dialog().findViewById(android.R.id.message)).getText().toString()
				.startsWith("Подкидной дурак"));
		t.dialog().dismiss();

		t.menu(6);
		assertEquals(SelectGameScreen.class.getName(),
				shadowOf(t.activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.activity.isFinishing());
	}

	@Test
	public void settingsReachTheGame() {
		DurakTable t = DurakTable.open(2, 0);
		t.menu(3);
		android.app.Activity settings = GameDriver.startNext(t.activity).get();
		android.preference.PreferenceFragment page = (android.preference.PreferenceFragment)
				settings.getFragmentManager().findFragmentById(R.id.realtabcontent);
		((android.preference.EditTextPreference) page.findPreference("player_name")).setText("Вася");
		((android.preference.ListPreference) page.findPreference("sorted_cards")).setValue("1");
		((ViewGroup) settings.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		DurakTable.idle();
		// Switching tabs swaps the fragment, so it has to be looked up again.
		page = (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.realtabcontent);
		((android.preference.ListPreference) page.findPreference("player_size")).setValue("3");
		settings.finish();
		t.waitInput();
		assertEquals("Вася", ((TextView) t.activity.getMainView().findViewWithTag("namePlayer_0")).getText());
		assertEquals(3, t.players());
		assertEquals(View.VISIBLE, t.activity.findViewById(R.id.contPlayer_2).getVisibility());
		List<Card> hand = t.hand();
		// Order "1" sorts the hand by type, so no type is below the one before it.
		for (int i = 1; i < hand.size(); i++) {
			assertTrue(hand.get(i - 1).getType() <= hand.get(i).getType());
		}
	}

	@Test
	public void leavingSavesTheGameAndComingBackRestoresIt() {
		DurakTable t = DurakTable.open(2, 0);
		t.playUntil(() -> t.myMove() && t.home().getCardsSize() > 0);
		List<Card> hand = t.hand();
		List<Card> table = new ArrayList<Card>(t.home().getCards());
		int trump = t.status().suitTrump;
		t.activity.finish();
		DurakTable again = new DurakTable((DurakGamePager) GameDriver.openGame(3).get());
		again.waitInput();
		assertEquals(DurakTable.ids(hand), DurakTable.ids(again.hand()));
		assertEquals(hand.size(), again.gsc.getGameScreen().getCardContainers().get(1).getChildCount());
		again.activity.finish();
		// Waits, with a limit of 10, for the old game thread to end before a new controller is
		// built, as after a restart.
		assertTrue(GameDriver.idleUntil(() -> !t.gm().getGameThread().isAlive(), 10));

		// The new controller must restore the hand, table and trump from the saved files.
		AndroidController.createInstance(RuntimeEnvironment.getApplication());
		DurakTable back = new DurakTable((DurakGamePager) GameDriver.openGame(3).get());
		back.waitInput();
		assertTrue(back.gm() != t.gm());
		assertEquals(DurakTable.ids(hand), DurakTable.ids(back.hand()));
		assertEquals(DurakTable.ids(table), DurakTable.ids(back.home().getCards()));
		assertEquals(trump, back.status().suitTrump);
		assertEquals(hand.size(), back.gsc.getGameScreen().getCardContainers().get(1).getChildCount());
		assertTrue(back.myMove());
		// One more step shows that the restored game still plays on.
		back.step();
	}
}

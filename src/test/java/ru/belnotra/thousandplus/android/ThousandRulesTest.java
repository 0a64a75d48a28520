/*
 * Checks the computer player's choices on hands that the tests set by hand: its bid limits and
 * widow bids, playing only legal cards, the limit on concessions, and differences between levels.
 * Setup opens game 1 and waits until the game waits for the user. The tests then rewrite hands,
 * status fields and preferences directly, using deal to clear the table and hand out chosen cards,
 * and lead to lay a card as if it had been played.
 */
package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.belnotra.thousandplus.android.ThousandGameTest.gm;
import static ru.belnotra.thousandplus.android.ThousandGameTest.home;
import static ru.belnotra.thousandplus.android.ThousandGameTest.player;
import static ru.belnotra.thousandplus.android.ThousandGameTest.prefs;
import static ru.belnotra.thousandplus.android.ThousandGameTest.rules;
import static ru.belnotra.thousandplus.android.ThousandGameTest.status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.game.thousand.PlayerSmart;
import ru.belnotra.thousandplus.android.game.thousand.Scoresheet;

/**
 * The computer player's rules, on hands laid out in a running game while it waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ThousandRulesTest {

	/**
	 * The fixed seed 7 makes every shuffle repeat from run to run.
	 */
	private final Random random = new Random(7);

	@Before
	public void gameWaitsForTheUser() {
		prefs("").edit().putString("anim_move", "0").commit();
		GameDriver.openGame(1);
		ThousandGameTest.await(ThousandGameTest::waitsForUser);
	}

	/**
	 * Takes every card off the table and gives player id the cards named by id, type * 10 + suit.
	 */
	private static PlayerSmart deal(int id, int... cards) {
		PackOfCards pack = gm().getPackOfCards();
		// Every smart is emptied and the pack released before cards are handed out, so any card
		// can be given again.
		for (Smart smart : gm().getSmartsMap().values()) smart.removeAllCards();
		pack.release();
		for (int card : cards) player(id).addCard(pack.getCard(card));
		return player(id);
	}

	private static void level(int level) {
		prefs("").edit().putString("difficulty_level", String.valueOf(level)).commit();
	}

	/**
	 * Lays card on the home of the player who leads the trick, as if played.
	 */
	private static void lead(int playerId, Card card) {
		// Laying the card, naming its owner as the trick's starter and setting numCardDrawing to 1
		// makes the bot see one card already played.
		card.setWhose(playerId);
		home(playerId).addCard(card);
		status().playerIdBeginDrawing = playerId;
		status().numCardDrawing = 1;
	}

	@Test
	public void biddingStaysWithinWhatTheHandAllows() {
		// no marriage: 120 at most; a marriage adds its value
		assertEquals(120, deal(2, 141, 101, 131, 114, 94, 122, 93).getMaxWordLimitations());
		// The same kind of hand with a marriage raises the limit from 120 to 260, and turning on
		// thousand_trumps3 raises the all-aces hand from 120 to 320.
		assertEquals(260, deal(2, 134, 124, 131, 121, 94, 122, 93).getMaxWordLimitations());
		PlayerSmart aces = deal(2, 141, 142, 143, 144, 94, 122, 93);
		assertEquals(120, aces.getMaxWordLimitations());
		rules().edit().putBoolean("thousand_trumps3", true).commit();
		assertEquals(320, aces.getMaxWordLimitations());
		List<Card> pack = new ArrayList<Card>();
		for (int i = 0; i < 24; i++) pack.add(gm().getPackOfCards().getCardAt(i));
		for (int trial = 0; trial < 60; trial++) {
			// The level cycles 1, 2, 3 across trials, so each level sees 20 shuffled hands.
			level(1 + trial % 3);
			Collections.shuffle(pack, random);
			PlayerSmart bot = deal(2);
			for (Card card : pack.subList(0, 7)) bot.addCard(card);
			int max = bot.getMaxWordLimitations();
			for (int current = 100; current < 400; current += 5) {
				int bid = bot.widow(current);
				// At every current bid from 100 up to 395, the widow answer must be a pass (0) or
				// exactly 5 more, and never above the hand's limit.
				assertTrue(bid == 0 || bid == current + 5 && bid <= max);
			}
		}
		// a strong hand raises the bid
		level(3);
		assertEquals(105, deal(2, 141, 101, 134, 124, 144, 104, 142).widow(100));
	}

	@Test
	public void computerPlaysOnlyLegalCards() {
		List<Card> pack = new ArrayList<Card>();
		for (int i = 0; i < 24; i++) pack.add(gm().getPackOfCards().getCardAt(i));
		status().playerIdBeginRound = 1;
		status().playerIdMove = 2;
		for (int trial = 0; trial < 150; trial++) {
			level(1 + trial % 3);
			Collections.shuffle(pack, random);
			PlayerSmart bot = deal(2);
			for (Card card : pack.subList(1, 8)) bot.addCard(card);
			// Trump is drawn from 0 to 4, where 0 means no trump, matching the "none" used by
			// legalCards.
			status().suitTrump = random.nextInt(5);
			Card led = pack.get(0);
			// In every fourth trial the bot leads, with no card yet played in the trick; in the
			// others, player 3 has led the first card of the shuffled pack.
			boolean leader = trial % 4 == 0;
			if (leader) {
				status().playerIdBeginDrawing = 2;
				status().numCardDrawing = 0;
			} else {
				lead(3, led);
			}
			Card card = bot.lead();
			assertTrue(bot.getCards().contains(card));
			if (!leader) {
				boolean hasSuit = false;
				boolean hasTrump = false;
				for (Card held : bot.getCards()) {
					hasSuit |= held.getSuit() == led.getSuit();
					hasTrump |= held.getSuit() == status().suitTrump;
				}
				// The bot must follow the led suit if it can, otherwise play trump if it can;
				// otherwise any card passes.
				if (hasSuit) assertEquals(led.getSuit(), card.getSuit());
				else if (hasTrump) assertEquals(status().suitTrump, card.getSuit());
			}
		}
	}

	@Test
	public void theConcessionLimitHoldsOnlyWhileItsRuleIsOn() {
		Scoresheet sheet = gm().getScoresheet();
		// Three concessions are allowed; each marks the next row with ROSP and MASK_ALIVE. The
		// fourth is refused until thousand_painting4 is turned off.
		for (int conceded = 0; conceded < 3; conceded++) {
			assertTrue(gm().getAgreementManager().isAssign(1));
			sheet.setBool(sheet.size(), 1, Scoresheet.ROSP, Scoresheet.MASK_ALIVE, true);
		}
		assertFalse("no fourth concession", gm().getAgreementManager().isAssign(1));
		rules().edit().putBoolean("thousand_painting4", false).commit();
		assertTrue(gm().getAgreementManager().isAssign(1));
	}

	@Test
	public void higherLevelsPlayBetter() {
		// second in a trick led with the nine of hearts: the middle level wins it cheapest, the
		// top level with its ace, so that the third player cannot take it
		status().playerIdBeginRound = 1;
		status().suitTrump = 0;
		for (int level = 2; level <= 3; level++) {
			level(level);
			PlayerSmart bot = deal(2, 144, 104, 134, 91, 101, 112, 122);
			lead(3, gm().getPackOfCards().getCard(94));
			assertEquals(level == 2 ? 134 : 144, bot.lead().getId());
		}
		// the top level leads its marriage to declare it; the discards keep the marriage
		rules().edit().putBoolean("thousand_trumps1", true).commit();
		PlayerSmart bot = deal(2, 134, 124, 91, 111, 101, 92, 113, 93, 141, 143);
		status().playerIdBeginDrawing = 2;
		status().numCardDrawing = 0;
		assertEquals(124, bot.lead().getId());
		status().valueTender = 100;
		// The two discards must be distinct, and neither may have type 12, 13 or 14.
		List<Card> down = bot.downCard();
		assertEquals(2, down.size());
		assertNotEquals(down.get(0), down.get(1));
		for (Card card : down) assertTrue(card.getType() != 12 && card.getType() != 13 && card.getType() != 14);
		// The stake must be a multiple of 5, from 100 up to the bot's getMaxWord().
		int stake = bot.stake();
		assertTrue(stake >= 100 && stake % 5 == 0 && stake <= bot.getMaxWord());
	}

}

package ru.belnotra.thousandplus.android.game.thousand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.R;

/**
 * Игрок тысячи: рука, очки раунда, ставка, и игра компьютера (торговля, сброс, заказ, ход).
 * Рука отсортирована; очки, бочка, ставка и привязки сохраняются вместе с игрой.
 * Чем выше уровень сложности, тем точнее компьютер оценивает руку и разумнее ходит.
 */
public class PlayerSmart extends ThousandSmart {
	private static final long serialVersionUID = -4375104626640731745L;

	/**
	 * Порядок старшинства карт в масти.
	 */
	private static final int[] TYPES_ORDER = {Card.TYPE_ACE, Card.TYPE_TEN, Card.TYPE_KING, Card.TYPE_QUEEN, Card.TYPE_JACK, Card.TYPE_NINE};

	private transient ThousandGameManager gameManager;

	private int score;
	private boolean barrel;
	private int valueTender = -1;
	private int humanResponse = -1;
	private int bindHomeId;
	private int bindTrickId;

	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		this.gameManager = (ThousandGameManager) gameManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Card> getCards() {
		return (List<Card>) super.getCards();
	}

	/**
	 * Карта попадает в руку и рука сортируется, поэтому индекс новой карты - ее место в руке.
	 */
	@Override
	public void addCard(Card card) {
		super.addCard(card);
		card.setWhere(Card.HANDCARD);
		Collections.sort(getCards(), createCardComparator());
	}

	/**
	 * Перетащить можно только одну карту.
	 */
	@Override
	public List<Card> getSubCards(Card card) {
		cardsAvailableForExp.clear();
		cardsAvailableForExp.add(card);
		return cardsAvailableForExp;
	}

	public int getScore() {
		return score;
	}

	@Override
	public void setScore(int score) {
		this.score = score;
	}

	public boolean isBarrel() {
		return barrel;
	}

	public void setBarrel(boolean barrel) {
		this.barrel = barrel;
	}

	public int getValueTender() {
		return valueTender;
	}

	public void setValueTender(int valueTender) {
		this.valueTender = valueTender;
	}

	public int getHumanResponse() {
		return humanResponse;
	}

	public void setHumanResponse(int humanResponse) {
		this.humanResponse = humanResponse;
	}

	public void bindHomeId(int homeId) {
		bindHomeId = homeId;
	}

	public int getBindHomeId() {
		return bindHomeId;
	}

	public void bindTrickId(int trickId) {
		bindTrickId = trickId;
	}

	public int getBindTrickId() {
		return bindTrickId;
	}

	/**
	 * Больше какой ставки торговаться нельзя: 120 без марьяжа на руке, иначе 120 плюс марьяжи.
	 */
	public int getMaxWordLimitations() {
		return getMaxWord();
	}

	/**
	 * Наибольший заказ, который позволяет рука.
	 */
	public int getMaxWord() {
		return 120 + getMarriages(getCards());
	}

	/**
	 * Согласен ли игрок на пересдачу. Человеку предлагается выбор; компьютер просит пересдачу,
	 * если без нее ему нечего ждать от руки или от прикупа.
	 */
	public boolean redealing(int reasonKeyResId) {
		if (getId() == 1) return true;
		if (reasonKeyResId == R.string.config_key_thousand_retake1 || reasonKeyResId == R.string.config_key_thousand_retake3) {
			ArrayList<Card> cards = new ArrayList<Card>(getCards());
			for (Smart smart : gameManager.getSmartsMap().values()) {
				if (smart.getName() == ThousandGameManager.SMART_NAME_HOME) cards.addAll(smart.getCards());
			}
			return estimate(cards) < getStatus().valueTender;
		}
		return getMarriages(getCards()) == 0;
	}

	/**
	 * Ставка в торговле: на 5 больше текущей, если рука ее тянет, иначе 0 - пас.
	 */
	public int widow(int currentTender) {
		int level = getLevel();
		int value = estimate(getCards()) + 10 * level;
		if (level == GameConfig.DIFFICULTY_LEVEL_MIN) value += Utilites.rnd(-20, 20);
		int max = Math.min(value - value % 5, getMaxWordLimitations());
		return currentTender + 5 <= max ? currentTender + 5 : 0;
	}

	/**
	 * Две карты для сброса, по одной каждому сопернику. null - игрок расписывается: начиная со
	 * среднего уровня компьютер сдается, когда после прикупа заказа ему не взять.
	 */
	public List<Card> downCard() {
		ThousandStatus status = getStatus();
		final int level = getLevel();
		if (level > GameConfig.DIFFICULTY_LEVEL_MIN && !status.isGoldRound && !isBarrel()
				&& gameManager.getAgreementManager().isAssign(getId())
				&& estimate(getCards()) < status.valueTender / 2) {
			return null;
		}
		List<Card> cards = new ArrayList<Card>(getCards());
		Collections.sort(cards, new Comparator<Card>() {
			@Override
			public int compare(Card a, Card b) {
				return getKeepValue(a, level) - getKeepValue(b, level);
			}
		});
		return new ArrayList<Card>(cards.subList(0, 2));
	}

	/**
	 * Окончательный заказ после сброса: на высшем уровне компьютер поднимает его до своей оценки.
	 */
	public int stake() {
		int valueTender = getStatus().valueTender;
		if (getLevel() < GameConfig.DIFFICULTY_LEVEL_MAX) return valueTender;
		int value = Math.min(estimate(getCards()), getMaxWord());
		return Math.max(valueTender, value - value % 5);
	}

	/**
	 * Ход компьютера по правилам: в масть первой карты взятки, без нее - козырем, без козыря -
	 * любой картой. На низшем уровне карта выбирается наугад из разрешенных.
	 */
	public Card lead() {
		ThousandStatus status = getStatus();
		List<Card> legal = getLegalCards(status);
		int level = getLevel();
		if (level == GameConfig.DIFFICULTY_LEVEL_MIN) return legal.get(Utilites.rnd(0, legal.size() - 1));
		if (status.playerIdBeginDrawing == getId()) return leadFirst(legal, status, level);
		return follow(legal, status, level);
	}

	/**
	 * Карты, которыми можно ходить сейчас.
	 */
	private List<Card> getLegalCards(ThousandStatus status) {
		Card first = getPackOfCards().getCard(0, 0, Card.MOVECARD, status.playerIdBeginDrawing);
		if (status.playerIdBeginDrawing != getId() && first != null) {
			List<Card> cards = getSuitCards(getCards(), first.getSuit());
			if (cards.isEmpty() && status.suitTrump > 0 && status.suitTrump <= 4)
				cards = getSuitCards(getCards(), status.suitTrump);
			if (!cards.isEmpty()) return cards;
		}
		return new ArrayList<Card>(getCards());
	}

	/**
	 * Первый ход во взятке: объявить марьяж, если можно, затем старшие карты, затем младшая.
	 */
	private Card leadFirst(List<Card> legal, ThousandStatus status, int level) {
		PackOfCards pOfC = getPackOfCards();
		Agreement agreement = gameManager.getAgreement();
		boolean canDeclare = agreement.getBool(R.string.config_key_thousand_trumps1)
				|| pOfC.getVolCards(0, 0, Card.TRICKCARD, getId()) != 0;
		if (canDeclare) {
			int[] marriages = new int[5];
			Util.fillArr(marriages, 0);
			for (int suit = 1; suit <= 4; suit++) {
				if (isMarriage(legal, suit)) marriages[suit] = Util.getSuitWeight(suit);
			}
			int suit = Util.getSuitMax(marriages);
			if (suit > 0) return getCard(legal, Card.TYPE_QUEEN, suit);
		}
		// старшая карта масти, которой нет ни у кого выше: туз или десятка при вышедшем тузе
		for (Card card : legal) {
			if (card.getType() == Card.TYPE_ACE) return card;
		}
		if (level == GameConfig.DIFFICULTY_LEVEL_MAX) {
			for (Card card : legal) {
				if (card.getType() == Card.TYPE_TEN && pOfC.getVolCards(Card.TYPE_ACE, card.getSuit(), Card.TRICKCARD, 0) > 0)
					return card;
			}
		}
		return getLowCard(legal);
	}

	/**
	 * Ответ во взятке: дать очки партнеру по защите, побить дешевле всего или сбросить младшую.
	 */
	private Card follow(List<Card> legal, ThousandStatus status, int level) {
		PackOfCards pOfC = getPackOfCards();
		Card first = pOfC.getCard(0, 0, Card.MOVECARD, status.playerIdBeginDrawing);
		Card best = first;
		for (int i = 0; i < pOfC.size(); i++) {
			Card card = pOfC.getCardAt(i);
			if (card.getWhere() == Card.MOVECARD && isBeat(card, best, status.suitTrump)) best = card;
		}
		boolean last = status.numCardDrawing >= 2;
		boolean partner = best.getWhose() != status.playerIdBeginRound && getId() != status.playerIdBeginRound;
		if (level == GameConfig.DIFFICULTY_LEVEL_MAX && partner && last) {
			Card give = null;
			for (Card card : legal) {
				if (!isMarriagePart(card) && (give == null || card.getWeight() > give.getWeight())) give = card;
			}
			if (give != null) return give;
		}
		Card win = null;
		for (Card card : legal) {
			if (isBeat(card, best, status.suitTrump)) {
				// последним бьет дешевле всего, вторым на высшем уровне - старшей картой
				boolean better = win == null || (last || level < GameConfig.DIFFICULTY_LEVEL_MAX
						? card.getWeight() < win.getWeight() : card.getWeight() > win.getWeight());
				if (better) win = card;
			}
		}
		if (win != null && !(partner && last)) return win;
		return getLowCard(legal);
	}

	/**
	 * Бьет ли карта card карту best: старшая той же масти или козырь по некозырю.
	 */
	private static boolean isBeat(Card card, Card best, int suitTrump) {
		if (card.getSuit() == best.getSuit()) return card.getWeight() > best.getWeight();
		return suitTrump > 0 && card.getSuit() == suitTrump;
	}

	/**
	 * Младшая карта, по возможности не из марьяжа.
	 */
	private Card getLowCard(List<Card> cards) {
		Card low = null;
		for (Card card : cards) {
			if (low == null || isMarriagePart(low) && !isMarriagePart(card)
					|| isMarriagePart(low) == isMarriagePart(card) && card.getWeight() < low.getWeight())
				low = card;
		}
		return low;
	}

	/**
	 * Ценность карты для сброса: чем меньше, тем охотнее карта отдается сопернику.
	 */
	private int getKeepValue(Card card, int level) {
		if (level == GameConfig.DIFFICULTY_LEVEL_MIN) return card.getWeight();
		int value = card.getWeight() * 2;
		if (isMarriagePart(card)) value += 100;
		// на высшем уровне короткую масть отдать легче: появится возможность бить козырем
		if (level == GameConfig.DIFFICULTY_LEVEL_MAX) value += getSuitCards(getCards(), card.getSuit()).size();
		return value;
	}

	/**
	 * Сколько очков можно ждать от карт: взятки старшими картами каждой масти (их очки и то,
	 * что придет к ним от соперников), длинная масть с марьяжем в козырях и сами марьяжи.
	 * На низшем уровне считаются только тузы.
	 */
	private int estimate(Collection<Card> cards) {
		int level = getLevel();
		int[] lengths = new int[5];
		int[] tricks = new int[5];
		int[] marriageLengths = new int[5];
		Util.fillArr(lengths, 0);
		Util.fillArr(tricks, 0);
		Util.fillArr(marriageLengths, 0);
		for (int suit = 1; suit <= 4; suit++) {
			lengths[suit] = getSuitCards(cards, suit).size();
			for (int type : TYPES_ORDER) {
				if (getCard(cards, type, suit) == null || (type != Card.TYPE_ACE && level == GameConfig.DIFFICULTY_LEVEL_MIN)) break;
				tricks[suit]++;
			}
			if (isMarriage(cards, suit)) marriageLengths[suit] = lengths[suit];
		}
		int volTrick = 0;
		int value = 0;
		for (int suit = 1; suit <= 4; suit++) {
			volTrick += tricks[suit];
			for (int i = 0; i < tricks[suit]; i++) value += getCard(cards, TYPES_ORDER[i], suit).getWeight();
		}
		int trump = Util.getSuitMax(marriageLengths);
		if (trump > 0) volTrick += Math.max(0, lengths[trump] - Math.max(tricks[trump], 2) - 1);
		value += Util.getTrickWeight(volTrick);
		if (volTrick > 0 || gameManager.getAgreement().getBool(R.string.config_key_thousand_trumps1))
			value += getMarriages(cards);
		return value;
	}

	/**
	 * Сумма марьяжей среди карт, и четыре туза, если их разрешено объявлять.
	 */
	private int getMarriages(Collection<Card> cards) {
		int sum = 0;
		for (int suit = 1; suit <= 4; suit++) {
			if (isMarriage(cards, suit)) sum += Util.getSuitWeight(suit);
		}
		int aces = 0;
		for (Card card : cards) {
			if (card.getType() == Card.TYPE_ACE) aces++;
		}
		if (aces == 4 && gameManager.getAgreement().getBool(R.string.config_key_thousand_trumps3))
			sum += Util.getMarAceWeight();
		return sum;
	}

	private static boolean isMarriage(Collection<Card> cards, int suit) {
		return getCard(cards, Card.TYPE_KING, suit) != null && getCard(cards, Card.TYPE_QUEEN, suit) != null;
	}

	private boolean isMarriagePart(Card card) {
		return (card.getType() == Card.TYPE_QUEEN || card.getType() == Card.TYPE_KING) && isMarriage(getCards(), card.getSuit());
	}

	private static Card getCard(Collection<Card> cards, int type, int suit) {
		for (Card card : cards) {
			if (card.getType() == type && card.getSuit() == suit) return card;
		}
		return null;
	}

	private static List<Card> getSuitCards(Collection<Card> cards, int suit) {
		List<Card> result = new ArrayList<Card>();
		for (Card card : cards) {
			if (card.getSuit() == suit) result.add(card);
		}
		return result;
	}

	private ThousandStatus getStatus() {
		return gameManager.getReferee().getStatus();
	}

	private int getLevel() {
		return gameManager.getGameConfig().getDifficultyLevel();
	}
}

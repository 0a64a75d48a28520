package ru.belnotra.thousandplus.android.game.thousand;

import ru.belnotra.cardsdk.game.Card;

/**
 * Взятки игрока, стопка рубашкой вверх перед ним. Карта взятки принадлежит игроку, взявшему ее:
 * по этому признаку проверяется, брал ли игрок взятку, прежде чем объявить марьяж.
 */
public class TrickSmart extends ThousandSmart {
	private static final long serialVersionUID = -3318797380920436126L;

	private int bindPlayerId;

	public void bindPlayerId(int playerId) {
		bindPlayerId = playerId;
	}

	@Override
	public void addCard(Card card) {
		getCards().add(card);
		card.setBindSmartId(getId());
		card.setWhere(Card.TRICKCARD);
		card.setWhose(bindPlayerId);
	}
}

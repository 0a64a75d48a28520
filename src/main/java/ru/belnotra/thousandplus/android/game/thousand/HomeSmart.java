package ru.belnotra.thousandplus.android.game.thousand;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;

public class HomeSmart extends ThousandSmart {
	public static final String TAG = "HomeSmart";
	private static final long serialVersionUID = -7070914959855473206L;

	/**
	 * No rule check is done here; the card is appended and rebound whatever its source.
	 */
	@Override
	public void addCard(Card card) {
		getCards().add(card);
		//переместить карту в блэнк
		card.setWhere(Card.MOVECARD);
		card.setBindSmartId(getId());
	}//addCard(Card)

	public List<Card> getSubCards(Card card) {
		//не используется
		return null;
	}//getSubCards(Card)

	/**
	 * Always returns null after clearing, so callers must handle null.
	 */
	public TreeSet<Card> getCardsAvailableForExp() {
		//из блэнка нельзя куда-либо переместить карты
		cardsAvailableForExp.clear();
		return null;
	}//getCardsAvailableForExp()
	
	/**
	 * The result depends on the manager's phase. In phase 1 only a card from another column may
	 * enter an empty blank. In phase 3 only a card from this column may enter, and only if
	 * chekLead passes. Any other phase accepts nothing.
	 */
	public List<Card> getCardsAvailableForImp(Card cardMove, Card cardForVerify) {
		cardsAvailableForImp.clear();
		ThousandGameManager gameManager = (ThousandGameManager) getGameManager();
		Smart smartBindCard = gameManager.getSmartsMap().get(cardMove.getWhose());
		
		if (gameManager.getFaze() == ThousandGameManager.FAZE_DOWN_CARDS) {
			//в пустой блэнк можно положить только карту из другой колонки
			if (getCardsSize() == 0 && smartBindCard.getColumn() != getColumn())
				cardsAvailableForImp.add(cardMove);
			//end if
		} else if (gameManager.getFaze() == ThousandGameManager.FAZE_LEAD) {
			//в пустой блэнк можно положить карту из своей колонки, если ход верный
			if (getCardsSize() == 0 && smartBindCard.getColumn() == getColumn() && chekLead(cardMove))
				cardsAvailableForImp.add(cardMove);
			//end if
		}//end if
		
		return cardsAvailableForImp;
	}//getCardsAvailableForImp(Card, Card)
	
	/**
	 * The player who began the trick may always play. Others must follow the first card's suit if
	 * they hold it. Otherwise, when they hold trump and the trump suit is within 1..4, they must
	 * play trump. Each refusal also shows a toast. With no first card, every move passes.
	 */
	private boolean chekLead(Card cardMove) {
		boolean legal = true;
		
		ThousandGameManager gameManager = (ThousandGameManager) getGameManager();
		ThousandStatus status = gameManager.getReferee().getStatus();
		PackOfCards pOfC = gameManager.getPackOfCards();
		PlayerSmart smartBindCard = (PlayerSmart) gameManager.getSmartsMap().get(cardMove.getWhose());
		int playerIdBindCard = smartBindCard.getId();
		
		if (status.playerIdBeginDrawing != playerIdBindCard) {
			
			Card firstCard = pOfC.getCard(0, 0, Card.MOVECARD, status.playerIdBeginDrawing);
			if (firstCard != null) {
				
				//у игрока есть карты масти первой карты
				if (pOfC.getVolCards(0, firstCard.getSuit(), Card.HANDCARD, playerIdBindCard) > 0) {
					//карта должна быть той же масти, что и первая
					if (cardMove.getSuit() != firstCard.getSuit()) {
						getGameManager().getGameListener().showToast(R.string.thousand_game_tost_wrong_move);
						legal = false;
					}//end if
				} else if (pOfC.getVolCards(0, status.suitTrump, Card.HANDCARD, playerIdBindCard) > 0 &&
						cardMove.getSuit() != status.suitTrump && status.suitTrump > 0 &&
						status.suitTrump <= 4) {
					getGameManager().getGameListener().showToast(R.string.thousand_game_tost_wrong_move);
					legal = false;
				}//if
				
			}//if
			
		}//if
		
		return legal;
	}//chekLead(Card)
	
	/**
	 * Every pair of cards compares as equal.
	 */
	public final static class BlankCardComparator implements Comparator<Card> {
		public int compare(Card o1, Card o2) {
			return 0;
		}//compare(Card, Card)
	}//BlankCardComparator
	
}//HomeSmart

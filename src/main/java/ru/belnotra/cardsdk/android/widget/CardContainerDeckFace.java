/*
 * Face-up deck container: added cards get both face flags set. The deck is stacked as in the back
 * deck, except that the last takeCard cards fan out by stepAltX. After removals only the top card
 * stays focusable and clickable.
 */
package ru.belnotra.cardsdk.android.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

//TODO: ImageView - заменить на карточную вьюшку
public class CardContainerDeckFace extends CardContainerImp {

	public static final String TAG = "CardContainerDeckFace";

	/**
	 * Number of top cards fanned out in relayout, set by the two-argument constructor or
	 * setTakeCard.
	 */
	private int takeCard = 1;
	
	public CardContainerDeckFace() {
	}

	public CardContainerDeckFace(RelativeLayout mainView, int takeCard) {
		super(mainView);
		this.takeCard = takeCard;
	}

	@Override
	public void setBlankView(ImageView blankView, String blankPrefixImageName,
			int deckId) {
		super.setBlankView(blankView, blankPrefixImageName, deckId);
		blankView.setFocusable(false);
		blankView.setClickable(false);
	}
	
	@Override
	public void setTakeCard(int takeCard) { this.takeCard = takeCard; }

	@Override
	public void addCardImp(Card card) {

		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, true);

		super.addCardImp(card);
	}

	@SuppressWarnings("unused")
	@Override
	public void relayout() {

		Log.d(TAG, "relayout");

		int count = getChildCount();

		if (count == 0) {
			return;
		}

		int x = 0;

		int stepX = Math.round(getStepX() * density);
		int stepL = Math.round(getStepAltX() * density);

		for (int i = 0; i < count; i++) {

			ImageView cardView = getChildAt(i);

			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView
					.getLayoutParams();

			layoutParams.leftMargin = x;

			// Example with 12 cards and takeCard 3: cards 0 to 9 sit at 0, card 10 at stepL and
			// card 11 at 2×stepL, since each card takes x before x is increased.
			if (i > (count - takeCard - 1)) {
				x += stepL;
			} else {

				int dis = ((i + 1) / 10) * stepX;

				if (x < dis) {
					x = dis;
				}

			}

		}

	}

	@Override
	protected void refrechFocusable() {

		int count = getChildCount();

		if (count == 0)
			return;

		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			view.setFocusable(false);
			view.setClickable(false);
		}

		// After every child is cleared, the last child, the top of the deck, is the only focusable
		// and clickable one.
		View lastView = getChildAt(count - 1);
		lastView.setFocusable(true);
		lastView.setClickable(true);
	}

	@Override
	public void removeCards(List<Card> cards) {
		// Cards are removed last to first, with one focus refresh after the whole batch.
		for (int i = cards.size() - 1; i > -1; i--) {
			removeCardImp(cards.get(i));
		}
		refrechFocusable();
	}

	@Override
	public void removeCard(Card card) {
		removeCardImp(card);
		refrechFocusable();
	}

}

/*
 * Face-down deck container: each added card has both face flags cleared, and relayout stacks cards
 * with a sideways shift every ten cards. setBlankView also sets the blank image and copies the
 * blank's padding onto the container. The focus refresh is empty, so no child focus is set here.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.game.Card;

//TODO: ImageView - заменить на карточную вьюшку
public class CardContainerDeckBack extends CardContainerImp {

	public static final String TAG = "CardContainerDeckBack";

	public CardContainerDeckBack(RelativeLayout mainView) {
		super(mainView);
	}
	
	public CardContainerDeckBack() {
	}

	@Override
	public void setBlankView(ImageView blankView, String blankPrefixImageName,
			int deckId) {

		this.blankView = blankView;

		setBlankPrefixImageName(blankPrefixImageName);
		setBlankDrawable(deckId);
		setPadding(blankView.getPaddingLeft(), blankView.getPaddingTop(),
				blankView.getPaddingRight(), blankView.getPaddingBottom());

	}

	@Override
	protected void addCardImp(Card card) {

		// FLAG_FACE and FLAG_REQUEST_FACE are cleared here and set by CardContainerDeckFace.
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, false);

		super.addCardImp(card);
	}

	@SuppressWarnings("unused")
	@Override
	public void relayout() {

		int x = 0;

		int count = getChildCount();

		int stepX = Math.round(getStepX() * density);

		for (int i = 0; i < count; i++) {

			ImageView cardView = getChildAt(i);

			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView
					.getLayoutParams();

			layoutParams.leftMargin = x;

			// Example: cards 0 to 9 get margin 0, cards 10 to 19 get stepX, and cards 20 to 29 get
			// 2×stepX, since x rises only after cards 9, 19 and so on are placed.
			int dis = ((i + 1) / 10) * stepX;

			if (x < dis) {
				x = dis;
			}

		}

	}

	@Override
	protected void refrechFocusable() {
	}
}

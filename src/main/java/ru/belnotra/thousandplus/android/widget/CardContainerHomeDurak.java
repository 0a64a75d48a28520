/*
 * Lays out the player's own Durak hand. Cards are added face up and on top, then placed left to
 * right from 0 with the blank view one step after the last card. The step is capped by the card
 * width and by the step of an optional linked container. preDrawImp re-lays out when the width
 * changes or the two steps differ.
 */
package ru.belnotra.thousandplus.android.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.game.Card;

public class CardContainerHomeDurak extends CardContainerImp {
	public static final String TAG = "CardContainerHomeDurak";

	private int layoutWidth;
	private CardContainerHomeDurak relativeContainer;

	public CardContainerHomeDurak() {
		// Both constructors set addToTop, so new cards go on top whichever constructor is used.
		addToTop = true;
	}

	public CardContainerHomeDurak(RelativeLayout layout) {
		super(layout);
		addToTop = true;
	}

	@Override
	protected void addCardImp(Card card) {
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, true);
		super.addCardImp(card);
	}

	@Override
	public void removeCards(List<Card> cards) {
		for (int i = cards.size() - 1; i > -1; i--) {
			removeCardImp(cards.get(i));
		}
		// Positions are recomputed only when the hand becomes empty; otherwise remaining cards
		// keep their margins until the next relayout.
		if (getChildCount() == 0) {
			relayout();
		}
		refrechFocusable();
	}

	@Override
	public void removeCard(Card card) {
		removeCardImp(card);
		if (getChildCount() == 0) {
			relayout();
		}
		refrechFocusable();
	}

	@Override
	public void relayout() {
		int size = getChildCount();
		ImageView cardView;
		ViewGroup.MarginLayoutParams lp, lpBlank;

		float contW = getLayout().getWidth();
		if (contW == 0) {
			return;
		}

		cardView = getBlankView();

		lpBlank = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();

		float w = cardView.getDrawable().getIntrinsicWidth()
				+ cardView.getPaddingLeft() + cardView.getPaddingRight();

		// The divisor is the card count, which leaves room for the blank after the last card. For
		// example, width 600, card 100 and 5 cards give 500 / 5 = 100. With no cards, float
		// division gives infinity, which is then clamped to the card width.
		float stepX = (contW - w) / (size + 1 < 1 ? 1 : size + 1 - 1);

		float x = 0;
		if (stepX > w) {
			stepX = w;
		}

		// Keep the step no wider than the linked container's
		if (relativeContainer != null) {
			float otherStepX = relativeContainer.getStepX();
			if (otherStepX > 0 && otherStepX < stepX) {
				stepX = otherStepX;
			}
		}

		// The step is stored as whole pixels, dropping the fraction.
		setStep((int) stepX, 0, 0, 0);

		for (int i = 0; i < size; i++) {
			cardView = getChildAt(i);
			lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
			lp.leftMargin = (int) x;
			x += stepX;
		}

		// The blank sits right after the last card, or at 0 when the hand is empty.
		lpBlank.leftMargin = (int) x;
	}

	public void setRelativeContainer(CardContainerHomeDurak relativeContainer) {
		this.relativeContainer = relativeContainer;
	}

	@Override
	protected void preDrawImp() {
		ViewGroup layout = getLayout();
		int w = layout.getWidth();

		// A width change or a step mismatch with the linked container forces a new layout pass
		// before drawing.
		if (w != this.layoutWidth
				|| (relativeContainer != null && getStepX() != relativeContainer
						.getStepX())) {
			this.layoutWidth = w;
			relayout();
			layout.requestLayout();
		}
	}
}

/*
 * Lays out the bottom player's hand face up across the container width. The first card starts at
 * the left edge and the last one ends at the right. Only when the cards are few enough to be
 * capped at card width is the row centred. preDrawImp repeats the layout whenever the width
 * changes.
 */
package ru.belnotra.thousandplus.android.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.game.Card;

public class CardContainerSouth extends CardContainerImp {
	public static final String TAG = "CardContanerSouth";

	private int layoutWidth;
	
	public CardContainerSouth() {
	}
	
	public CardContainerSouth(RelativeLayout layout) {
		super(layout);
	}

	@Override
	protected void addCardImp(Card card) {
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, true);
		super.addCardImp(card);
	}

	@Override
	public void relayout() {
		int size = getChildCount();
		ImageView cardView;
		ViewGroup.MarginLayoutParams lp;

		float contW = getLayout().getWidth();
		if (contW == 0 || size == 0) {
			return;
		}

		cardView = getBlankView();

		float w =  cardView.getDrawable().getIntrinsicWidth()
				+ cardView.getPaddingLeft() + cardView.getPaddingRight();

		// For example, width 600, card 100 and 8 cards give 500 / 7, about 71.4, so the row spans
		// the full width from 0. With 3 cards, 250 is capped to 100 and the row starts at (600 -
		// 300) / 2 = 150. A single card gives infinity, is capped and is centred.
		float stepX = (contW - w) / (size - 1);

		float x = 0;
		if (stepX > w) {
			stepX = w;
			x = (contW - ((size - 1) * stepX + w)) / 2;
		}

		for (int i = 0; i < size; i++) {
			cardView = getChildAt(i);
			lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
			lp.leftMargin = (int) x;
			x += stepX;
		}
	}

	
	@Override
	protected void preDrawImp() {
		ViewGroup layout = getLayout();
		int w = layout.getWidth();
		
		if (w != this.layoutWidth) {
			this.layoutWidth = w;
			relayout();
			layout.requestLayout();
		}
	}
}

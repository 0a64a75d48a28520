/*
 * Lays out the top opponent's row face down. Cards are centred horizontally, with a step that is
 * the smaller of the free width per gap and the configured dp step, and never wider than a card.
 * preDrawImp repeats the layout whenever the container width changes.
 */
package ru.belnotra.thousandplus.android.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.game.Card;

public class CardContainerNord extends CardContainerImp {
	public static final String TAG = "CardContainerNord";

	private int layoutWidth;

	public CardContainerNord() {
	}

	public CardContainerNord(RelativeLayout layout) {
		super(layout);
	}

	@Override
	protected void addCardImp(Card card) {
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, false);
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

		float stepXDP = Math.round(getStepX() * density);

		cardView = getBlankView();

		float w = cardView.getDrawable().getIntrinsicWidth()
				+ cardView.getPaddingLeft() + cardView.getPaddingRight();

		// For example, width 500, card 80, 6 cards and a 40 px step give min(84, 40) = 40, start x
		// = (500 - 280) / 2 = 110. A single card gives infinity, so the dp step is used and the
		// card is centred.
		float stepX = Math.min((contW - w) / (size - 1), stepXDP);
		if (stepX > w) {
			stepX = w;
		}
		float x = (contW - ((size - 1) * stepX + w)) / 2;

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

		// layoutWidth starts at 0, so the first non-zero width always triggers a layout.
		if (w != this.layoutWidth) {
			this.layoutWidth = w;
			relayout();
			layout.requestLayout();
		}
	}
}

/*
 * Lays out a side player's column. Cards are added face up only in debug builds. relayout spreads
 * them top to bottom and centres them vertically within the container height.
 */
package ru.belnotra.thousandplus.android.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.thousandplus.android.App;

public class CardContainerEastWest extends CardContainerImp {
	public static final String TAG = "CardContainerEastWest";
	
	public CardContainerEastWest() {
	}
	
	public CardContainerEastWest(RelativeLayout container) {
		super(container);
	}

	@Override
	protected void addCardImp(Card card) {
		// Both flags on side cards follow the debug flag of the app.
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, App.i().DEBUG);
		super.addCardImp(card);
	}

	@Override
	public void relayout() {
		int size = getChildCount();
		ImageView view;
		ViewGroup.MarginLayoutParams lp;
		
		float contH = getLayout().getHeight();
		if (contH == 0 || size == 0) {
			return;
		}
		
		// The configured step is in dp and is scaled to pixels by the screen density.
		float stepYDP = Math.round(getStepY() * density);

		view = getBlankView();
		float h =  view.getDrawable().getIntrinsicHeight()
				+ view.getPaddingTop() + view.getPaddingBottom();

		// Float division, so a single card gives infinity, min picks the dp step and the card is
		// centred. For example, height 400, card 100, 4 cards and a 60 px step give min(100, 60) =
		// 60, start y = (400 - 280) / 2 = 60, and margins 60, 120, 180, 240.
		float stepY = Math.min((contH - h) / (size - 1), stepYDP);
		if (stepY > h) {
			stepY = h;
		}
		float y = (contH - ((size - 1) * stepY + h)) / 2;
		
		for (int i = 0; i < size; i++) {
			view = getChildAt(i);
			lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.topMargin = (int) y;
			y += stepY;
		}
	}
}

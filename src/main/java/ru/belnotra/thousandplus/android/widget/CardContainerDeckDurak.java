/*
 * Shows a Durak deck. Cards are added face down, and only the first card placed into an empty
 * container is turned face up, drawn rotated a quarter turn, and sized square. relayout offsets
 * that first card by stepAltX and stacks the rest, pushing them right by stepX for each further
 * group of ten.
 */
package ru.belnotra.thousandplus.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.game.Card;

public class CardContainerDeckDurak extends CardContainerImp {
	public static final String TAG = "CardContainerDeckDurak";

	public CardContainerDeckDurak(RelativeLayout layout) {
		super(layout);
	}

	public CardContainerDeckDurak() {
	}

	@Override
	public void setBlankView(ImageView blankView, String blankPrefixImageName,
			int blankImageResId) {
		// The blank view's padding becomes the container's padding, which addCardImp later uses to
		// size the rotated card.
		this.blankView = blankView;
		setBlankPrefixImageName(blankPrefixImageName);
		setBlankDrawable(blankImageResId);
		setPadding(blankView.getPaddingLeft(), blankView.getPaddingTop(),
				blankView.getPaddingRight(), blankView.getPaddingBottom());
	}
	
	@Override
	protected void addCardImp(Card card) {
		// Every new card gets both flags off. Only the first card in an empty deck gets them back
		// on, below.
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, false);
		super.addCardImp(card);
		
		// The count is read after super.addCardImp, so it equals 1 only when this card went into
		// an empty container.
		if (getChildCount() == 1) {
			card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, true);
			ImageView cardView = getChildAt(0);
			Context context = getLayout().getContext();
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), card.getImgFaceResId());
			// Заранее сохраним исходные размеры изображения
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			Matrix mtx = new Matrix();
			mtx.postRotate(90);
			// Поворачиваем Bitmap
			Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
			// After a 90 degree turn the image is h wide, so the square minimum uses the original
			// height plus the vertical padding.
			int minWH = h + getPaddingBottom() + getPaddingTop();
			cardView.setMinimumWidth(minWH);
			cardView.setMinimumHeight(minWH);
			cardView.setImageBitmap(rotatedBMP);
		}
	}
	
	@Override
	public void relayout() {
		int size = getChildCount();
		ImageView cardView;
		ViewGroup.MarginLayoutParams layoutParams;
		int x = 0;

		int stepX = Math.round(getStepX() * density);
		int stepAltX = Math.round(getStepAltX() * density);

		for (int i = 0; i < size; i++) {
			cardView = getChildAt(i);
			layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
			if (i == 0) {
				// The first card alone gets the stepAltX offset, and x is then reset to 0 for the
				// stacked cards.
				x += stepAltX;
				layoutParams.leftMargin = x;
				x = 0;
			} else {
				layoutParams.leftMargin = x;
				// The margin is set before x grows, so a jump lands one card later. For example,
				// cards 1 to 9 sit at 0, the value computed at i = 9 gives card 10 a margin of
				// stepX, and card 20 moves to 2 * stepX.
				int dis = ((i + 1) / 10) * stepX;
				if (x < dis) {
					x = dis;
				}
			}
		}
	}

	@Override
	protected void refrechFocusable() {
	}
}

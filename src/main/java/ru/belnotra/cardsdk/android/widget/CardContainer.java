/*
 * Contract for card containers: a RelativeLayout holding one ImageView per card, plus card size,
 * padding, step offsets and a blank placeholder view. AddCardUiTask uses it to read positions and
 * to move cards with removeCards and addCards or insertCards. For animation it builds a copy
 * through the implementing class's no-arg constructor.
 */
package ru.belnotra.cardsdk.android.widget;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;

public interface CardContainer {

	RelativeLayout getLayout();

	void setLayout(RelativeLayout layout, boolean listenPreDraw);

	int getCardWidth();

	void setCardWidth(int cardWidth);

	int getCardHeight();

	void setCardHeight(int cardHeight);

	void scaleCardSize(int maxCardWidth);

	int getPaddingLeft();
	int getPaddingTop();
	int getPaddingRight();
	int getPaddingBottom();

	void setPadding(int left, int top, int right, int bottom);

	/**
	 * Step values are multiplied by display density before being used as pixels, so they are held
	 * in dp.
	 */
	int getStepX();
	int getStepY();
	int getStepAltX();
	int getStepAltY();
	
	void setStep(int stepX, int stepAltX, int stepY, int stepAltY);
	
	String getBlankPrefixImageName();

	void setBlankPrefixImageName(String blankPrefixImageName);

	/**
	 * May return null; AddCardUiTask then falls back to getLayout().
	 */
	ImageView getBlankView();

	void setBlankView(ImageView blankView, String blankPrefixImageName,
			int deckId);

	int getChildCount();

	ImageView getChildAt(int childIx);

	void addCards(List<Card> cards, boolean clearTag);

	void addCard(Card card);

	void insertCards(List<Card> cards, int index, boolean clearTag);

	void removeCards(List<Card> cards);

	void removeCard(Card card);

	void removeAll();

	void setBlankDrawable(int deckId);

	void setImgBgCardResId(int imageResouceId);

	void setIntersectObject(IntersectObject intersectObject);

	void relayout();
	
	void release();
	
	void invalidate();
	
	public void setTakeCard(int takeCard);
}

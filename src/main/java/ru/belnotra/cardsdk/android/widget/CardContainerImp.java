/*
 * Keeps a stack of card ImageViews inside a RelativeLayout, with an optional blank placeholder
 * view as the layout's first child, which getChildCount and getChildAt skip so card indices start
 * at zero. Each Card and its ImageView point to each other through their tags, so a view can be
 * reused when a card is added again. Every add, insert or remove goes through addCardImp or
 * removeCardImp, then relayout, then refrechFocusable. relayout stacks the cards by top margin and
 * shrinks the steps until they fit the layout height. A pre-draw listener reruns relayout when the
 * layout height changes, and an optional global-layout listener tells an IntersectObject whether
 * any child overlaps its view.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.util.Utilites;

public class CardContainerImp implements CardContainer {

	public static final String TAG = "CardContainerImp";
	protected boolean addToTop = false;
	/**
	 * Placeholder shown under an empty pile; when set it must be the layout's child at index 0,
	 * since card indexing shifts past that slot.
	 */
	protected ImageView blankView;
	private int cardHeight, cardWidth;
	private ViewTreeObserver observer;
	private OnPreDraw onPreDraw = new OnPreDraw();
	protected float density;
	private RelativeLayout layout;
	private CheckIntersect checkIntersect = new CheckIntersect();
	private IntersectObject intersectObject;
	/**
	 * Offsets between stacked cards in dp, turned into pixels with density in relayout; the Alt
	 * values apply to face-up cards, and relayout reads only the Y pair.
	 */
	private int stepX, stepY, stepAltX, stepAltY;
	/**
	 * Layout height seen at the last pre-draw; it starts at 0, so the first measured non-zero
	 * height triggers a relayout.
	 */
	private int lastHeight;
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private String blankPrefixImageName;
	private View.OnFocusChangeListener cardFocusListener;
	private View.OnTouchListener cardTouchListener;
	private View.OnClickListener cardClickListener;
	/**
	 * Background drawable for newly created card views; 0 means none.
	 */
	private int imgBgCardResId;

	public CardContainerImp() {

	}

	public CardContainerImp(RelativeLayout layout) {
		this();
		this.setLayout(layout, true);
	}

	/**
	 * The layout must already be set. A fresh observer is fetched when the held one is no longer
	 * alive, because listeners can only be added to a live one. A null object removes the
	 * listener.
	 */
	@Override
	public void setIntersectObject(IntersectObject intersectObject) {
		this.intersectObject = intersectObject;
		if (this.observer == null || !this.observer.isAlive())
			this.observer = this.layout.getViewTreeObserver();
		if (this.observer.isAlive()) {
			if (this.intersectObject != null)
				this.observer.addOnGlobalLayoutListener(checkIntersect);
			else
				this.observer.removeGlobalOnLayoutListener(checkIntersect);
		}

	}

	@Override
	public int getCardWidth() {
		return this.cardWidth;
	}

	@Override
	public void setCardWidth(int cardWidth) {
		this.cardWidth = cardWidth;
	}

	@Override
	public int getCardHeight() {
		return this.cardHeight;
	}

	@Override
	public void setCardHeight(int cardHeight) {
		this.cardHeight = cardHeight;
	}

	@Override
	public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
	}

	@Override
	public int getPaddingLeft() {
		return this.paddingLeft;
	}

	@Override
	public int getPaddingTop() {
		return this.paddingTop;
	}

	@Override
	public int getPaddingRight() {
		return this.paddingRight;
	}

	@Override
	public int getPaddingBottom() {
		return this.paddingBottom;
	}

	@Override
	public void setTakeCard(int page) {
		// No implemented
	}

	@Override
	public void setBlankView(ImageView blankView, String blankPrefixImageName, int deckId) {
		// The click listener is read at this moment, so setCardClickListener must be called first
		// for the blank view to get it. The blank view's padding becomes the container padding,
		// which is applied to card views created afterwards.
		this.blankView = blankView;
		this.blankPrefixImageName = blankPrefixImageName;
		this.setBlankDrawable(deckId);
		blankView.setClickable(true);
		blankView.setFocusable(true);
		blankView.setOnClickListener(this.cardClickListener);
		this.setPadding(blankView.getPaddingLeft(), blankView.getPaddingTop(), blankView.getPaddingRight(), blankView.getPaddingBottom());
	}

	@Override
	public void setBlankDrawable(int deckId) {
		if (this.blankView == null) {
			Log.e(CardContainerImp.TAG, "setBlankDrawable blankView is null");
		} else {
			Context context = this.blankView.getContext();
			Resources res = context.getResources();
			String pack = context.getPackageName();
			String defType = "drawable";
			// The name is built from the prefix and deck id. getIdentifier returns 0 when the app
			// package has no drawable of that name, and that case is only logged.
			final String name = PackOfCards.createCardImageName(new StringBuilder(blankPrefixImageName), deckId);
			int id = res.getIdentifier(name, defType, pack);
			if (id == 0) {
				Log.e(CardContainerImp.TAG, "setBlankDrawable. No such resource was found. Res name = " + name);
			} else {
				this.blankView.setImageResource(id);
			}
		}
	}

	@Override
	public ImageView getBlankView() {
		return blankView;
	}

	@Override
	public void setBlankPrefixImageName(String blankPrefixImageName) {
		this.blankPrefixImageName = blankPrefixImageName;
	}

	@Override
	public String getBlankPrefixImageName() {
		return this.blankPrefixImageName;
	}

	@Override
	public void setImgBgCardResId(int imgBgResId) {
		this.imgBgCardResId = imgBgResId;
	}

	@Override
	public RelativeLayout getLayout() {
		return this.layout;
	}

	@Override
	public void setLayout(RelativeLayout layout, boolean listenPreDraw) {
		this.layout = layout;
		// The tag is cast to String and read as four underscore-separated integers in the order
		// stepX, stepAltX, stepY, stepAltY, for example "0_0_10_20". Any other part count leaves
		// the steps unchanged, and a non-numeric part makes parseInt throw NumberFormatException.
		String tag = (String) layout.getTag();
		if (tag != null) {
			String[] step = Utilites.split(tag, "_");
			if (step != null && step.length == 4) {
				this.stepX = Integer.parseInt(step[0]);
				this.stepAltX = Integer.parseInt(step[1]);
				this.stepY = Integer.parseInt(step[2]);
				this.stepAltY = Integer.parseInt(step[3]);
			}
		}

		Context context = layout.getContext();
		this.density = context.getResources().getDisplayMetrics().density;
		// Without the pre-draw listener the stack is laid out again only on add, insert or remove,
		// not when the container is resized.
		if (listenPreDraw) {
			if (this.observer == null || !this.observer.isAlive())
				this.observer = layout.getViewTreeObserver();
			if (this.observer.isAlive())
				this.observer.addOnPreDrawListener(this.onPreDraw);
		}
	}

	/**
	 * Focus, touch and click listeners are attached to a card view when it is added, so cards
	 * already in the container keep the listeners they had.
	 */
	public void setCardFocusListener(View.OnFocusChangeListener cardFocusListener) {
		this.cardFocusListener = cardFocusListener;
	}

	public void setCardTouchListener(View.OnTouchListener cardTouchListener) {
		this.cardTouchListener = cardTouchListener;
	}

	public void setCardClickListener(View.OnClickListener cardClickListener) {
		this.cardClickListener = cardClickListener;
	}

	@Override
	public void addCard(Card card) {
		this.addCardImp(card);
		this.relayout();
		this.refrechFocusable();
	}

	/**
	 * Prepares one card's view and appends it to the layout without laying out; callers follow
	 * with relayout and refrechFocusable.
	 */
	protected void addCardImp(Card card) {
		final Context context = this.layout.getContext();

		ImageView view = (ImageView) card.getTag();
		// A card without a tag gets a new view and its resources are resolved once. A tagged card
		// reuses its view, which is first detached from any previous parent because addView
		// rejects a view that already has one.
		final boolean instImageView = view == null;
		final Resources res = context.getResources();
		final String pack = context.getPackageName();
		final String defType = "drawable";

		if (instImageView) {
			view = new ImageView(context);
			view.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);

			if (this.imgBgCardResId != 0)
				view.setBackgroundResource(this.imgBgCardResId);
			view.setTag(card);
			card.setTag(view);

			int resId = card.getImgFaceResId();

			// Resource ids are cached on the card. A 0 id triggers a lookup by image name, then by
			// the default name, and stays 0 if neither exists.
			if (resId == 0) {
				resId = res.getIdentifier(card.getImageName(), defType, pack);
				if (resId == 0)
					resId = res.getIdentifier(card.getImageNameDefault(), defType, pack);
				card.setImgFaceResId(resId);
			}

			resId = card.getImgBackResId();

			if (resId == 0) {
				resId = res.getIdentifier(card.getBackImageName(), defType, pack);
				if (resId == 0)
					resId = res.getIdentifier(card.getBackImageNameDefault(), defType, pack);
				card.setImgBackResId(resId);
			}
		} else {
			final ViewGroup vgrp = (ViewGroup) view.getParent();
			if (vgrp != null)
				vgrp.removeView(view);
		}

		// FLAG_VIS: card is visible
		view.setVisibility(card.isAttr(Card.FLAG_VIS) ? View.VISIBLE : View.INVISIBLE);
		view.setOnFocusChangeListener(this.cardFocusListener);
		view.setOnTouchListener(this.cardTouchListener);
		view.setOnClickListener(this.cardClickListener);

		// FLAG_REQUEST_FACE turns into face up (FLAG_FACE) once the card is laid out
		if (card.isAttr(Card.FLAG_REQUEST_FACE)) {
			card.setAttr(Card.FLAG_FACE, true);
			card.setAttr(Card.FLAG_REQUEST_FACE, false);
		}

		final boolean IS_FACE_UP = card.isAttr(Card.FLAG_FACE);
		final int resId = IS_FACE_UP ? card.getImgFaceResId() : card.getImgBackResId();

		// With a card width set, adjustViewBounds plus a max width scales the image down while
		// keeping its aspect ratio.
		if (this.cardWidth > 0) {
			view.setAdjustViewBounds(true);
			view.setMaxWidth(this.cardWidth);
		} else {
			view.setAdjustViewBounds(false);
		}

		// The image is set only when the view has none or the face/back choice changed, so
		// re-adding an unchanged card does not reload its drawable.
		if (view.getDrawable() == null || card.getImgResId() != resId) {
			view.setImageResource(resId);
			card.setImgResId(resId);
		}

		// Only face-up cards can take focus and clicks.
		view.setFocusable(IS_FACE_UP);
		view.setFocusableInTouchMode(false);
		view.setClickable(IS_FACE_UP);
		this.layout.addView(view);
	}

	/**
	 * The index counts cards only; the blank view is skipped.
	 */
	public Card getCardAt(int index) {
		return (Card) this.getChildAt(index).getTag();
	}

	@Override
	public void addCards(List<Card> cards, boolean clearTag) {
		for (int i = 0; i < cards.size(); i++) {
			Card card = cards.get(i);
			// clearTag drops the card's old view, so a fresh one is built with this container's
			// padding, background and listeners.
			if (clearTag)
				card.setTag(null);
			this.addCardImp(card);
		}
		this.relayout();
		this.refrechFocusable();
	}

	@Override
	public void insertCards(List<Card> cards, int index, boolean clearTag) {
		// Valid positions run from 0 to size inclusive, and index equal to size is a plain append.
		final int size = this.getChildCount();
		if (index < 0 || index > size) {
			Log.e(CardContainerImp.TAG, "insertCards index of range " + index);
			return;
		}

		if (index == size) {
			this.addCards(cards, clearTag);
			return;
		}

		for (int i = 0; i < cards.size(); i++) {
			Card card = cards.get(i);
			if (clearTag)
				card.setTag(null);
		}

		// Insertion in the middle rebuilds the whole stack: existing cards are gathered in order,
		// their views detached, the new cards spliced in and all re-added with clearTag false so
		// existing views are reused. For example, cards A, B, C with X inserted at 1 become A, X,
		// B, C.
		List<Card> allCard = new ArrayList<Card>();

		for (int i = 0; i < size; i++)
			allCard.add(this.getCardAt(i));

		this.removeAllViews();
		allCard.addAll(index, cards);
		this.addCards(allCard, false);
	}

	@Override
	public void removeCards(List<Card> cards) {
		// Cards are removed from the last to the first of the list, with a single relayout at the
		// end.
		for (int i = cards.size() - 1; i > -1; i--) {
			Card card = cards.get(i);
			this.removeCardImp(card);
		}
		this.relayout();
		this.refrechFocusable();
	}

	@Override
	public void removeCard(Card card) {
		this.removeCardImp(card);
		this.relayout();
		this.refrechFocusable();
	}

	protected void removeCardImp(Card card) {
		// A card with no tag has no view and is skipped. If its view is not in this layout, that
		// is logged, and the tag is cleared either way.
		ImageView v = (ImageView) card.getTag();
		if (v != null) {
			if (this.layout.indexOfChild(v) < 0)
				Log.e(CardContainerImp.TAG, "error remove card " + card.getImageName());
			this.layout.removeView(v);
			card.setTag(null);
		}
	}

	/**
	 * The blank view is focusable and clickable only while the container holds no cards.
	 */
	protected void refrechFocusable() {
		int cLen = this.getChildCount();
		View v = this.getBlankView();
		if (cLen == 0) {
			if (v != null) {
				v.setFocusable(true);
				v.setClickable(true);
			}
		} else {
			if (v != null) {
				v.setFocusable(false);
				v.setClickable(false);
			}
		}
	}

	@Override
	public void removeAll() {
		this.removeAllViews();
		this.relayout();
		this.refrechFocusable();
	}

	@Override
	public void release() {
		// Removes both listeners; the layout must already be set. Call this when the container is
		// discarded, so neither relayout nor the intersection check keeps running.
		if (this.observer == null || !this.observer.isAlive())
			this.observer = this.layout.getViewTreeObserver();
		if (this.observer.isAlive()) {
			this.observer.removeOnPreDrawListener(this.onPreDraw);
			this.observer.removeGlobalOnLayoutListener(this.checkIntersect);
		}
	}

	@Override
	public void invalidate() {
		// Only requests a layout pass; card margins are not recomputed here.
		this.layout.requestLayout();
	}

	@Override
	public void relayout() {

		// Each card's top margin is the sum of the steps of the cards before it. After the loop,
		// yTop is the sum over all cards, the last one included.
		float yTop = 0f;
		final int childCount = this.getChildCount();
		// Steps in dp become whole pixels, e.g. stepY 10 at density 2 gives 20.
		float stepY = Math.round(this.stepY * this.density);
		float stepAltY = Math.round(this.stepAltY * this.density);
		// Before the first measure the height is 0, and then the loop runs once with unscaled
		// steps.
		final float committed_h = this.layout.getHeight();
		float resize_factor = 1f;

		// shrink the vertical steps until the cards fit into the container height
		do {
			for (int i = 0; i < childCount; i++) {

				final ImageView child = this.getChildAt(i);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
				lp.topMargin = (int) yTop;
				final Card card = (Card) child.getTag();
				final boolean isFaceUp = card.isAttr(Card.FLAG_FACE);
				yTop += isFaceUp ? stepAltY : stepY;

			}

			if (this.getChildCount() > 0) {
				final ImageView child = this.getChildAt(this.getChildCount() - 1);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
				// A card whose image was not found has no drawable and counts only its padding.
				final int height_child = (child.getDrawable() == null ? 0 : child.getDrawable().getIntrinsicHeight()) + child.getPaddingTop() + child.getPaddingBottom();
				// The minimum height asks for room for the whole stack: the last card's height
				// plus all steps.
				layout.setMinimumHeight((int) (height_child + yTop));

				// A single card taller than the container can't fit at any step, so all cards are
				// put at margin 0 and the method stops.
				if (height_child > committed_h) {

					for (int i = 0; i < childCount; i++) {
						final ImageView v = this.getChildAt(i);
						lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
						lp.topMargin = 0;
					}

					return;
				}

				// full_h is the stack's real extent. Example: five face-down cards 200 px tall
				// with 40 px steps give margins 0 to 160 and full_h 360. In a 300 px container the
				// factor is 300/360, about 0.83, so the steps shrink to about 33 and another pass
				// runs. Card height is not scaled, so passes repeat until the factor reaches 1 or
				// more.
				final float full_h = lp.topMargin + height_child;

				if (full_h > 0f) {
					resize_factor = committed_h / full_h;
					if (resize_factor > 0f && resize_factor < 1f) {
						stepAltY *= resize_factor;
						stepY *= resize_factor;
					}
				}
			}

			yTop = 0f;
		} while (committed_h > 0f && resize_factor < 1f);
	}

	@Override
	public int getChildCount() {
		// The blank view, when set, is taken to be at the layout's index 0, so it is left out of
		// the count and skipped by the index shift.
		return this.blankView == null ? this.layout.getChildCount() : this.layout.getChildCount() - 1;
	}

	@Override
	public ImageView getChildAt(int index) {
		return this.blankView == null ? (ImageView) this.layout.getChildAt(index) : (ImageView) this.layout.getChildAt(index + 1);
	}

	@Override
	public void scaleCardSize(int maxCardWidth) {
		// Only a positive width that differs from the current one rescales. Height follows a
		// 135:100 ratio, e.g. width 100 gives height 135. The loop walks every layout child, the
		// blank view included.
		if (maxCardWidth > 0 && maxCardWidth != this.cardWidth) {
			this.cardWidth = maxCardWidth;
			this.cardHeight = this.cardWidth * 135 / 100;

			for (int i = 0; i < this.layout.getChildCount(); i++) {
				ImageView v = (ImageView) this.layout.getChildAt(i);
				v.setAdjustViewBounds(true);
				v.setMaxWidth(this.cardWidth);
			}
		}
	}

	@Override
	public int getStepY() {
		return this.stepY;
	}

	@Override
	public int getStepX() {
		return this.stepX;
	}

	@Override
	public int getStepAltY() {
		return this.stepAltY;
	}

	@Override
	public int getStepAltX() {
		return this.stepAltX;
	}

	@Override
	public void setStep(int stepX, int stepAltX, int stepY, int stepAltY) {
		this.stepX = stepX;
		this.stepAltX = stepAltX;
		this.stepY = stepY;
		this.stepAltY = stepAltY;
	}

	protected void preDrawImp() {
		// Pre-draw fires on every frame, so relayout runs only when the height differs from the
		// last one seen; requestLayout then applies the new margins.
		final int height = this.layout.getHeight();
		if (height != this.lastHeight) {
			this.lastHeight = height;
			this.relayout();
			this.layout.requestLayout();
		}
	}

	/**
	 * Removes the card views and leaves the blank view at index 0.
	 */
	private void removeAllViews() {
		if (this.blankView == null)
			this.layout.removeViews(0, this.layout.getChildCount());
		else
			this.layout.removeViews(1, this.layout.getChildCount() - 1);
	}

	private final class OnPreDraw implements ViewTreeObserver.OnPreDrawListener {

		@Override
		public boolean onPreDraw() {
			// Returning true lets the current draw go ahead.
			CardContainerImp.this.preDrawImp();
			return true;
		}

	}

	/**
	 * Keeps the IntersectObject's set of containers in step with whether any child of this layout,
	 * the blank view included, overlaps the intersect view on screen. It re-evaluates only when
	 * the top child's screen position changed, or when the container hides or empties.
	 */
	private final class CheckIntersect implements ViewTreeObserver.OnGlobalLayoutListener {

		private Rect topCardRect = new Rect();
		private Rect intersectRect = new Rect();
		/**
		 * Screen position of the top child at the last evaluation; null forces the next visible
		 * pass to re-evaluate.
		 */
		private Point lastPoint;

		@Override
		public void onGlobalLayout() {

			View intersectView = CardContainerImp.this.intersectObject.getIntersectView();

			if (intersectView != null) {
				// A hidden container is withdrawn, and lastPoint is reset so the container is
				// evaluated again once shown.
				if (!CardContainerImp.this.layout.isShown()) {
					CardContainerImp.this.intersectObject.removeIntersectContainers(CardContainerImp.this);
					CardContainerImp.this.intersectObject.initVisibleIntersectView();
					this.lastPoint = null;
				} else if (intersectView.getGlobalVisibleRect(this.intersectRect)) {
					final int cCnt = CardContainerImp.this.layout.getChildCount();

					if (cCnt == 0) {
						CardContainerImp.this.intersectObject.removeIntersectContainers(CardContainerImp.this);
						CardContainerImp.this.intersectObject.initVisibleIntersectView();
					} else {
						final View card = CardContainerImp.this.layout.getChildAt(cCnt - 1);
						final Point p = new Point();

						if (card.getGlobalVisibleRect(this.topCardRect, p)) {
							// To re-evaluate, the container is removed, then added back if any
							// visible child's rectangle intersects the intersect view's rectangle,
							// and then the object refreshes its view.
							if (this.lastPoint == null || !this.lastPoint.equals(p.x, p.y)) {
								this.lastPoint = p;
								CardContainerImp.this.intersectObject.removeIntersectContainers(CardContainerImp.this);

								for (int i = 0; i < CardContainerImp.this.layout.getChildCount(); i++) {
									View view = CardContainerImp.this.layout.getChildAt(i);
									Rect rect = new Rect();
									if (view.getGlobalVisibleRect(rect)) {
										if (Rect.intersects(rect, this.intersectRect)) {
											CardContainerImp.this.intersectObject.addIntersectContainers(CardContainerImp.this);
											break;
										}
									}
								}
								CardContainerImp.this.intersectObject.initVisibleIntersectView();
							}

						}
					}
				}
			}
		}

	}

}

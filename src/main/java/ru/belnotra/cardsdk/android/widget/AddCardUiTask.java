/*
 * Moves a list of cards from one card container to another and, when the completion action asks
 * for it, animates copies of them flying across the screen. run() looks up both containers by id
 * and reads the screen positions of the first source card and of the target's reference view. Only
 * then does it move the real cards. On the animated path it builds a container of the target's
 * class inside a tagged overlay layout and translates that layout. Every early exit runs
 * drawCompletedAction directly; otherwise the action is handed to CardFlyAnimationListener.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;

public final class AddCardUiTask implements Runnable {

	private static final String TAG = "AddCardUiTask";

	public static final String TAG_FLYVIEW = "flyView";

	private ViewGroup mainView;

	private Context context;

	private int srcSmartId;
	private int targetSmartId;

	private CardContainer srcContainer;
	private CardContainer targetContainer;

	/**
	 * Insert position in the target. -1, the short constructor's default, or any value not below
	 * the target's child count means append.
	 */
	private int index;

	private List<Card> cards;

	private GameManager.AnimateAction drawCompletedAction;

	private Map<Integer, CardContainer> cardContainers;

	public AddCardUiTask(GameScreen gameScreen, int srcSmartId,
			int targetSmartId, List<Card> cards,
			GameManager.AnimateAction drawCompletedAction) {
		this(gameScreen, srcSmartId, targetSmartId, cards, -1,
				drawCompletedAction);
	}

	public AddCardUiTask(GameScreen gameScreen, int srcSmartId,
			int targetSmartId, List<Card> cards, int index,
			GameManager.AnimateAction drawCompletedAction) {

		this.srcSmartId = srcSmartId;
		this.targetSmartId = targetSmartId;
		this.cards = cards;
		this.index = index;
		this.drawCompletedAction = drawCompletedAction;

		mainView = gameScreen.getMainView();

		// gameScreen must also be a Context, otherwise this cast throws ClassCastException.
		context = (Context) gameScreen;

		cardContainers = gameScreen.getCardContainers();

	}

	public void run() {

		Log.d(TAG, TAG + " run");

		// first remove the previous animation
		View oldFlyView = mainView.findViewWithTag(TAG_FLYVIEW);
		if (oldFlyView != null) {
			mainView.removeView(oldFlyView);
			Log.d(TAG, "oldAnim.remove");
		}

		// A null or empty list, or an unknown container id, finishes at once with no move.
		if (cards == null || cards.size() == 0) {
			drawCompletedAction.run();
			return;
		}

		srcContainer = cardContainers.get(srcSmartId);
		targetContainer = cardContainers.get(targetSmartId);

		if (srcContainer == null || targetContainer == null) {
			drawCompletedAction.run();
			return;
		}

		// Координаты источника и цели берутся до перемещения карт

		boolean skeepAnimate = false;
		Point pointTopSrcView = null;
		Point pointTopTargetView = null;
		Rect blankRect = new Rect();

		// Positions are read before removeCards and insertCards change the views.
		// getGlobalVisibleRect returns false when a view has no visible part; the cards are still
		// moved, but the flight is skipped.
		if (drawCompletedAction.getAnimate() > 0) {
			ImageView srcView = (ImageView) cards.get(0).getTag();
			pointTopSrcView = new Point();
			if (!srcView.getGlobalVisibleRect(blankRect, pointTopSrcView)) {
				skeepAnimate = true;
			}
		}

		int childremCount = targetContainer.getChildCount();
		// Example: with 5 children, index 2 inserts and aims at child 2, while index 7 or -1
		// appends and aims at child 4, the current last one.
		boolean insertView = (index > -1 && index < childremCount);

		if (drawCompletedAction.getAnimate() > 0) {
			View targetView;
			int ixTargetView;

			if (insertView) {
				ixTargetView = index;
			} else {
				ixTargetView = childremCount - 1;
			}

			// Only an empty target with no insert reaches -1. It aims at the blank view, or at the
			// container layout when there is none.
			if (ixTargetView < 0) {
				targetView = targetContainer.getBlankView();
				if (targetView == null) {
					targetView = targetContainer.getLayout();
				}
			} else {
				targetView = targetContainer.getChildAt(ixTargetView);
			}

			pointTopTargetView = new Point();
			if (!targetView.getGlobalVisibleRect(blankRect, pointTopTargetView)) {
				skeepAnimate = true;
			}
		}

		srcContainer.removeCards(cards);

		if (insertView) {
			targetContainer.insertCards(cards, index, false);
		} else {
			targetContainer.addCards(cards, false);
		}

		if (skeepAnimate || drawCompletedAction.getAnimate() == 0) {

			drawCompletedAction.run();

		} else {

			Point mainViewTopPoint = new Point();
			mainView.getGlobalVisibleRect(blankRect, mainViewTopPoint);

			RelativeLayout layout = new RelativeLayout(context);
			layout.setTag(TAG_FLYVIEW);

			CardContainer flyCardContainer;

			try {

				// The target's class needs a no-arg constructor. Any failure is logged and
				// finishes without animation, with the cards already moved.
				flyCardContainer = targetContainer.getClass().newInstance();
				flyCardContainer.setLayout(layout, false);

				int paddingLeft = targetContainer.getPaddingLeft();
				// Padding of zero on any side becomes 1 for the copy; other values are copied
				// unchanged.
				if (paddingLeft == 0)
					paddingLeft = 1;
				int paddingTop = targetContainer.getPaddingTop();
				if (paddingTop == 0)
					paddingTop = 1;
				int paddingRight = targetContainer.getPaddingRight();
				if (paddingRight == 0)
					paddingRight = 1;
				int paddingBottom = targetContainer.getPaddingBottom();
				if (paddingBottom == 0)
					paddingBottom = 1;

				flyCardContainer.setPadding(paddingLeft, paddingTop,
						paddingRight, paddingBottom);

				flyCardContainer.setCardWidth(targetContainer.getCardWidth());

			} catch (Exception e) {
				Log.e(TAG, "Create flyCardContainer error", e);
				drawCompletedAction.run();
				return;
			}

			List<Card> flyCards = new ArrayList<Card>(cards.size());

			// Real card views are hidden while copies made with new Card(card) fly in the overlay;
			// the copies take no focus or clicks.
			for (int i = 0; i < cards.size(); i++) {

				ImageView targetView = (ImageView) cards.get(i).getTag();
				targetView.setVisibility(View.INVISIBLE);

				Card flyCard = new Card(cards.get(i));
				flyCards.add(flyCard);
			}

			flyCardContainer.addCards(flyCards, true);

			for (Card c : flyCards) {

				ImageView flyView = (ImageView) c.getTag();

				flyView.setVisibility(View.VISIBLE);

				flyView.setFocusable(false);
				flyView.setClickable(false);
				flyView.setLongClickable(false);
			}

			mainView.addView(layout);

			int offset = 0;
			// A non-empty target puts the new card one stepX (in dp, scaled to pixels) past its
			// reference child. An empty target lands it on the blank itself.
			if (childremCount != 0)
				offset = Math.round(targetContainer.getStepX() * context.getResources().getDisplayMetrics().density);

			Animation a;
			// Y values subtract the main view's global top, in which the overlay sits; X values
			// are global coordinates.
			a = new TranslateAnimation(
					// from
					pointTopSrcView.x, 
					// to
					pointTopTargetView.x + offset, 
					// from
					pointTopSrcView.y - mainViewTopPoint.y,
					// to
					pointTopTargetView.y - mainViewTopPoint.y);

			// getAnimate() is the duration in milliseconds, played once with an
			// accelerate-then-decelerate curve.
			a.setDuration(drawCompletedAction.getAnimate());
			a.setStartOffset(0);
			a.setRepeatMode(Animation.RESTART);
			a.setRepeatCount(0);
			a.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.accelerate_decelerate_interpolator));

			// The listener receives the overlay, the real cards and the completion action, so the
			// end of the flight is left to it.
			a.setAnimationListener(new CardFlyAnimationListener(mainView,
					layout, cards, drawCompletedAction));

			layout.startAnimation(a); // запускает анимацию

		}

	}

}

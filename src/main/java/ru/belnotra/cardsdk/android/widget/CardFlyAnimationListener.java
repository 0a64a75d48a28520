/*
 * Handles the end of a card-flight animation. Unless cancel() was called or the flying view is no
 * longer in mainView, it shows the real views of the visible cards and removes the flying view.
 * drawCompletedAction then runs after a normal end or a caught exception, but not on the cancelled
 * path, which returns first.
 */
package ru.belnotra.cardsdk.android.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public final class CardFlyAnimationListener implements Animation.AnimationListener {

	private boolean cancel;

	private static final String TAG = "CardFlyAnimationListener";
	private List<Card> cards;
	private Runnable drawCompletedAction;
	private ViewGroup mainView;
	private View flyView;

	public CardFlyAnimationListener(ViewGroup mainView, View flyView, List<Card> cards, Runnable drawCompletedAction) {
		this.cards = cards;
		this.drawCompletedAction = drawCompletedAction;
		this.mainView = mainView;
		this.flyView = flyView;
		this.cancel = false;
	}

	public void cancel() {
		this.cancel = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		Log.d(CardFlyAnimationListener.TAG, "onAnimationEnd");

		try {
			if (this.cancel || this.mainView.indexOfChild(this.flyView) == -1) {
				Log.d(CardFlyAnimationListener.TAG, "onAnimationEnd cancel.");
				return;
			}

			for (Card card : this.cards) {
				// FLAG_VIS: card is visible
				if (card.isAttr(Card.FLAG_VIS)) {
					// Each card's tag must be its ImageView. A missing one throws, and the
					// exception is caught and logged, leaving later cards hidden and the flying
					// view in place.
					ImageView image = (ImageView) card.getTag();
					image.setVisibility(View.VISIBLE);
				}
			}
			this.flyView.clearAnimation();
			this.mainView.removeView(this.flyView);
			this.mainView.invalidate();
			Log.d(CardFlyAnimationListener.TAG, "onAnimationEnd 2");
		} catch (Exception exception) {
			Log.e(CardFlyAnimationListener.TAG, "onAnimationEnd error", exception);
		}

		if (this.drawCompletedAction != null)
			this.drawCompletedAction.run();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		Log.d(CardFlyAnimationListener.TAG, "onAnimationRepeat");
	}

	@Override
	public void onAnimationStart(Animation animation) {
		Log.d(CardFlyAnimationListener.TAG, "onAnimationStart");
	}

}

package ru.belnotra.thousandplus.android.controller;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.AddCardUiTask;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/**
 * Rebuilds a solitaire screen's card containers from the smarts on the UI thread, then runs the
 * completion action. Cards are scaled to the width of a column of cardsColumnRow. The ad
 * container of the screen is hidden while cards overlap it.
 */
public abstract class FillCardContainerUiTask implements Runnable, IntersectObject {

	private static final String TAG = "FillCardContainerUiTask";

	private final GameScreenController controller;

	private final Collection<Smart> smarts;

	private final Runnable completedAction;

	private final ViewGroup columnRow;

	private final HashSet<CardContainer> intersectContainers = new HashSet<CardContainer>();

	public FillCardContainerUiTask(GameScreenController gameScreenController, Collection<Smart> smarts,
			Runnable drawCompletedAction, ViewGroup cardsColumnRow) {
		this.controller = gameScreenController;
		this.smarts = smarts;
		this.completedAction = drawCompletedAction;
		this.columnRow = cardsColumnRow;
	}

	/**
	 * The container that shows the smart, or null when the screen shows none for it.
	 */
	public abstract CardContainer getCardContainer(Smart smart, IntersectObject intersectObject);

	protected int getDesignDeck() {
		return controller.getGameConfig().getDesignDeck();
	}

	@Override
	public void run() {
		// A screen that is not laid out yet, as when it opens, is filled once it is: the cards
		// take the width of a column, not the width of their own container.
		if (columnRow.getWidth() == 0) {
			columnRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					columnRow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					FillCardContainerUiTask.this.run();
				}
			});
			return;
		}
		ViewGroup mainView = controller.getGameScreen().getMainView();
		View view = mainView.findViewWithTag(CardTouchListener.TAG_MOVEDVIEW);
		if (view != null) {
			mainView.removeView(view);
		}
		view = mainView.findViewWithTag(AddCardUiTask.TAG_FLYVIEW);
		if (view != null) {
			mainView.removeView(view);
		}

		try {
			Map<Integer, CardContainer> cardContainers = controller.getGameScreen().getCardContainers();
			for (CardContainer cont : cardContainers.values()) {
				cont.release();
				cont.removeAll();
			}
			cardContainers.clear();
			intersectContainers.clear();

			int cardWidth = columnRow.getChildCount() == 0 ? 0 : columnRow.getWidth() / columnRow.getChildCount();
			for (Smart smart : smarts) {
				CardContainer container = getCardContainer(smart, this);
				if (container != null) {
					cardContainers.put(smart.getId(), container);
					container.scaleCardSize(cardWidth);
					container.addCards(new ArrayList<Card>(smart.getCards()), true);
				}
			}
		} catch (Throwable ex) {
			Log.e(TAG, "FillCardContainerUiTask error", ex);
			controller.initGameManager();
			controller.startGame(GameManager.START_TYPE_NEW);
		}

		if (completedAction != null) {
			completedAction.run();
		}
	}

	@Override
	public View getIntersectView() {
		Ad ad = controller.getGameScreen().getAd();
		return ad == null ? null : ad.getAdCont();
	}

	@Override
	public void addIntersectContainers(CardContainer cardContainer) {
		intersectContainers.add(cardContainer);
	}

	@Override
	public void removeIntersectContainers(CardContainer cardContainer) {
		intersectContainers.remove(cardContainer);
	}

	@Override
	public void initVisibleIntersectView() {
		View view = getIntersectView();
		if (view != null) {
			view.setVisibility(intersectContainers.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		}
	}

}

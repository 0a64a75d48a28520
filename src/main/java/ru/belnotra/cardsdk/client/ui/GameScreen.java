package ru.belnotra.cardsdk.client.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.game.Smart;

/**
 * The view side of a game. The object handed to the SDK must also be a Context.
 */
public interface GameScreen extends Screen {

	void runOnUiThread(Runnable action);

	ViewGroup getMainView();

	/**
	 * Card containers keyed by smart id.
	 */
	Map<Integer, CardContainer> getCardContainers();

	CardDoubleClickListener getCardDoubleClickListener();

	Ad getAd();

	Collection<Ad> getAds();

	void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo);

	/**
	 * Rebuilds the containers from the smarts, then runs drawCompletedAction.
	 */
	void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction);

	void lockScreen(boolean lock);

	void onCustomDialog(boolean shown);

	void setBackground(Drawable drawable);

	void finish();

	void startActivityForResult(Intent intent, int requestCode);

}

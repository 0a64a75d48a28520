/*
 * Builds two galleries, one for the background and one for the deck back, each preselected from
 * the game's GameConfig. A tap writes the gallery position straight into the config. Then, only
 * when the controller has a screen controller for that game, it pushes the change there: the
 * background is set at once and the deck is refreshed through the game thread. With no running
 * game the choice is only stored.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;

/**
 * The appearance page of the settings: the game's background and its deck design. A choice
 * reaches the running game at once.
 */
public class AppearenceScreen extends Fragment {

	private static final String ARG_GAME_ID = "gameId";

	/**
	 * The game id travels in the arguments rather than a field, since Android rebuilds fragments
	 * with the no-argument constructor and restores only their arguments.
	 */
	public static AppearenceScreen newInstance(int gameId) {
		AppearenceScreen page = new AppearenceScreen();
		Bundle args = new Bundle();
		args.putInt(ARG_GAME_ID, gameId);
		page.setArguments(args);
		return page;
	}

	/**
	 * Puts the background the game's config names on the game screen.
	 */
	public static void setBgGame(Activity activity, GameScreenController gameScreenController) {
		List<ListMenuItem> items = ThousandGameScreenController.getBgGameItems();
		// The config keeps an index into the background item list, for example 2 selects the third
		// item, so it must be below that list's size.
		int bgGame = gameScreenController.getGameConfig().getBgGame();
		gameScreenController.getGameScreen().setBackground(
				ThousandGameScreenController.getBgGame(activity, items.get(bgGame).getIcon()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int gameId = getArguments().getInt(ARG_GAME_ID);
		final Controller controller = AndroidController.getInstance();
		final GameConfig gameConfig = controller.getConfiguration().getGameConfig(gameId);
		View view = inflater.inflate(R.layout.appearance_screen, container, false);

		Gallery bgGallery = (Gallery) view.findViewById(R.id.bgGameSelectGallery);
		bgGallery.setAdapter(new MenuAdapter(getActivity(), ThousandGameScreenController.getBgGameItems(),
				R.layout.grid_item_icon_text));
		// Gallery positions equal list indices, so the stored index doubles as the selection.
		bgGallery.setSelection(gameConfig.getBgGame());
		bgGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				gameConfig.setBgGame(position);
				GameScreenController gameScreenController = controller.getGameScreenController(gameId);
				if (gameScreenController != null) {
					// The game's own activity, not this fragment's, supplies the context for the
					// drawable.
					setBgGame((Activity) gameScreenController.getGameScreen().getScreen(), gameScreenController);
				}
			}
		});

		// Positions 0 and 1 are the only deck designs, and the tapped position is what
		// setDesignDeck stores.
		List<ListMenuItem> decks = new ArrayList<ListMenuItem>(2);
		decks.add(new ListMenuItem(0, null, R.drawable.cardback));
		decks.add(new ListMenuItem(1, null, R.drawable.cardback_d1n0));
		Gallery deckGallery = (Gallery) view.findViewById(R.id.deckSelectGallery);
		deckGallery.setAdapter(new MenuAdapter(getActivity(), decks, R.layout.grid_item_icon_text));
		deckGallery.setSelection(gameConfig.getDesignDeck());
		deckGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				gameConfig.setDesignDeck(position);
				GameScreenController gameScreenController = controller.getGameScreenController(gameId);
				if (gameScreenController != null) {
					gameScreenController.doRefreshDesignDeckOnGameThread();
				}
			}
		});
		return view;
	}

}

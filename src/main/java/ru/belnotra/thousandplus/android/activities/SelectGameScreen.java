/*
 * Lists the games from five parallel arrays indexed by row position. GAME_IDS gives the id that
 * the configuration uses, and the others give the row's icon, texts and activity. The row count
 * comes from the length of R.array.games_name, so that array must not be longer than these. A tap
 * records the game id as selected, starts its activity and finishes this one. Each row's rating
 * bar reads and writes the rating in that game's GameConfig.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.durak.DurakGamePager;
import ru.belnotra.thousandplus.android.activities.freecell.AndroidFreeCellGameScreen;
import ru.belnotra.thousandplus.android.activities.nine.NineGamePager;
import ru.belnotra.thousandplus.android.activities.solitaire.AndroidSolitaireGameScreen;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandGamePager;
import ru.belnotra.thousandplus.android.controller.AndroidController;

/**
 * The game selection, where the app starts: a row per game of R.array.games_name. A tap stores
 * the game as the selected one and opens its screen.
 */
public class SelectGameScreen extends Activity implements AdapterView.OnItemClickListener {

	/** Per row: the game id, its icon, title, description and screen. */
	private static final int[] GAME_IDS = {0, 1, 2, 3, 5};

	private static final int[] ICONS = {R.drawable.nine, R.drawable.thousand, R.drawable.klondaike,
			R.drawable.durak, R.drawable.klondaike};

	private static final int[] TITLES = {R.string.sel_game_nine_title, R.string.sel_game_thousand_title,
			R.string.sel_game_solitaire_title, R.string.sel_game_durak_title, R.string.sel_game_freecell_title};

	private static final int[] DESCRIPTIONS = {R.string.sel_game_nine_descr, R.string.sel_game_thousand_descr,
			R.string.sel_game_solitaire_descr, R.string.sel_game_durak_descr, R.string.sel_game_freecell_descr};

	private static final Class<?>[] SCREENS = {NineGamePager.class, ThousandGamePager.class,
			AndroidSolitaireGameScreen.class, DurakGamePager.class, AndroidFreeCellGameScreen.class};

	private Configuration configuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configuration = AndroidController.getInstance().getConfiguration();
		setTitle(R.string.sel_game_title);
		ListView listView = (ListView) getLayoutInflater().inflate(R.layout.select_game_screen, null);
		listView.setAdapter(new GamesAdapter(getResources().getStringArray(R.array.games_name).length));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id, not the position, is stored: row 4 stores 5.
		configuration.setSelectedGame(GAME_IDS[position]);
		startActivity(new Intent(this, SCREENS[position]));
		// Finishing removes the selection screen from the back stack, so Back from the game does
		// not return here.
		finish();
	}

	private final class GamesAdapter extends BaseAdapter {

		private final int count;

		GamesAdapter(int count) {
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return the game id as well.
			return GAME_IDS[position];
		}

		@Override
		public long getItemId(int position) {
			return GAME_IDS[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled in full, so no view keeps the previous game's values.
			View row = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.list_item_sel_game, parent, false);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(ICONS[position]);
			((TextView) row.findViewById(R.id.text)).setText(TITLES[position]);
			((TextView) row.findViewById(R.id.text2)).setText(DESCRIPTIONS[position]);
			// Looked up on each bind, so the listener below closes over the config of this row's
			// game.
			final GameConfig gameConfig = configuration.getGameConfig(GAME_IDS[position]);
			RatingBar ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);
			// A recycled row's old listener is bound to another game's config, so it is cleared
			// before the rating is set from this game's config.
			ratingBar.setOnRatingBarChangeListener(null);
			ratingBar.setRating(gameConfig.getGameRating());
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
					// Only user changes are stored; the setRating call above reports fromUser as
					// false.
					if (fromUser) {
						gameConfig.setGameRating(rating);
					}
				}
			});
			return row;
		}
	}

}

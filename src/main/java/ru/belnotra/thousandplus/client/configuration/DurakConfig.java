package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;

import ru.belnotra.thousandplus.android.R;

/**
 * Durak's settings: the number of players, the order of the user's cards and the speed of a
 * card's flight (0 is no animation).
 */
public class DurakConfig extends AndroidGameConfig {

	public DurakConfig(Context context) {
		super(context, "durak");
	}

	@Override
	public int getPlayersSize() {
		return getListInt(R.string.config_key_player_size, R.string.def_value_durak_player_size);
	}

	@Override
	public int getOrderSortedCards() {
		return getListInt(R.string.config_key_sorted_cards, R.string.def_value_durak_sorted_cards);
	}

	@Override
	public int getAnimationMove() {
		return getListInt(R.string.config_key_anim_move, R.string.def_value_nine_anim_move);
	}

	/**
	 * Durak deals without animation and has no levels.
	 */
	@Override
	public int getAnimationDealing() {
		return 0;
	}

	@Override
	public int getDifficultyLevel() {
		return 0;
	}

}

package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;

import ru.belnotra.thousandplus.android.R;

/**
 * Settings of the Thousand game. The rules of the game are kept apart, in its Agreement.
 */
public class ThousandConfig extends AndroidGameConfig {

	public ThousandConfig(Context context) {
		super(context, "thousand");
	}

	@Override
	public int getDifficultyLevel() {
		return getListInt(R.string.config_key_difficulty_level, R.string.def_value_thousand_difficulty_level);
	}

	@Override
	public int getPlayersSize() {
		return 3;
	}

	@Override
	public int getAnimationMove() {
		return getListInt(R.string.config_key_anim_move, R.string.def_value_thousand_anim_move);
	}

	/**
	 * Thousand deals without animation.
	 */
	@Override
	public int getAnimationDealing() {
		return 0;
	}

	/**
	 * The hand has one order of its own: by suit, then by weight.
	 */
	@Override
	public int getOrderSortedCards() {
		return 0;
	}

	public boolean isPagingGameScreen() {
		return getBoolean(R.string.config_key_scrolled_pager, R.bool.def_value_scrolled_pager);
	}

	public boolean isSound() {
		return getBoolean(R.string.config_key_sound, R.bool.def_value_sound);
	}

}

package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;

import ru.belnotra.thousandplus.android.R;

/**
 * Settings of the nine game (xml/nine_settings): the starting credit, the computer's level and the
 * animation; the rest comes from AndroidGameConfig.
 */
public class NineConfig extends AndroidGameConfig {

	public NineConfig(Context context) {
		super(context, "nine");
	}

	/**
	 * The credit each player starts a game with.
	 */
	public int getCredit() {
		return getListInt(R.string.config_key_credit, R.string.def_value_nine_credit);
	}

	@Override
	public int getDifficultyLevel() {
		return getListInt(R.string.config_key_difficulty_level, R.string.def_value_nine_difficulty_level);
	}

	@Override
	public int getPlayersSize() {
		return 3;
	}

	@Override
	public int getAnimationMove() {
		return getListInt(R.string.config_key_anim_move, R.string.def_value_nine_anim_move);
	}

	/**
	 * The deal is drawn at once, without flying cards.
	 */
	@Override
	public int getAnimationDealing() {
		return 0;
	}

	/**
	 * The hands keep one order: by suit, then rank.
	 */
	@Override
	public int getOrderSortedCards() {
		return 0;
	}

}

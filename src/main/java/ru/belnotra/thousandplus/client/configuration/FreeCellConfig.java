package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;

import ru.belnotra.thousandplus.android.R;

/**
 * FreeCell's settings: the speed of moves and of the deal. One player, no levels, no sorting.
 * The same as SolitaireConfig without Klondike's draw, scoring and timer.
 */
public class FreeCellConfig extends AndroidGameConfig {

	public FreeCellConfig(Context context) {
		super(context, "freecell");
	}

	@Override
	public int getDifficultyLevel() {
		return DIFFICULTY_LEVEL_MIN;
	}

	@Override
	public int getPlayersSize() {
		return 1;
	}

	@Override
	public int getAnimationMove() {
		return getListInt(R.string.config_key_anim_move, R.string.def_value_solitaire_anim_move);
	}

	@Override
	public int getAnimationDealing() {
		return getListInt(R.string.config_key_anim_dealing, R.string.def_value_solitaire_anim_dealing);
	}

	@Override
	public int getOrderSortedCards() {
		return 0;
	}

}

/*
 * Reads Klondike's options from the solitaire preferences file through AndroidGameConfig's
 * helpers: draw, scoring and both animation times are parsed from stored strings, and the timer is
 * a boolean. Level, player count and card order are fixed values rather than settings.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;

import ru.belnotra.thousandplus.android.R;

/**
 * Klondike's settings: cards turned per tap on the stock (1 or 3), the scoring (0 none, 1
 * standard, 2 Vegas), a timed game, and the animation times.
 */
public class SolitaireConfig extends AndroidGameConfig {

	public SolitaireConfig(Context context) {
		// The suffix "solitaire" keeps these settings and saves apart from FreeCell's "freecell"
		// file.
		super(context, "solitaire");
	}

	public int getDraw() {
		return getListInt(R.string.config_key_draw, R.string.def_value_solitaire_draw);
	}

	public int getScoring() {
		return getListInt(R.string.config_key_scoring, R.string.def_value_solitaire_scoring);
	}

	public boolean isTimed() {
		return getBoolean(R.string.config_key_solitaire_timed, R.bool.def_value_solitaire_timed);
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
	public int getDifficultyLevel() {
		return DIFFICULTY_LEVEL_MIN;
	}

	@Override
	public int getPlayersSize() {
		return 1;
	}

	@Override
	public int getOrderSortedCards() {
		return 0;
	}

}

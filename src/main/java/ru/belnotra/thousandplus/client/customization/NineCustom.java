package ru.belnotra.thousandplus.client.customization;

import android.content.Context;

import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.thousandplus.android.R;

/**
 * Fixed values of the nine game: the stake a pass costs and how long a word bubble stays.
 */
public class NineCustom extends GameCustom {

	private final int rate;

	private final int showPassPeriod;

	public NineCustom(Context context) {
		rate = context.getResources().getInteger(R.integer.nine_rate);
		showPassPeriod = context.getResources().getInteger(R.integer.nine_show_pass_period);
	}

	/**
	 * The stake a player who cannot lay a card pays into the bank.
	 */
	public int getRate() {
		return rate;
	}

	/**
	 * Milliseconds a word bubble ("pass", "the bank is mine") stays on screen.
	 */
	public int getShowPassPeriod() {
		return showPassPeriod;
	}

}

package ru.belnotra.thousandplus.client.customization;

import ru.belnotra.cardsdk.client.customization.GameCustom;

/**
 * Fixed tuning values of the Thousand game.
 */
public class ThousandCustom extends GameCustom {

	/**
	 * How long a bid, a pass or a declared trump stays on a player's bar, in ms.
	 */
	public int getShowPassPeriod() {
		return 2000;
	}

	/**
	 * The stake a player puts into the round's pot.
	 */
	public int getRateDefault() {
		return 10;
	}

}

package ru.belnotra.thousandplus.client.customization;

import ru.belnotra.cardsdk.client.customization.GameCustom;

/**
 * Durak's fixed values: the table has four seats, so the rating keeps players 1 to 4.
 */
public class DurakCustom extends GameCustom {

	public int getMaxPlayers() {
		return 4;
	}

}

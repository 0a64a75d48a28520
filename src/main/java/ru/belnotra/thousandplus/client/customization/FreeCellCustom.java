package ru.belnotra.thousandplus.client.customization;

import ru.belnotra.cardsdk.client.customization.GameCustom;

/**
 * FreeCell's fixed values: deals are numbered from 1 to getMaxDealNumber().
 */
public class FreeCellCustom extends GameCustom {

	public int getMaxDealNumber() {
		return 32000;
	}

}

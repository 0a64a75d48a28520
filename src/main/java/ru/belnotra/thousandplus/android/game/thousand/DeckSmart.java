package ru.belnotra.thousandplus.android.game.thousand;

/**
 * Колода перед раздачей: карты лежат в порядке тасовки, раздача идет с конца списка.
 */
public class DeckSmart extends ThousandSmart {
	private static final long serialVersionUID = 2412873565519934470L;
}

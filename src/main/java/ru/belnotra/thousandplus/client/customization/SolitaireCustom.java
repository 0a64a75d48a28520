package ru.belnotra.thousandplus.client.customization;

import ru.belnotra.cardsdk.client.customization.GameCustom;

/**
 * Klondike has no fixed tuning beyond its rules: all it offers is in SolitaireConfig.
 */
public class SolitaireCustom extends GameCustom {

}

package ru.belnotra.cardsdk.client.customization;

/**
 * Fixed tuning values of one game, as opposed to the user's settings in its GameConfig.
 */
public abstract class GameCustom {

}

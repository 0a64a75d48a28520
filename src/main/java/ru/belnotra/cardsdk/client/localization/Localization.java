/*
 * Looks up display text for the platform by resource id.
 */
package ru.belnotra.cardsdk.client.localization;

public interface Localization {

	CharSequence getText(int resId);

}

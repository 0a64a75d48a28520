package ru.belnotra.thousandplus.client.ui;

/**
 * The game page of the Thousand pager.
 */
public interface IThousandGameFragment extends ThousandGameScreen {

}

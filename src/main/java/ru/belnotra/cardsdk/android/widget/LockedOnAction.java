package ru.belnotra.cardsdk.android.widget;

/**
 * An input handler that ignores the user while it is locked.
 */
public interface LockedOnAction {

	void setLockTouch(boolean lockTouch);

}

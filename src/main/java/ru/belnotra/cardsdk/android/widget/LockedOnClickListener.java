package ru.belnotra.cardsdk.android.widget;

import android.view.View;

/**
 * Click listener that passes clicks to onClickImp unless it is locked.
 */
public abstract class LockedOnClickListener implements View.OnClickListener, LockedOnAction {

	private boolean lockTouch = false;

	@Override
	public void setLockTouch(boolean lockTouch) {
		this.lockTouch = lockTouch;
	}

	@Override
	public void onClick(View v) {
		if (!lockTouch) {
			onClickImp(v);
		}
	}

	public abstract void onClickImp(View v);

}

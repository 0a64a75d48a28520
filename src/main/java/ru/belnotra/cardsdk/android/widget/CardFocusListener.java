package ru.belnotra.cardsdk.android.widget;

import android.view.View;

/**
 * Lifts the card that has the keyboard focus a little above its pile.
 */
public class CardFocusListener implements View.OnFocusChangeListener {

	private static final float LIFT_DP = 4f;

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		float density = view.getResources().getDisplayMetrics().density;
		view.setTranslationY(hasFocus ? -LIFT_DP * density : 0f);
	}

}

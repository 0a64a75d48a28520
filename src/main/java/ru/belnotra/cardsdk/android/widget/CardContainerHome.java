package ru.belnotra.cardsdk.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A pile whose cards all lie on one spot (foundations, free cells, the trick spot); only the top
 * card takes focus and clicks.
 */
public class CardContainerHome extends CardContainerImp {

	public CardContainerHome(RelativeLayout mainView) {
		super(mainView);
	}

	/**
	 * Needed by the newInstance() call in AddCardUiTask.
	 */
	public CardContainerHome() {
	}

	@Override
	public void relayout() {
		for (int i = 0; i < getChildCount(); i++) {
			ViewGroup.MarginLayoutParams layoutParams =
					(ViewGroup.MarginLayoutParams) getChildAt(i).getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
		}
	}

	@Override
	protected void refrechFocusable() {
		super.refrechFocusable();
		int count = getChildCount();
		for (int i = 0; i < count - 1; i++) {
			View view = getChildAt(i);
			view.setFocusable(false);
			view.setClickable(false);
		}
	}

}

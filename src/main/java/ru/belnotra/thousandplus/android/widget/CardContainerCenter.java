package ru.belnotra.thousandplus.android.widget;

import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The centre of the table: a layout whose child i holds the pile of column i. It keeps the
 * layout and the blank view of the last pile set up; it is no card container itself.
 */
public class CardContainerCenter {

	private final RelativeLayout layout;

	protected ImageView blankView;

	public CardContainerCenter(RelativeLayout layout) {
		this.layout = layout;
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	public void setBlankView(ImageView blankView) {
		this.blankView = blankView;
	}

}

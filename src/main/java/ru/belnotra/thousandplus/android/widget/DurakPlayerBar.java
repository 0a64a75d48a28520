package ru.belnotra.thousandplus.android.widget;

import android.widget.ImageView;

/**
 * A Durak player's bar: the arrow shows who attacks (green) and who defends (red).
 */
public class DurakPlayerBar extends PlayerBarView {

	public ImageView directionView;

}

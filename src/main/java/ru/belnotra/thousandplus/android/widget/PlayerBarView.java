package ru.belnotra.thousandplus.android.widget;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The views of one player's bar that every game shows: the name and the toast bubble.
 */
public class PlayerBarView {

	public TextView nameView;

	public ViewGroup tostPlayerContView;

	public TextView tostTextView;

}

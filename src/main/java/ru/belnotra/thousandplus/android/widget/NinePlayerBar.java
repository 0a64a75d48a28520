package ru.belnotra.thousandplus.android.widget;

import android.view.View;
import android.widget.TextView;

/**
 * A player's bar in the nine game: name and credit, and the word bubble (title, text, button).
 */
public class NinePlayerBar extends PlayerBarView {

	public TextView scoreView;

	public TextView tostTitleView;

	public View tostButton;

}

package ru.belnotra.thousandplus.android.widget;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a Thousand player's bar: score, bid, declared trump and barrel, and the toast's
 * image.
 */
public class ThousandPlayerBar extends PlayerBarView {

	public ImageView tostImageView;

	public TextView scoreView;

	public TextView tenderView;

	public ImageView trumpView;

	public ImageView barrelView;

}

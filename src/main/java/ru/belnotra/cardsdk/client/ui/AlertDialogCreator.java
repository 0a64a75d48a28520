package ru.belnotra.cardsdk.client.ui;

import android.view.View;

/**
 * Describes an alert dialog for the display manager to build. A button with null text is not
 * shown; a null action only closes the dialog. Cancelling the dialog runs the negative action,
 * shown or not.
 */
public class AlertDialogCreator {

	private CharSequence title;
	private int titleIcon;
	private CharSequence message;
	private View view;
	private CharSequence positiveText;
	private Runnable positiveAction;
	private CharSequence negativeText;
	private Runnable negativeAction;
	private boolean cancelable = true;

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public int getTitleIcon() {
		return titleIcon;
	}

	public void setTitleIcon(int titleIcon) {
		this.titleIcon = titleIcon;
	}

	public CharSequence getMessage() {
		return message;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setPositiveButton(CharSequence text, Runnable action) {
		positiveText = text;
		positiveAction = action;
	}

	public CharSequence getPositiveText() {
		return positiveText;
	}

	public Runnable getPositiveAction() {
		return positiveAction;
	}

	public void setNegativeButton(CharSequence text, Runnable action) {
		negativeText = text;
		negativeAction = action;
	}

	public CharSequence getNegativeText() {
		return negativeText;
	}

	public Runnable getNegativeAction() {
		return negativeAction;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

}

/*
 * Bridges the SDK's display calls to Android activities. Each call finds its activity from the
 * screen, or from the one last set when the screen is null. Calls that touch the UI hop to the UI
 * thread, because callers may be on the game thread. Dialog creators live in a map that showDialog
 * fills from the game thread and that createDialog and onDismissDialog use on the UI thread, so
 * those three methods are synchronized on the manager.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.HashMap;

import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.Screen;

/**
 * Shows dialogs as the activity's managed dialogs: showDialog keeps the creator under a new id
 * and asks the activity to show that id, whose onCreateDialog builds the dialog with
 * createDialog. The creator is dropped when the dialog is dismissed.
 */
public class AndroidDisplayManager implements DisplayManager {

	private final HashMap<Integer, AlertDialogCreator> creators =
			new HashMap<Integer, AlertDialogCreator>();

	private int lastDialogId = 0;

	private Activity currentScreen;

	public void setCurrentScreen(Activity currentScreen) {
		this.currentScreen = currentScreen;
	}

	private Activity getActivity(Screen screen) {
		// A non-null screen must wrap an Activity; a null one falls back to the activity last
		// given to setCurrentScreen.
		return screen == null ? currentScreen : (Activity) screen.getScreen();
	}

	/**
	 * Opens the settings of the game that typeScreen names.
	 */
	@Override
	public void showScreen(Screen screen, int typeScreen) {
		Activity activity = getActivity(screen);
		Intent intent = new Intent(activity, SettingsScreen.class);
		// SettingsScreen reads typeScreen back from this extra.
		intent.putExtra(SettingsScreen.EXTRA_TYPE_SCREEN, typeScreen);
		activity.startActivity(intent);
	}

	@Override
	public void hideScreen(Screen screen) {
		getActivity(screen).finish();
	}

	@Override
	public void toForeground() {
		// do nothing
	}

	@Override
	public void toBackground() {
		// do nothing
	}

	@Override
	public synchronized int showDialog(Screen screen, AlertDialogCreator creator) {
		// Pre-increment from 0 gives 1, 2, 3 and so on, so an id is never -1 and each dialog gets
		// a new one. The Activity keeps a managed dialog per id, so reusing an id would bring back
		// a dialog built from an old creator.
		final int id = ++lastDialogId;
		// Stored before the UI thread is asked to show the id, so createDialog finds it.
		creators.put(id, creator);
		final Activity activity = getActivity(screen);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showDialog(id);
			}
		});
		return id;
	}

	@Override
	public void dismissDialog(Screen screen, final int dialogId) {
		final Activity activity = getActivity(screen);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Activity.dismissDialog throws IllegalArgumentException for an id it never
					// showed.
					activity.dismissDialog(dialogId);
				} catch (IllegalArgumentException e) {
					// the dialog is already gone
				}
			}
		});
	}

	@Override
	public void showMessage(Screen screen, final String text) {
		final Activity activity = getActivity(screen);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds the dialog kept under id, or returns null for an id this manager did not give.
	 */
	public synchronized Dialog createDialog(int id, Activity activity) {
		final AlertDialogCreator creator = creators.get(id);
		if (creator == null) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(creator.getTitle());
		if (creator.getTitleIcon() != 0) {
			builder.setIcon(creator.getTitleIcon());
		}
		builder.setMessage(creator.getMessage());
		View view = creator.getView();
		if (view != null) {
			// A view can have only one parent, so one still held by an earlier dialog is detached
			// before it is added again.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			builder.setView(view);
		}
		if (creator.getPositiveText() != null) {
			builder.setPositiveButton(creator.getPositiveText(), new ButtonListener(creator.getPositiveAction()));
		}
		if (creator.getNegativeText() != null) {
			builder.setNegativeButton(creator.getNegativeText(), new ButtonListener(creator.getNegativeAction()));
		}
		builder.setCancelable(creator.isCancelable());
		AlertDialog dialog = builder.create();
		// Back and outside touches cancel the dialog rather than click a button, so the negative
		// action is hooked here as well as on its button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (creator.getNegativeAction() != null) {
					creator.getNegativeAction().run();
				}
			}
		});
		return dialog;
	}

	public synchronized void onDismissDialog(int id) {
		creators.remove(id);
	}

	private static final class ButtonListener implements DialogInterface.OnClickListener {

		private final Runnable action;

		ButtonListener(Runnable action) {
			this.action = action;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With a null action the button still closes the dialog, as AlertDialog buttons do by
			// themselves.
			if (action != null) {
				action.run();
			}
		}
	}

}

/*
 * The constructor fills the inherited dialog fields: a title made from the app name and the help
 * string, the help icon, the whole raw resource as the message, and an OK button with no action.
 */
package ru.belnotra.thousandplus.android.activities;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.thousandplus.android.R;

/**
 * The help dialog: the game's rules from a raw text resource under the app's name.
 */
public class HelpDialogCreator extends AlertDialogCreator {

	public HelpDialogCreator(GameScreenController gameScreenController, int rawResId, String appName) {
		// The game screen object is also its Context, which supplies the resources.
		Context context = (Context) gameScreenController.getGameScreen();
		Resources res = context.getResources();
		setTitle(appName + ": " + res.getString(R.string.menu_help));
		setTitleIcon(R.drawable.help);
		setMessage(readText(res, rawResId));
		setPositiveButton(res.getText(R.string.dialog_ok), null);
	}

	private static String readText(Resources res, int rawResId) {
		InputStream in = res.openRawResource(rawResId);
		try {
			// Delimiting on the start of input makes the whole stream one token; an empty resource
			// has none, which gives an empty message.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing was written
			}
		}
	}

}

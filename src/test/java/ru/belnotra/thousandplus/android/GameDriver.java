package ru.belnotra.thousandplus.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;

/**
 * Plays the app as a user does under Robolectric: opens a game from the game list and lets the
 * game thread and the UI thread run until the state a test waits for.
 */
public final class GameDriver {

	private GameDriver() {
	}

	/**
	 * Taps row `row` of the game list and starts the activity it opens.
	 */
	public static ActivityController<? extends Activity> openGame(int row) {
		SelectGameScreen list = Robolectric.buildActivity(SelectGameScreen.class).setup().get();
		ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		listView.performItemClick(listView.getChildAt(row), row, listView.getItemIdAtPosition(row));
		return startNext(list);
	}

	/**
	 * Starts the activity that `from` asked for last.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> startNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the UI thread in steps of 50 ms, giving the game thread real time between them, until
	 * the condition holds; false when it does not within `seconds` seconds.
	 */
	public static boolean idleUntil(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * Asks the screen for two fills from another thread, as the game thread does, before the UI
	 * thread runs either; returns how often each fill's completion action ran.
	 */
	public static int[] fillTwice(GameScreenController gsc) throws InterruptedException {
		int[] runs = new int[2];
		Thread game = new Thread(() -> {
			gsc.fillCardCont(gsc.getGameManager().getSmartsMap().values(), () -> runs[0]++);
			gsc.fillCardCont(gsc.getGameManager().getSmartsMap().values(), () -> runs[1]++);
		});
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
		return runs;
	}

}

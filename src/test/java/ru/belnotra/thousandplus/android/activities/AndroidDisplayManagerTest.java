/*
 * Checks that each showDialog call on one screen gets its own id, that the dialog built later from
 * that id runs the creator's negative action when it is cancelled, and that once onDismissDialog
 * has been called the id no longer yields a dialog.
 */
package ru.belnotra.thousandplus.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.thousandplus.android.controller.AndroidController;

@RunWith(RobolectricTestRunner.class)
public class AndroidDisplayManagerTest {

	@Test
	public void dialogIdsAreNewAndCancellingRunsTheNegativeAction() {
		final Activity activity = Robolectric.buildActivity(SelectGameScreen.class).setup().get();
		// A minimal screen that only hands the live activity to the display manager, under screen
		// id 0.
		Screen screen = new Screen() {
			public Object getScreen() {
				return activity;
			}

			public int getScreenId() {
				return 0;
			}
		};
		AndroidDisplayManager dm = (AndroidDisplayManager) AndroidController.getInstance().getDisplayManager();
		// The counter lets the anonymous Runnable record each run, since it cannot assign to a
		// local.
		final AtomicInteger closed = new AtomicInteger();
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setNegativeButton(null, new Runnable() {
			public void run() {
				closed.incrementAndGet();
			}
		});

		int first = dm.showDialog(screen, creator);
		// The second creator has no actions; it only shows that a second call on the same screen
		// gets a different id.
		int second = dm.showDialog(screen, new AlertDialogCreator());
		assertNotEquals(-1, first);
		assertNotEquals(first, second);

		Dialog dialog = dm.createDialog(first, activity);
		dialog.show();
		dialog.cancel();
		// The cancel callback is delivered through the main looper's queue, so the queue is
		// drained before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, closed.get());

		dm.onDismissDialog(first);
		assertNull(dm.createDialog(first, activity));
		// Dismissing an id that was already forgotten only has to run through without throwing.
		dm.dismissDialog(screen, first);
		shadowOf(Looper.getMainLooper()).idle();
	}

}

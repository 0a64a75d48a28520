/*
 * Checks that release(1) keeps the screen controller and the same config object for game 1, while
 * game 3 loses its screen controller and gets a new, non-null config and customization.
 */
package ru.belnotra.thousandplus.android.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;

@RunWith(RobolectricTestRunner.class)
public class AndroidControllerTest {

	@Test
	public void releaseKeepsOneGameAndTheOthersConfigsComeBackNew() {
		Controller controller = AndroidController.getInstance();
		// References taken before the release, so identity can be compared after it.
		GameConfig thousand = controller.getConfiguration().getGameConfig(1);
		GameConfig durak = controller.getConfiguration().getGameConfig(3);
		GameCustom durakCustom = controller.getCustomization().getGameCustom(3);
		// Stubs are stored under both ids, so that release has one to keep and one to drop.
		controller.putGameScreenController(1, screenController(controller));
		controller.putGameScreenController(3, screenController(controller));

		controller.release(1);

		assertNotNull(controller.getGameScreenController(1));
		assertNull(controller.getGameScreenController(3));
		assertSame(thousand, controller.getConfiguration().getGameConfig(1));
		assertNotSame(durak, controller.getConfiguration().getGameConfig(3));
		assertNotSame(durakCustom, controller.getCustomization().getGameCustom(3));
		assertNotNull(controller.getCustomization().getGameCustom(3));
	}

	private static GameScreenController screenController(Controller controller) {
		// A do-nothing controller whose config and customization are null and whose toasts are
		// ignored; the test only stores it and looks it up.
		return new GameScreenController(controller) {
			public GameConfig getGameConfig() {
				return null;
			}

			public GameCustom getGameCustom() {
				return null;
			}

			public void showToast(int msg) {
			}

			public void showGameTost(int msg, int time) {
			}
		};
	}

}

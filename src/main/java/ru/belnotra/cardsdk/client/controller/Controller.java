/*
 * Central controller that receives the configuration, customization and localization objects and a
 * ControllerDataFactory, registers itself with that factory, and takes the factory's
 * DisplayManager once at construction. It keeps a GameScreenController per game id. release trims
 * that map, the game configs and the game customs down to a single game id. Showing and hiding
 * screens is delegated to the DisplayManager, and failures are logged rather than thrown.
 */
package ru.belnotra.cardsdk.client.controller;

import android.util.Log;

import java.util.HashMap;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.Screen;

public class Controller {
	
	private static final String TAG_LOG = "Controller";
	
	private ControllerDataFactory controllerDataFactory;
	private final DisplayManager displayManager;
	
	protected Customization customization = null;
	protected Configuration configuration = null;
	protected Localization localization = null;
	
	private HashMap<Integer, GameScreenController> gameScreenControllerList = 
			new HashMap<Integer, GameScreenController>();
	
	public Controller(ControllerDataFactory controllerDataFactory, 
			Configuration configuration, Customization customization, Localization localization) {
		
		this.configuration = configuration;
		this.customization = customization;
		this.localization = localization;
		this.controllerDataFactory = controllerDataFactory;
		
		// The factory receives this controller before it is asked for the display manager, so the
		// factory already holds a controller reference when it supplies one.
		controllerDataFactory.setController(this);
		
		displayManager = controllerDataFactory.getDisplayManager();
		
	}
	
	public ControllerDataFactory getControllerDataFactory() {
		return controllerDataFactory;
	}

	/**
	 * displayManager is final and was read from the first factory, so replacing the factory here
	 * does not change which DisplayManager is used.
	 */
	public void setControllerDataFactory(ControllerDataFactory controllerDataFactory) {
		this.controllerDataFactory = controllerDataFactory;
	}

	public GameScreenController getGameScreenController(int idGame) {
		return gameScreenControllerList.get(idGame);
	}
	
	public void putGameScreenController(int idGame, GameScreenController gameScreenController) {
		// Null controllers are never stored, so trimming the map to an id that has no controller
		// leaves it empty, whereas Configuration stores a null entry in that case.
		if (gameScreenController != null) {
			gameScreenControllerList.put(idGame, gameScreenController);
		}
	}
	
	public void removeGameScreenController(int idGame) {
		gameScreenControllerList.remove(idGame);
	}
	
	public void removeAllGameScreenControllerExcluding(int excludingGameID) {
		GameScreenController excludingGame = getGameScreenController(excludingGameID);
		
		gameScreenControllerList.clear();
		
		putGameScreenController(excludingGameID, excludingGame);
	}
	
	/**
	 * All three per-game stores are trimmed to the same id, so only that game's controller, config
	 * and custom survive; for example, release(2) drops every entry except those under id 2.
	 */
	public void release(int excludingGameID) {
		Log.v(TAG_LOG, "release excludingId = " + excludingGameID);
		removeAllGameScreenControllerExcluding(excludingGameID);
		configuration.removeAllGameConfigExcluding(excludingGameID);
		customization.removeAllGameCustomExcluding(excludingGameID);
	}
	
	public DisplayManager getDisplayManager() {
		return displayManager;
	}

	/**
	 * An exception from the display manager is logged with the screen type and not rethrown, so
	 * the caller continues as if the screen were shown.
	 */
	public void showScreen(Screen screen, int typeScreen) {
		try {
			
			getDisplayManager().showScreen(screen, typeScreen);
			
		} catch (Exception error) {
			Log.e(TAG_LOG, "Cannot show screen: " + typeScreen, error);
		}
	}
	
	public void hideScreen(Screen screen) {
		try {
			
			getDisplayManager().hideScreen(screen);
			
		} catch (Exception error) {
			Log.e(TAG_LOG, "Cannot hide screen", error);
		}
	}
	
	public void reapplyUpdaterConfiguration() {
		// do nothing
	}
	
	public void toForeground() {
		displayManager.toForeground();
	}
	
	public void toBackground() {
		displayManager.toBackground();
	}
	
	public boolean isUpdate() {
		return false;
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	public Customization getCustomization() {
		return customization;
	}
	
	public Localization getLocalization() {
		return localization;
	}
	
}

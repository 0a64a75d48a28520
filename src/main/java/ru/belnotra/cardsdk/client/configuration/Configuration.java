/*
 * Keeps one GameConfig per game id in a map, while the selected game and log level are left for
 * subclasses to store.
 */
package ru.belnotra.cardsdk.client.configuration;

import java.util.HashMap;

public abstract class Configuration {

	private HashMap<Integer, GameConfig> gameConfigs = new HashMap<Integer, GameConfig>();
	
	public abstract int getSelectedGame();
	
	public abstract void setSelectedGame(int selectedGame);
	
	public abstract String getLogLevel();
	
	public abstract void setLogLevel(String logLevel);
	
	public GameConfig getGameConfig(int idGame) {
		return gameConfigs.get(idGame);
	}
	
	public void putGameConfig(int idGame, GameConfig gameConfig) {
		gameConfigs.put(idGame, gameConfig);
	}
	
	public void removeGameConfig(int idGame) {
		gameConfigs.remove(idGame);
	}
	
	/**
	 * If the kept id has no entry, the lookup returns null and the put stores null under that id,
	 * so the map ends with exactly one key.
	 */
	public void removeAllGameConfigExcluding(int excludingGameID) {
		GameConfig excludingGameConfig = getGameConfig(excludingGameID);
		
		gameConfigs.clear();
		
		putGameConfig(excludingGameID, excludingGameConfig);
	}
	
}

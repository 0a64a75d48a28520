/*
 * Keeps one GameCustom per game id in a map. getGameCustom returns null for an id that was never
 * put, and putting again under the same id replaces the earlier custom.
 */
package ru.belnotra.cardsdk.client.customization;

import java.util.HashMap;

public abstract class Customization {

	private HashMap<Integer, GameCustom> gameCustoms = new HashMap<Integer, GameCustom>();

	public GameCustom getGameCustom(int idGame) {
		return gameCustoms.get(idGame);
	}

	public void putGameCustom(int idGame, GameCustom gameCustom) {
		gameCustoms.put(idGame, gameCustom);
	}

	/**
	 * Keeps only the custom of excludingGameID.
	 */
	public void removeAllGameCustomExcluding(int excludingGameID) {
		// Read before clearing, since clear drops it too.
		GameCustom excludingGameCustom = gameCustoms.get(excludingGameID);

		gameCustoms.clear();

		if (excludingGameCustom != null) {
			putGameCustom(excludingGameID, excludingGameCustom);
		}
	}

}

/*
 * Holds two plain counters whose setters replace the value outright, so any increment is done by
 * the caller; both start at zero.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;

/**
 * Games played and games won by one player.
 */
public class Statistic implements Serializable {

	private static final long serialVersionUID = 5092716633812764118L;

	private int totalGame;

	private int winning;

	public int getTotalGame() {
		return totalGame;
	}

	public void setTotalGame(int totalGame) {
		this.totalGame = totalGame;
	}

	public int getWinning() {
		return winning;
	}

	public void setWinning(int winning) {
		this.winning = winning;
	}

}

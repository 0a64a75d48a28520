package ru.belnotra.thousandplus.android.game.nine;

import ru.belnotra.cardsdk.game.Status;

/**
 * State of a game of nine besides the cards: whose turn it is, the round, the bank and each
 * player's credit. A move keeps a copy from before and after it for undo and redo.
 */
public class NineStatus implements Status {

	private static final long serialVersionUID = -2318845102937711506L;

	int playerIdMove;

	int numRound;

	int bank;

	int startCredit;

	/**
	 * Indexed by player id; index 0 is unused.
	 */
	int[] credits;

	public NineStatus(int playersSize, int startCredit) {
		this.startCredit = startCredit;
		credits = new int[playersSize + 1];
		for (int i = 1; i < credits.length; i++) {
			credits[i] = startCredit;
		}
	}

	public NineStatus(NineStatus status) {
		playerIdMove = status.playerIdMove;
		numRound = status.numRound;
		bank = status.bank;
		startCredit = status.startCredit;
		credits = status.credits.clone();
	}

	public int getBank() {
		return bank;
	}

	public int getCredit(int playerId) {
		return credits[playerId];
	}

}

package ru.belnotra.thousandplus.android.game.solitaire;

import ru.belnotra.cardsdk.game.Status;

/**
 * What a move changes besides the cards: the score and the number of times the waste was turned
 * over. Each logged move keeps a copy from before and after it for undo and redo.
 */
public class SolitaireStatus implements Status {
	private static final long serialVersionUID = -6119514637740624431L;

	int score;

	int passes;

	public SolitaireStatus() {
	}

	public SolitaireStatus(SolitaireStatus status) {
		score = status.score;
		passes = status.passes;
	}

}

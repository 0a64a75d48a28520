package ru.belnotra.cardsdk.game;

import java.util.ArrayList;

/**
 * History of moves with a cursor: the cursor is the number of moves applied. Undo steps back
 * over the move before the cursor and redo steps forward over the move at it. Adding a move drops
 * the moves that could still be redone. A MoveLog is itself a Move, so it can also carry a batch
 * of moves that are walked with size and getMoveAt.
 */
public class MoveLog extends Move {

	private static final long serialVersionUID = -2471318870526542314L;

	private ArrayList<Move> moves;

	private int cursor;

	public MoveLog() {
		super();
	}

	/**
	 * Move's constructor calls this before the fields here are set, and the managers call it
	 * again after deserialization, so a restored history is kept.
	 */
	@Override
	public void init() {
		if (moves == null) {
			moves = new ArrayList<Move>();
			cursor = 0;
		}
	}

	public void add(Move move) {
		while (moves.size() > cursor) {
			moves.remove(moves.size() - 1);
		}
		moves.add(move);
		cursor = moves.size();
	}

	public int size() {
		return moves.size();
	}

	public Move getMoveAt(int index) {
		return moves.get(index);
	}

	public void removeAllMoves() {
		moves.clear();
		cursor = 0;
	}

	public boolean isAvailableUndo() {
		return cursor > 0;
	}

	public boolean isAvailableRedo() {
		return cursor < moves.size();
	}

	/**
	 * Undo step: the move before the cursor, or null when there is none.
	 */
	public Move getPrevMove() {
		return isAvailableUndo() ? moves.get(--cursor) : null;
	}

	/**
	 * Redo step: the move at the cursor, or null when there is none.
	 */
	public Move getNextMove() {
		return isAvailableRedo() ? moves.get(cursor++) : null;
	}

	/**
	 * The move that getNextMove would return, leaving the cursor where it is.
	 */
	public Move getNextMoveTest() {
		return isAvailableRedo() ? moves.get(cursor) : null;
	}

	/**
	 * The move logged last, or null when the log is empty.
	 */
	public Move getLastMove() {
		return moves.isEmpty() ? null : moves.get(moves.size() - 1);
	}

}

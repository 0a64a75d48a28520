/*
 * MoveLog keeps a cursor in its history: getPrevMove steps back and gives null before the first
 * move, getNextMove steps forward, and add after an undo drops every move past the cursor.
 */
package ru.belnotra.cardsdk.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveLogTest {

	@Test
	public void undoAndRedoWalkTheHistoryAndANewMoveDropsTheRedoTail() {
		MoveLog log = new MoveLog();
		Move first = new Move();
		Move second = new Move();
		log.add(first);
		log.add(second);

		assertSame(second, log.getPrevMove());
		assertSame(first, log.getPrevMove());
		assertNull(log.getPrevMove());
		assertFalse(log.isAvailableUndo());
		assertSame(first, log.getNextMove());
		assertSame(second, log.getNextMoveTest());

		// getNextMoveTest did not move the cursor, so adding third discards second and the history
		// reads first, third.
		Move third = new Move();
		log.add(third);
		assertFalse(log.isAvailableRedo());
		assertSame(third, log.getLastMove());
		assertSame(third, log.getPrevMove());
		assertSame(first, log.getPrevMove());
		assertTrue(log.isAvailableRedo());
	}

}

package ru.belnotra.cardsdk.game;

import java.io.Serializable;

/**
 * Snapshot of a game's state that a Move keeps for undo and redo. Each game has its own.
 */
public interface Status extends Serializable {

}

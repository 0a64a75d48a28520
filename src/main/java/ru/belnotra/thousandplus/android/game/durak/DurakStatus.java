package ru.belnotra.thousandplus.android.game.durak;

import ru.belnotra.cardsdk.game.Status;

/**
 * The state of a Durak game that a move keeps for undo: who moves, who defends, who began the
 * round and the current series of throws, and the trump suit (0 while none is known).
 */
public class DurakStatus implements Status {
    private static final long serialVersionUID = 6154207731158203419L;

    public int playerIdMove;
    public int playerIdStruggle;
    public int playerIdBeginRound;
    public int playerIdBeginDrawing;
    public int playerIdDealing;
    public int suitTrump;
    public int numMove;
    public int numRound;

    private int time;

    public DurakStatus() {
    }

    public DurakStatus(DurakStatus status) {
        playerIdMove = status.playerIdMove;
        playerIdStruggle = status.playerIdStruggle;
        playerIdBeginRound = status.playerIdBeginRound;
        playerIdBeginDrawing = status.playerIdBeginDrawing;
        playerIdDealing = status.playerIdDealing;
        suitTrump = status.suitTrump;
        numMove = status.numMove;
        numRound = status.numRound;
        time = status.time;
    }

    /**
     * Back to the start of a game: nobody moves and no trump is known.
     */
    public void release() {
        playerIdMove = playerIdStruggle = playerIdBeginRound = playerIdBeginDrawing = playerIdDealing = 0;
        suitTrump = numMove = numRound = time = 0;
    }

    public int getSuitTrump() {
        return suitTrump;
    }

    public int getPlayerIdStruggle() {
        return playerIdStruggle;
    }

    public int getPlayerIdBeginDrawing() {
        return playerIdBeginDrawing;
    }

    /**
     * Seconds of play, counted by the referee's timer.
     */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}

package ru.belnotra.thousandplus.android.game.durak;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Move;

/**
 * A logged move of a round. An entry without target and cards records a player's answer: the
 * response codes before and after it. Each entry also keeps the screen button code before it and
 * the one the screen showed after it.
 */
public class DurakMove extends Move {
    private static final long serialVersionUID = -3016645813452276958L;

    private int currentResponseCode;
    private int futureResponseCode;
    private int currentScreenMenuButtonCode;
    private int futureScreenMenuButtonCode;

    public DurakMove() {
        super();
    }

    public DurakMove(int srcSmartId, int targetSmartId, List<Card> cards) {
        super(srcSmartId, targetSmartId, cards);
    }

    public DurakMove(int srcSmartId, int targetSmartId, Card card) {
        super(srcSmartId, targetSmartId, card);
    }

    public int getCurrentResponseCode() {
        return currentResponseCode;
    }

    public void setCurrentResponseCode(int currentResponseCode) {
        this.currentResponseCode = currentResponseCode;
    }

    public int getFutureResponseCode() {
        return futureResponseCode;
    }

    public void setFutureResponseCode(int futureResponseCode) {
        this.futureResponseCode = futureResponseCode;
    }

    public int getCurrentScreenMenuButtonCode() {
        return currentScreenMenuButtonCode;
    }

    public void setCurrentScreenMenuButtonCode(int currentScreenMenuButtonCode) {
        this.currentScreenMenuButtonCode = currentScreenMenuButtonCode;
    }

    public int getFutureScreenMenuButtonCode() {
        return futureScreenMenuButtonCode;
    }

    public void setFutureScreenMenuButtonCode(int futureScreenMenuButtonCode) {
        this.futureScreenMenuButtonCode = futureScreenMenuButtonCode;
    }
}

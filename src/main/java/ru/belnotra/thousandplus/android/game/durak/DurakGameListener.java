package ru.belnotra.thousandplus.android.game.durak;

import java.util.Collection;

import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;

public interface DurakGameListener extends GameListener {
    /**
     * A null toast clears every player's toast.
     */
    void showGameToast(GameDialog gameToast);

    /**
     * A null dialog closes the shown one.
     */
    void showGameDialog(GameDialog gameDialog);

    void setDeclaringTrump(DurakStatus status);

    void showTypeYourMove(int smartId, int faze);

    void setScreenMenuButton(int buttonCode);

    void setPlayerBar(Collection<Integer> smartsIds, DurakStatus status);

    void showDirectionMove(Collection<Integer> smartsIds, DurakStatus status);

    /**
     * smartId is the durak, the one left holding cards; 0 is a draw.
     */
    void gameOver(int smartId);

    void playSound(int soundType);

    void setVisibleBlankView(int smartId, boolean visible);

    void relayoutCardContainer(int smartId);

    void setDeckCount(int count);
}

package ru.belnotra.thousandplus.android.game.durak;

import java.io.Serializable;

import ru.belnotra.cardsdk.game.GameDialog;

/**
 * Each constant is the getId value of one dialog class below.
 */
public class DurakGameDialog {
    public static final int ROUNDFINISH = 1;

    public static final class DialogRoundFinish implements GameDialog, Serializable {
        private static final long serialVersionUID = 2216383578013473826L;
        public int smartId; // the defender
        public boolean take; // true if he takes the cards

        @Override
        public int getId() {
            return ROUNDFINISH;
        }
    }
}

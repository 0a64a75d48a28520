package ru.belnotra.thousandplus.android.game.durak;

import java.io.Serializable;

import ru.belnotra.cardsdk.game.GameDialog;

/**
 * Each constant is the getId value of one toast class below.
 */
public class DurakGameTost {
    public static final int TAKE = 1;

    public static final class ToastTake implements GameDialog, Serializable {
        private static final long serialVersionUID = -6706394622867367101L;
        public int smartId; // the defender who takes

        @Override
        public int getId() {
            return TAKE;
        }
    }
}

package ru.belnotra.thousandplus.android.game.durak;

/**
 * The deck, dealt from its last card, whose first card shows the trump; the trash uses it too.
 * Nothing may be laid on it.
 */
public class DeckSmart extends DurakSmart {
    private static final long serialVersionUID = -1183215713905384652L;
}

package ru.belnotra.thousandplus.android.game.durak;

import ru.belnotra.cardsdk.game.RateService;

/**
 * Holds only DurakRate entries: the manager puts one for each player at game end.
 */
public class DurakRateService extends RateService {
    private static final long serialVersionUID = -4518874700235317604L;
}

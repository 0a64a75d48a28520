package ru.belnotra.thousandplus.android.game.durak;

import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Statistic;

/**
 * A player's Durak record: games played, and in winning the games he was left the durak.
 */
public class DurakRate extends RateService.Rate {
    private static final long serialVersionUID = 1970431425634069870L;

    private final Statistic statistic = new Statistic();

    public DurakRate(int id) {
        super(id);
    }

    public Statistic getStatistic() {
        return statistic;
    }
}

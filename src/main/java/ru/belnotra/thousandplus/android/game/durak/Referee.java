/*
 * Holds the per-game Durak status and a once-per-second clock that adds to its elapsed time. The
 * game manager, config and timer are transient, so a deserialized referee needs init called again
 * to wire them back in. The status is serialized, and it is recreated lazily when absent.
 * startTimer replaces any running timer, and setPauseTimer skips ticks without stopping the
 * schedule.
 */
package ru.belnotra.thousandplus.android.game.durak;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import ru.belnotra.cardsdk.client.configuration.GameConfig;

public class Referee implements Serializable {

    private static final long serialVersionUID = 8425153303915357737L;

    public static final int TWO_WEIGHT = 2;

    public static final int THREE_WEIGHT = 3;

    public static final int FOUR_WEIGHT = 4;

    public static final int FIVE_WEIGHT = 5;

    public static final int SIX_WEIGHT = 6;

    public static final int SEVEN_WEIGHT = 7;

    public static final int EIGHT_WEIGHT = 8;

    public static final int NINE_WEIGHT = 9;

    public static final int TEN_WEIGHT = 10;

    public static final int JACK_WEIGHT = 11;

    public static final int QUEEN_WEIGHT = 12;

    public static final int KING_WEIGHT = 13;

    public static final int ACE_WEIGHT = 14;


    /**
     * Weights run upward from two to ace, so index i holds weight i + 2.
     */
    public static int[] weightCards = {
        TWO_WEIGHT, THREE_WEIGHT, FOUR_WEIGHT, FIVE_WEIGHT, SIX_WEIGHT,
        SEVEN_WEIGHT, EIGHT_WEIGHT, NINE_WEIGHT, TEN_WEIGHT, JACK_WEIGHT,
        QUEEN_WEIGHT, KING_WEIGHT, ACE_WEIGHT
    };


    protected transient DurakGameManager gameManager;

    private transient Timer timer;

    /**
     * Volatile because callers write it on their own threads while the Timer thread reads it.
     */
    private volatile boolean pauseTimer;

    protected DurakStatus status;

    protected transient GameConfig config;

    public Referee() {
        status = new DurakStatus();
    }

    public Referee(final DurakGameManager gameManager, final GameConfig config) {
        status = new DurakStatus();
        init(gameManager, config);
    }

    public void init(final DurakGameManager gameManager, final GameConfig config) {
        this.gameManager = gameManager;
        this.config = config;
        if (status == null) {
            status = new DurakStatus();
        }
    }

    public void release() {
        status.release();
    }

    /**
     * Creates a fresh status if none is held, for example on a deserialized instance that carried
     * none.
     */
    public DurakStatus getStatus() {
        if (status == null) {
            status = new DurakStatus();
        }
        return status;
    }

    void setStatus(final DurakStatus status) {
        this.status = status;
    }

    /**
     * Invoked on the Timer thread once per unpaused second.
     */
    public void onTick() {
        status.setTime(status.getTime() + 1);
    }

    public void setPauseTimer(final boolean pause) {
        pauseTimer = pause;
    }

    public void nextRound() {
        status.numRound++;
    }

    public void move(final int who, final int what) {

    }

    /**
     * Cancelling first means ticks from an older timer stop. Unpausing means the new timer counts
     * at once, with its first tick after 1000 ms.
     */
    public void startTimer() {
        cancelTimer();

        pauseTimer = false;

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!pauseTimer) {
                    onTick();
                }
            }
        }, 1000, 1000);
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why startTimer builds a new one.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

}

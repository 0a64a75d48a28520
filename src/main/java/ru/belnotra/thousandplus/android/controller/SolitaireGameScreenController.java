/*
 * Drives the Klondike screen. It registers itself under game id 2, restores or creates the
 * SolitaireGameManager, and becomes its listener. Manager callbacks for time, score and card
 * images go straight to the typed SolitaireGameScreen, while gameOver posts the game-over dialog
 * to the UI thread. Menus, confirmations and help come from MenuGameScreenController, with
 * solitaire wordings for the confirmations and a statistics dialog from ShowStatisticUiTask.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameListener;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;
import ru.belnotra.thousandplus.client.ui.SolitaireGameScreen;

public class SolitaireGameScreenController extends MenuGameScreenController implements
        SolitaireGameListener {
    /**
     * A typed copy of the base class screen, set together with it by setSolitaireGameScreen.
     */
    private SolitaireGameScreen gameScreen;
    private final SolitaireConfig solitaireConfig;
    private SolitaireGameManager gameManager;

    public SolitaireGameScreenController(Controller controller,
                                         SolitaireGameScreen gameScreen) {
        super(controller, gameScreen, R.string.solit_game_name, R.drawable.klondaike,
                R.raw.help_solitaire);
        // Key 2 is the game id of Klondike for the controller, its config and its custom.
        controller.putGameScreenController(2, this);
        setSolitaireGameScreen(gameScreen);

        solitaireConfig = (SolitaireConfig) controller.getConfiguration()
                .getGameConfig(2);

        // A missing or foreign saved state starts a new game.
        Object savedGame = solitaireConfig.loadGame();
        if (savedGame instanceof SolitaireGameManager) {
            gameManager = (SolitaireGameManager) savedGame;
        } else {
            gameManager = new SolitaireGameManager();
        }
        // A restored manager and a new one are both initialised with the controller before the
        // base class gets them, and the listener is set last.
        gameManager.init(controller, true);
        this.setGameManager(gameManager);
        gameManager.setGameListener(this);
    }

    /**
     * Keeps the typed field and the base class screen pointing at the same object.
     */
    public void setSolitaireGameScreen(SolitaireGameScreen gameScreen) {
        super.setGameScreen(gameScreen);
        this.gameScreen = gameScreen;
    }

    /**
     * The number of cards the running game turns from the stock, and so fans on the waste.
     */
    public int getTakeCard() {
        return gameManager.getTakeCard();
    }

    /**
     * The screen does not lock its stock, so a tap while the screen is locked is dropped here.
     */
    public void clickDeckBack() {
        if (!isLockScreen()) {
            gameManager.clickDeckBack();
        }
    }

    /**
     * Game toasts are ignored on this screen.
     */
    @Override
    public void showGameTost(int id, int number) {
    }

    @Override
    public GameConfig getGameConfig() {
        return solitaireConfig;
    }

    @Override
    public GameCustom getGameCustom() {
        // The custom is looked up on each call, while the config is kept in a field.
        return getController().getCustomization().getGameCustom(2);
    }

    @Override
    protected boolean isGameInProgress() {
        return gameManager.isGameInProgress();
    }

    @Override
    protected int getConfirmStartId(int itemId) {
        // The same choice as the base class makes, with the solitaire questions.
        return itemId == NEW_GAME_ID ? R.string.solit_dialog_confirm_newgame
                : R.string.solit_dialog_confirm_restart;
    }

    @Override
    public void showSettingScreen() {
        getController().showScreen(getGameScreen(),
                7);
    }

    /**
     * Games dealt, games won and their share, with a reset.
     */
    @Override
    public void showStatisticScreen() {
        new ShowStatisticUiTask(this, R.layout.solitaire_statistic, solitaireConfig.getStatistic()).run();
    }

    @Override
    public void initTimeScore(boolean timed, int scoring) {
        // The score field shows unless scoring is SCORING_NONE. Vegas scoring labels it as a
        // balance and any other scoring as a score.
        gameScreen.initTimeScore(timed, scoring != SolitaireGameManager.SCORING_NONE,
                res.getText(scoring == SolitaireGameManager.SCORING_VEGAS
                        ? R.string.solit_game_balans : R.string.solit_game_score));
    }

    @Override
    public void setTime(int seconds) {
        gameScreen.setTime(formatTime(seconds));
    }

    private static String formatTime(int seconds) {
        // Minutes do not wrap at an hour, and seconds get a leading zero: 125 gives 2:05 and 3725
        // gives 62:05.
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    @Override
    public void setScore(int score) {
        gameScreen.setScore(String.valueOf(score));
    }

    @Override
    public void setImageLevel(Smart smart, int level) {
        gameScreen.setImageLevel(smart, level);
    }

    @Override
    public void gameOver(final int score, final int time, final int bonus) {
        // Posted to the UI thread because showGameOver inflates views and shows a dialog.
        gameScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGameOver(score, time, bonus);
            }
        });
    }

    /**
     * The won-game dialog: the score (when scored), the time (when timed), the bonus and the
     * total; New game or Exit.
     */
    private void showGameOver(int score, int time, int bonus) {
        Context context = (Context) getGameScreen();
        View view = LayoutInflater.from(context).inflate(R.layout.solitaire_game_over, null);
        // Whether the score rows show is read from the running manager, while the time rows follow
        // the config's timed flag.
        boolean scored = gameManager.getScoring() != SolitaireGameManager.SCORING_NONE;
        // The total is score itself, so the first line subtracts the bonus: a score of 700 with a
        // bonus of 200 shows 500, 200 and 700.
        setText(view, R.id.score, String.valueOf(score - bonus));
        setText(view, R.id.time, formatTime(time));
        setText(view, R.id.bonus_score, String.valueOf(bonus));
        setText(view, R.id.total_score, String.valueOf(score));
        setVisible(view, R.id.title_score, scored);
        setVisible(view, R.id.score, scored);
        setVisible(view, R.id.title_time, solitaireConfig.isTimed());
        setVisible(view, R.id.time, solitaireConfig.isTimed());
        // The bonus row shows only for a positive bonus, even when scoring is on.
        setVisible(view, R.id.bonus_score_row, bonus > 0);
        setVisible(view, R.id.total_score_row, scored);

        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setTitle(res.getText(R.string.solit_game_dialog_game_over_title));
        creator.setView(view);
        creator.setPositiveButton(res.getText(R.string.dialog_new_game), new Runnable() {
            public void run() {
                gameManager.startGame(GameManager.START_TYPE_NEW);
            }
        });
        creator.setNegativeButton(res.getText(R.string.dialog_exit), new Runnable() {
            public void run() {
                // The screen is unlocked before it finishes.
                lockGameScreen(false);
                gameScreen.finish();
            }
        });
        // Only the two buttons close the dialog.
        creator.setCancelable(false);
        dm.showDialog(getGameScreen(), creator);
    }

    /**
     * The id must name a TextView in the inflated layout.
     */
    private static void setText(View view, int id, CharSequence text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    private static void setVisible(View view, int id, boolean visible) {
        // GONE rather than INVISIBLE, so hidden rows take no space in the dialog.
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

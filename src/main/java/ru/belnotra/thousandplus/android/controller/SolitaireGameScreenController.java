package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.HelpDialogCreator;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameListener;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;
import ru.belnotra.thousandplus.client.ui.SolitaireGameScreen;

public class SolitaireGameScreenController extends GameScreenController implements
        SolitaireGameListener {
    private final Controller controller;
    private SolitaireGameScreen gameScreen;
    private final DisplayManager dm;
    private final SolitaireConfig solitaireConfig;
    private SolitaireGameManager gameManager;
    private ListMenuItemClickListener listMenuItemClickListener = new ListMenuItemClickListener();
    private final Resources res;

    public SolitaireGameScreenController(Controller controller,
                                         SolitaireGameScreen gameScreen) {
        super(controller);
        // Key 2 is the game id of Klondike for the controller, its config and its custom.
        controller.putGameScreenController(2, this);
        res = ((Context) gameScreen).getResources();
        this.controller = controller;
        setSolitaireGameScreen(gameScreen);
        dm = controller.getDisplayManager();

        solitaireConfig = (SolitaireConfig) controller.getConfiguration()
                .getGameConfig(2);

        // A missing or foreign saved state starts a new game.
        Object obj = solitaireConfig.loadGame();
        if (obj instanceof SolitaireGameManager) {
            gameManager = (SolitaireGameManager) obj;
        } else {
            gameManager = new SolitaireGameManager();
        }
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

    @Override
    public void showGameTost(int id, int number) {
    }

    @Override
    public void showToast(int resid) {
        dm.showMessage(getGameScreen(), res.getString(resid));
    }

    @Override
    public GameConfig getGameConfig() {
        return solitaireConfig;
    }

    @Override
    public GameCustom getGameCustom() {
        return controller.getCustomization().getGameCustom(2);
    }

    @Override
    public List<ListMenuItem> getScreenMenuItems() {
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(3);
        items.add(new ListMenuItem(2, res
                .getText(R.string.onscreenmenu_undo), R.drawable.undo));
        items.add(new ListMenuItem(3, res
                .getText(R.string.onscreenmenu_redo), R.drawable.redo));
        items.add(new ListMenuItem(4, res
                .getText(R.string.onscreenmenu_options), R.drawable.gear_wheel));
        return items;
    }

    @Override
    public List<ListMenuItem> getListMenuItems() {
        return ThousandGameScreenController.getStandartListMenuItems(res);
    }

    @Override
    public void showListMenu() {
        // The menu button toggles: a stored id other than -1 means the menu is open.
        if (listMenuItemClickListener.listMenuDialogId != -1) {
            dm.dismissDialog(getGameScreen(),
                    listMenuItemClickListener.listMenuDialogId);
            listMenuItemClickListener.listMenuDialogId = -1;
        } else {
            Context context = (Context) getGameScreen();
            GridView listMenuView = (GridView) LayoutInflater.from(context)
                    .inflate(R.layout.list_menu, null);
            MenuAdapter adapter = new MenuAdapter(context, getListMenuItems(),
                    R.layout.list_item_icon_text);
            listMenuView.setAdapter(adapter);
            listMenuView.setOnItemClickListener(listMenuItemClickListener);

            AlertDialogCreator creator = new AlertDialogCreator();
            creator.setTitle(res.getText(R.string.solit_game_name));
            creator.setTitleIcon(R.drawable.klondaike);
            creator.setView(listMenuView);
            creator.setCancelable(true);
            creator.setNegativeButton(null, listMenuItemClickListener);
            listMenuItemClickListener.listMenuDialogId = dm.showDialog(
                    getGameScreen(), creator);
        }
    }

    public void listMenuSelected(int id) {
        switch (id) {
        case 1:
            startGame(0, R.string.solit_dialog_confirm_newgame);
            break;

        case 2:
            startGame(2, R.string.solit_dialog_confirm_restart);
            break;

        case 3:
            showSettingScreen();
            break;

        case 4:
            showStatisticScreen();
            break;

        case 5:
            showHelpScreen();
            break;

        case 6:
            showSelGameScreen();
            break;
        }
    }

    /**
     * Starts at once when no game runs; otherwise asks first.
     */
    private void startGame(final int typeStart, int confirmId) {
        if (!gameManager.isGameInProgress()) {
            gameManager.startGame(typeStart);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    gameManager.startGame(typeStart);
                }
            };
            AlertDialogCreator creator = new AlertDialogCreator();
            creator.setMessage(res.getText(confirmId));
            creator.setPositiveButton(res.getText(R.string.dialog_yes), runnable);
            creator.setNegativeButton(res.getText(R.string.dialog_no), null);
            creator.setCancelable(true);
            dm.showDialog(getGameScreen(), creator);
        }
    }

    @Override
    public void showSelGameScreen() {
        new AndroidSelGameScreenController(controller, getGameScreen())
                .showSelGameScreen();
    }

    @Override
    public void showSettingScreen() {
        controller.showScreen(getGameScreen(),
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
    public void showHelpScreen() {
        Context context = (Context) gameScreen;
        String appName = res.getString(context.getApplicationInfo().labelRes);
        HelpDialogCreator dialogCreator = new HelpDialogCreator(this, R.raw.help_solitaire, appName);
        dialogCreator.setCancelable(true);

        dm.showDialog(getGameScreen(), dialogCreator);
    }

    @Override
    public void initTimeScore(boolean timed, int scoring) {
        gameScreen.initTimeScore(timed, scoring != SolitaireGameManager.SCORING_NONE,
                res.getText(scoring == SolitaireGameManager.SCORING_VEGAS
                        ? R.string.solit_game_balans : R.string.solit_game_score));
    }

    @Override
    public void setTime(int seconds) {
        gameScreen.setTime(formatTime(seconds));
    }

    private static String formatTime(int seconds) {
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
        boolean scored = gameManager.getScoring() != SolitaireGameManager.SCORING_NONE;
        setText(view, R.id.score, String.valueOf(score - bonus));
        setText(view, R.id.time, formatTime(time));
        setText(view, R.id.bonus_score, String.valueOf(bonus));
        setText(view, R.id.total_score, String.valueOf(score));
        setVisible(view, R.id.title_score, scored);
        setVisible(view, R.id.score, scored);
        setVisible(view, R.id.title_time, solitaireConfig.isTimed());
        setVisible(view, R.id.time, solitaireConfig.isTimed());
        setVisible(view, R.id.bonus_score_row, bonus > 0);
        setVisible(view, R.id.total_score_row, scored);

        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setTitle(res.getText(R.string.solit_game_dialog_game_over_title));
        creator.setView(view);
        creator.setPositiveButton(res.getText(R.string.dialog_new_game), new Runnable() {
            public void run() {
                gameManager.startGame(0);
            }
        });
        creator.setNegativeButton(res.getText(R.string.dialog_exit), new Runnable() {
            public void run() {
                lockGameScreen(false);
                gameScreen.finish();
            }
        });
        // Only the two buttons close the dialog.
        creator.setCancelable(false);
        dm.showDialog(getGameScreen(), creator);
    }

    private static void setText(View view, int id, CharSequence text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    private static void setVisible(View view, int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private final class ListMenuItemClickListener implements
            AdapterView.OnItemClickListener, Runnable {
        int listMenuDialogId = -1;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                final long id) {
            // Dismissal is delayed 200 ms; the menu counts as closed from here on.
            final int dialogId = listMenuDialogId;
            getGameScreen().getMainView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dm.dismissDialog(getGameScreen(), dialogId);
                }
            }, 200);
            listMenuDialogId = -1;

            SolitaireGameScreenController.this.listMenuSelected((int) id);
        }

        /**
         * The negative action of the menu dialog: it was closed.
         */
        @Override
        public void run() {
            listMenuDialogId = -1;
        }
    }
}

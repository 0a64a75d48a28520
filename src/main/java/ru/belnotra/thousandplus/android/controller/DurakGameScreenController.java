/*
 * Connects a Durak game manager to an Android game screen and its menus. The manager reports game
 * events through the listener methods here. Each method stores what to show in a Runnable and runs
 * it through runOnUiThread, which updates player bars, toasts, the on-screen action button, the
 * trump icon, the deck counter and an inline round dialog. User choices go back the other way:
 * menu, button and dialog handlers call startGame, playerResponse and startNextFaze on the
 * manager. initViews builds one bar per player smart, keyed by smart id, and the bar tasks build
 * them again whenever the bar count differs from the configured player count.
 */
package ru.belnotra.thousandplus.android.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import ru.belnotra.cardsdk.android.bluetooth.BluetoothChatService;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.activities.HelpDialogCreator;
import ru.belnotra.thousandplus.android.game.durak.DurakGameDialog;
import ru.belnotra.thousandplus.android.game.durak.DurakGameListener;
import ru.belnotra.thousandplus.android.game.durak.DurakGameManager;
import ru.belnotra.thousandplus.android.game.durak.DurakGameTost;
import ru.belnotra.thousandplus.android.game.durak.DurakRate;
import ru.belnotra.thousandplus.android.game.durak.DurakStatus;
import ru.belnotra.thousandplus.android.game.durak.PlayerSmart;
import ru.belnotra.thousandplus.android.widget.DurakPlayerBar;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.android.widget.PlayerBarView;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;
import ru.belnotra.thousandplus.client.ui.DurakGameScreen;

/**
 * Acts as the screen controller for the Durak game and as the listener that the game manager
 * reports to. Most listener calls do their view work later on the UI thread, not inside the call.
 */
public class DurakGameScreenController extends GameScreenController implements
        DurakGameListener {
    /**
     * Codes for the first on-screen menu slot, passed to setScreenMenuButton. SCR_MENU_BLANK_ID
     * hides the slot, and the other three set its label, icon and item id.
     */
    public static final int SCR_MENU_BLANK_ID = 8;
    public static final int SCR_MENU_OK_ID = 6;
    public static final int SCR_MENU_PASS_ID = 5;
    public static final int SCR_MENU_TAKE_ID = 7;
    private static final String TAG = "DurakGameScreenController";
    private final Controller controller;
    private DurakGameScreen gameScreen;
    private final Configuration configuration;
    private final DisplayManager dm;
    private final DurakConfig durakConfig;
    private DurakGameManager gameManager;
    /**
     * One shared instance, so the id of the open list-menu dialog survives between showListMenu
     * calls. A value of -1 means no menu is open.
     */
    private ListMenuItemClickListener listMenuItemClickListener = new ListMenuItemClickListener();
    /**
     * Player bars keyed by smart id. initViews fills the map, and it holds only smarts whose name
     * is SMART_NAME_PLAYER.
     */
    private HashMap<Integer, DurakPlayerBar> playersBars = new HashMap<Integer, DurakPlayerBar>(4);
    private Resources res;
    private TextView yourMoveView;
    /**
     * These three tasks are allocated once and reused. Each call overwrites their fields before
     * posting, so a post carries whatever values the fields hold when it runs.
     */
    private ShowDirectionMoveUiTask showDirectionMoveUiTask = new ShowDirectionMoveUiTask();
    private ShowYoreMoveTextUiTask showYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
    private SetScreenButtonUiTask setScreenButtonUiTask = new SetScreenButtonUiTask();
    private ViewGroup gameDialogCont;
    /**
     * Tracks whether the inline game dialog is showing. It is passed to gameScreen.onCustomDialog
     * each time it changes.
     */
    private boolean showCustomDialog;

    /**
     * Registers itself with the controller under key 3 before anything else, then resolves the
     * configuration, display manager and Durak config under the same key. A saved game is reused
     * only if it really is a DurakGameManager. Any other object, including null, starts a new
     * manager. The listener is attached after init and setGameManager.
     */
    public DurakGameScreenController(Controller controller,
                                     DurakGameScreen gameScreen) {
        super(controller);
        controller.putGameScreenController(3,
                this);
        res = ((Context) gameScreen).getResources();
        this.controller = controller;
        this.gameScreen = gameScreen;
        this.setGameScreen(gameScreen);

        configuration = controller.getConfiguration();
        dm = controller.getDisplayManager();

        durakConfig = (DurakConfig) configuration
                .getGameConfig(3);

        Object savedGame = durakConfig.loadGame();
        if (savedGame instanceof DurakGameManager) {
            gameManager = (DurakGameManager) savedGame;
        } else {
            gameManager = new DurakGameManager();
        }
        gameManager.init(controller, true);
        this.setGameManager(gameManager);
        gameManager.setGameListener(this);
    }

    /**
     * Keeps a copy typed as DurakGameScreen next to the base-class copy, so the Durak-specific
     * screen methods can be called without a cast.
     */
    public void setGameScreen(DurakGameScreen gameScreen) {
        super.setGameScreen(gameScreen);
        this.gameScreen = gameScreen;
    }

    /**
     * Rebuilds playersBars from scratch. Each player smart's column picks its views: column 2
     * gives tags "namePlayer_2" and "directionMovePlayer_2", and ids named "tostContPlayer_2" and
     * "tostTextPlayer_2", which are resolved through getIdentifier. It also caches the your-move
     * label and the dialog container. Both must be set before any UI task uses them.
     */
    public void initViews() {
        if (App.i().DEBUG) {
            Log.d(TAG, "initViews");
        }
        View mainView = gameScreen.getMainView();
        Context context = (Context) getGameScreen();
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // The map is cleared first, so bars for smarts that no longer exist do not stay behind
        // after the player count changes.
        playersBars.clear();
        for (Smart smart : gameManager.getSmartsMap().values()) {
            if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER) {
                DurakPlayerBar bar = new DurakPlayerBar();
                int column = smart.getColumn();
                bar.nameView = (TextView) mainView.findViewWithTag("namePlayer_" + column);
                bar.directionView = (ImageView) mainView.findViewWithTag("directionMovePlayer_" + column);

                int tostContPlayerId = res.getIdentifier("tostContPlayer_" + column, "id", packageName);
                int tostTextPlayerId = res.getIdentifier("tostTextPlayer_" + column, "id", packageName);

                bar.tostTextView = (TextView) mainView.findViewById(tostTextPlayerId);
                bar.tostPlayerContView = (ViewGroup) mainView.findViewById(tostContPlayerId);

                playersBars.put(smart.getId(), bar);
            }
        }

        yourMoveView = (TextView) mainView.findViewById(R.id.fazePlayer_0);
        gameDialogCont = (ViewGroup) mainView.findViewById(R.id.gameDialogCont);
    }

    /**
     * The id/number toast variant has an empty body, so such calls show nothing.
     */
    @Override
    public void showGameTost(int id, int number) {
    }

    /**
     * A null dialog posts a task with smartId 0, which fades out every player's toast after 200
     * ms. A TAKE dialog shows the "take" text over the bar of the smart that took, with period 0,
     * so it stays until a later null call clears it. Other dialog ids leave runnableUiTask null
     * and post nothing.
     */
    @Override
    public void showGameToast(GameDialog gameDialog) {
        Runnable runnableUiTask = null;
        if (gameDialog == null) {
            Runnable uiTask = new ShowGameTostUiTask();
            ((ShowGameTostUiTask) uiTask).period = 0;
            gameScreen.runOnUiThread(uiTask);
        } else {
            switch (gameDialog.getId()) {
            case DurakGameTost.TAKE: {
                DurakGameTost.ToastTake gameTakeDialog = (DurakGameTost.ToastTake) gameDialog;
                ShowGameTostUiTask uiTask = new ShowGameTostUiTask();
                uiTask.smartId = gameTakeDialog.smartId;
                uiTask.text = res.getString(R.string.durak_game_take);
                uiTask.period = 0;
                runnableUiTask = uiTask;
            }
                break;
            }

            if (runnableUiTask != null) {
                gameScreen.runOnUiThread(runnableUiTask);
            }
        }
    }

    @Override
    public void showToast(int resid) {
        // Resolves the string resource here and shows it through the display manager on the
        // current screen.
        dm.showMessage(getGameScreen(), res.getString(resid));
    }

    @Override
    public GameConfig getGameConfig() {
        return durakConfig;
    }

    @Override
    public GameCustom getGameCustom() {
        // Uses the same key 3 as the config lookup in the constructor.
        return controller.getCustomization().getGameCustom(
                3);
    }

    /**
     * Works as a toggle. If a menu dialog is recorded as open, this call dismisses it and clears
     * the id. Otherwise it builds and shows a new grid menu. The click listener is also passed as
     * the negative-button Runnable, so its run method sets the id back to -1 when that button
     * fires.
     */
    @Override
    public void showListMenu() {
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
            creator.setTitle(res.getText(R.string.durak_game_name));
            creator.setTitleIcon(R.drawable.durak);
            creator.setView(listMenuView);
            creator.setCancelable(true);
            creator.setNegativeButton(null, listMenuItemClickListener);
            // The returned dialog id is stored so that a second call, or an item click, can
            // dismiss this same dialog.
            listMenuItemClickListener.listMenuDialogId = dm.showDialog(
                    getGameScreen(), creator);
        }
    }

    /**
     * Maps list-menu item ids to actions. An id with no case here is ignored.
     */
    public void listMenuSelected(int id) {
        switch (id) {
        case NEW_GAME_ID: {
            // A confirmation is shown only while a game is in progress. Case NEW_GAME_ID starts
            // with START_TYPE_NEW and case RESTART_ID with START_TYPE_RESTART.
            if (!gameManager.isGameInProgress()) {
                gameManager.startGame(GameManager.START_TYPE_NEW);
            } else {
                Runnable runnable = new Runnable() {
                    public void run() {
                        gameManager.startGame(GameManager.START_TYPE_NEW);
                    }
                };
                AlertDialogCreator creator = new AlertDialogCreator();
                creator.setMessage(res
                        .getText(R.string.dialog_confirm_newgame));
                creator.setPositiveButton(res.getText(R.string.dialog_yes),
                        runnable);
                creator.setNegativeButton(res.getText(R.string.dialog_no), null);
                creator.setCancelable(true);
                dm.showDialog(getGameScreen(), creator);
            }
        }
            break;

        case RESTART_ID: {
            if (!gameManager.isGameInProgress()) {
                gameManager.startGame(GameManager.START_TYPE_RESTART);
            } else {
                Runnable runnable = new Runnable() {
                    public void run() {
                        gameManager.startGame(GameManager.START_TYPE_RESTART);
                    }
                };
                AlertDialogCreator creator = new AlertDialogCreator();
                creator.setMessage(res
                        .getText(R.string.dialog_confirm_restart));
                creator.setPositiveButton(res.getText(R.string.dialog_yes),
                        runnable);
                creator.setNegativeButton(res.getText(R.string.dialog_no), null);
                creator.setCancelable(true);
                dm.showDialog(getGameScreen(), creator);
            }
        }
            break;

        case SETTINGS_ID: {
            showSettingScreen();
        }
            break;

        case STATS_ID: {
            showStatisticScreen();
        }
            break;

        case HELP_ID: {
            showHelpScreen();
        }
            break;

        case SEL_GAME_ID: {
            showSelGameScreen();
        }
            break;

        case MULTIPLAYER_ID: {
            showMultiPlayerDialog();
        }
            break;

        }
    }

    /**
     * The base class handles the item first, for example the shared undo or menu items. The Durak
     * actions run only while the screen is not locked. Pass, take and OK all send the same PASS
     * response for smart 1, the smart whose name getPlayerNameById takes from the config. Then
     * they advance the phase with BUTTON_POSITIVE. The manager decides what PASS means in the
     * current phase.
     */
    @Override
    public void screenMenuSelected(int itemId) {
        super.screenMenuSelected(itemId);
        if (!isLockScreen()) {
            switch (itemId) {
            case SCR_MENU_PASS_ID:
            case SCR_MENU_TAKE_ID:
            case SCR_MENU_OK_ID: {
                gameManager.playerResponse(1, PlayerSmart.PASS);
                gameManager.startNextFaze(DialogInterface.BUTTON_POSITIVE);
            }
                break;
            }
        }
    }

    @Override
    public List<ListMenuItem> getListMenuItems() {
        return ThousandGameScreenController.getStandartListMenuItems(res);
    }

    /**
     * Slot 0 is the action button that SetScreenButtonUiTask rewrites in place. It starts labelled
     * OK with the arrow icon and the pass id. Redo is built hidden.
     */
    @Override
    public List<ListMenuItem> getScreenMenuItems() {
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
        items.add(new ListMenuItem(SCR_MENU_PASS_ID, res
                .getText(R.string.durak_onscreenmenu_ok),
                R.drawable.round_right_arrow));
        items.add(new ListMenuItem(SCR_MENU_UNDO_ID, res
                .getText(R.string.onscreenmenu_undo), R.drawable.undo));
        items.add(new ListMenuItem(SCR_MENU_REDO_ID, res
                .getText(R.string.onscreenmenu_redo), R.drawable.redo)
                .setVisible(false));
        items.add(new ListMenuItem(SCR_MENU_MENU_ID, res
                .getText(R.string.onscreenmenu_options), R.drawable.gear_wheel));
        return items;
    }

    @Override
    public void showSelGameScreen() {
        new AndroidSelGameScreenController(controller, getGameScreen())
                .showSelGameScreen();
    }

    @Override
    public void showSettingScreen() {
        controller.showScreen(getGameScreen(),
                10);
    }

    /**
     * Builds a new leaderboard dialog on each call. Rows follow the sorted set's order and are
     * numbered from 1, with rank in bold, then the player's name, total games and the Statistic
     * winning count under the durak label. The dialog id is given to the reset listener after
     * showDialog returns, so a reset can close this dialog.
     */
    @Override
    public void showStatisticScreen() {
        Context context = (Context) getGameScreen();
        LayoutInflater mInflater = LayoutInflater.from(context);
        ViewGroup rateLayout = (ViewGroup) mInflater.inflate(R.layout.rate_screen, null);
        final ViewGroup rateRows = (ViewGroup) rateLayout.findViewById(R.id.rate_rows);

        RateService rs = gameManager.getRateService();
        SortedSet<RateService.Rate> rateMap = rs.getRatesAll();
        int rateCount = 1;

        for (RateService.Rate rate : rateMap) {
            DurakRate durakRate = (DurakRate) rate;
            Statistic statistic = durakRate.getStatistic();
            View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
            TextView text0 = (TextView) viewRow.findViewById(R.id.cell0);
            TextView text1 = (TextView) viewRow.findViewById(R.id.cell1);
            TextView text2 = (TextView) viewRow.findViewById(R.id.cell2);
            TextView text3 = (TextView) viewRow.findViewById(R.id.cell3);

            text0.setText(Html.fromHtml("<b>" + rateCount + "</b>."));
            // rate.id goes through getPlayerNameById, so it must be a valid smart id, starting at
            // 1.
            text1.setText(getPlayerNameById(rate.id));
            text2.setText(Html.fromHtml(res
                    .getText(R.string.rate_cell_total_game)
                    + "<b>"
                    + String.valueOf(statistic.getTotalGame()) + "</b>"));
            text3.setText(Html.fromHtml(res
                    .getText(R.string.durak_rate_cell_total_durak)
                    + "<b>"
                    + String.valueOf(statistic.getWinning()) + "</b>"));
            rateRows.addView(viewRow);

            rateCount++;
        }

        Button resetButton = (Button) rateLayout.findViewById(R.id.reset_button);

        ResetRateClickListener resetRateClickListener = new ResetRateClickListener();
        resetButton.setOnClickListener(resetRateClickListener);

        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setTitle(res.getText(R.string.menu_leaderboard));
        creator.setTitleIcon(R.drawable.line_chart);
        creator.setView(rateLayout);
        creator.setCancelable(true);
        resetRateClickListener.dialogId = dm.showDialog(getGameScreen(), creator);
    }

    /**
     * The help dialog title uses the application label resource, and the body comes from the raw
     * resource help_durak.
     */
    @Override
    public void showHelpScreen() {
        Context context = (Context) gameScreen;
        String appName = res.getString(context.getApplicationInfo().labelRes);
        HelpDialogCreator dialogCreator = new HelpDialogCreator(this, R.raw.help_durak, appName);
        dialogCreator.setCancelable(true);

        dm.showDialog(getGameScreen(), dialogCreator);
    }

    /**
     * Offers a single Bluetooth entry. The listener gets the dialog id only after showDialog
     * returns, so it can dismiss this dialog when an item is tapped.
     */
    public void showMultiPlayerDialog() {
        Context context = (Context) getGameScreen();
        GridView listMenuView = (GridView) LayoutInflater.from(
                context).inflate(R.layout.list_menu, null);

        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(2);
        items.add(new ListMenuItem(MULTIPLAYER_BY_BLUETOOTH_ID, res.getString(R.string.menu_multiplayer_by_bluetooth), R.drawable.bluetooth));
        MenuAdapter adapter = new MenuAdapter(context, items, R.layout.list_item_icon_text);
        listMenuView.setAdapter(adapter);
        MultiPlayerMenuItemClickListener clickListener = new MultiPlayerMenuItemClickListener(this);
        listMenuView.setOnItemClickListener(clickListener);

        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setTitle(res.getText(R.string.menu_multiplayer));
        creator.setTitleIcon(R.drawable.multiplayer);
        creator.setView(listMenuView);
        creator.setCancelable(true);
        int dialogId = dm.showDialog(getGameScreen(), creator);
        clickListener.setDialogId(dialogId);
    }

    /**
     * Smart ids start at 1 and map to array index id - 1. Id 1 reads names[0], which is first
     * replaced by the configured player name. Id 3 returns names[2] unchanged. An id above the
     * array length throws.
     */
    @Override
    public String getPlayerNameById(int id) {
        String[] names = res.getStringArray(R.array.durak_name_smart);
        names[0] = durakConfig.getPlayerName(); //Заменяем имя игрока
        return names[id - 1];
    }

    @Override
    public void setPlayerName(int smartId, String name) {
        PlayerBarView bar = playersBars.get(smartId);
        bar.nameView.setText(name);
    }

    @Override
    public void doSortedCardsOnGameThread() {
        gameManager.doSortedCardsOnGameThread();
    }

    @Override
    public void setDeclaringTrump(DurakStatus status) {
        SetDeclaringTrumpUiTask uiTask = new SetDeclaringTrumpUiTask(status);
        gameScreen.runOnUiThread(uiTask);
    }

    /**
     * Acts only for player smarts. The "your move" label appears only when faze is FAZE_LEAD and
     * the smart is under manual control. Faze 0, AI control and every other phase set the text to
     * null, which hides the label.
     */
    @Override
    public void showTypeYourMove(int smartId, int faze) {
        Smart smart = gameManager.getSmartsMap().get(smartId);
        if (smart != null && smart.getName() == DurakGameManager.SMART_NAME_PLAYER) {
            if (faze == 0 || !smart.isManualControl()) {
                showYoreMoveTextUiTask.text = null;
                gameScreen.runOnUiThread(showYoreMoveTextUiTask);
            } else {
                switch (faze) {
                case DurakGameManager.FAZE_LEAD: {
                    showYoreMoveTextUiTask.text = res.getString(R.string.thousand_game_your_move);
                }
                    break;

                default: {
                    showYoreMoveTextUiTask.text = null;
                }
                    break;
                }
                gameScreen.runOnUiThread(showYoreMoveTextUiTask);
            }
        }
    }

    /**
     * Loads the shared button task and posts it. The default branch sets the OK text and icon but
     * keeps the itemId from the previous call. So SCR_MENU_BLANK_ID (8) shows the OK look with the
     * old id, and is then hidden by the visible flag.
     */
    @Override
    public void setScreenMenuButton(int buttonCode) {
        switch (buttonCode) {
        case SCR_MENU_PASS_ID: {
            setScreenButtonUiTask.text = res
                    .getString(R.string.durak_onscreenmenu_bito);
            setScreenButtonUiTask.iconId = R.drawable.round_right_arrow;
            setScreenButtonUiTask.itemId = SCR_MENU_PASS_ID;
        }
            break;

        case SCR_MENU_TAKE_ID: {
            setScreenButtonUiTask.text = res.getString(R.string.durak_onscreenmenu_take);
            setScreenButtonUiTask.iconId = R.drawable.download;
            setScreenButtonUiTask.itemId = SCR_MENU_TAKE_ID;
        }
            break;

        case SCR_MENU_OK_ID: {
            setScreenButtonUiTask.text = res
                    .getString(R.string.durak_onscreenmenu_ok);
            setScreenButtonUiTask.iconId = R.drawable.round_ok;
            setScreenButtonUiTask.itemId = SCR_MENU_OK_ID;
        }
            break;

        default: {
            setScreenButtonUiTask.text = res
                    .getString(R.string.durak_onscreenmenu_ok);
            setScreenButtonUiTask.iconId = R.drawable.round_ok;
        }
            break;
        }
        // Code 8 hides the button, which then takes no taps (MenuAdapter.isEnabled).
        setScreenButtonUiTask.visible = buttonCode != SCR_MENU_BLANK_ID;

        gameScreen.runOnUiThread(setScreenButtonUiTask);
    }

    /**
     * <b>Not safe in multi threading mode</b>
     */
    public void refreshScreenMenuButton() {
        // Applies the last stored button state directly on the calling thread, with no posting.
        setScreenButtonUiTask.run();
    }

    /**
     * A null dialog removes the inline dialog and clears the custom-dialog flag. ROUNDFINISH
     * builds a one-button dialog: rightButtonTextId stays 0, so the right button is hidden. Its
     * body is the "take" variant when the round ended with a take. The flag is set and reported to
     * the screen before the task is posted. Unknown ids change nothing.
     */
    @Override
    public void showGameDialog(GameDialog gameDialog) {
        if (gameDialog == null) {
            gameScreen.runOnUiThread(new DismissGameDialog());
        } else {
            Runnable runnableUiTask = null;
            switch (gameDialog.getId()) {
            case DurakGameDialog.ROUNDFINISH: {
                DurakGameDialog.DialogRoundFinish roundFinishDialog = (DurakGameDialog.DialogRoundFinish) gameDialog;
                ShowGameDialogUiTask uiTask = new ShowGameDialogUiTask();
                uiTask.leftButtonTextId = R.string.dialog_ok;
                uiTask.smartId = roundFinishDialog.smartId;
                uiTask.bodyText = roundFinishDialog.take ? res.getString(R.string.durak_game_dialog_round_finish_take) :
                                    res.getString(R.string.durak_game_dialog_round_finish);
                runnableUiTask = uiTask;
            }
                break;
            }
            if (runnableUiTask != null) {
                showCustomDialog = true;
                gameScreen.onCustomDialog(showCustomDialog);
                gameScreen.runOnUiThread(runnableUiTask);
            }
        }
    }

    /**
     * Posts a task that refreshes the name shown on the bar of each listed smart.
     */
    @Override
    public void setPlayerBar(Collection<Integer> smartsId, DurakStatus status) {
        SetPlayerBarUiTask barUiTask = new SetPlayerBarUiTask();
        barUiTask.smartsId = smartsId;
        gameScreen.runOnUiThread(barUiTask);
    }

    /**
     * Reuses the single direction task, so its fields are overwritten before the post.
     */
    @Override
    public void showDirectionMove(Collection<Integer> smartsId,
                                  DurakStatus status) {
        showDirectionMoveUiTask.smartsId = smartsId;
        showDirectionMoveUiTask.status = status;
        getGameScreen().runOnUiThread(showDirectionMoveUiTask);
    }

    @Override
    public void gameOver(int smartId) {
        // The game-over presentation is handed to ShowGameOverDurakUiTask on the UI thread,
        // together with the smart id.
        ShowGameOverDurakUiTask showGameOverTask = new ShowGameOverDurakUiTask(this, smartId);
        getGameScreen().runOnUiThread(showGameOverTask);
    }

    @Override
    public void playSound(int soundType) {
    }

    /**
     * The card model's visibility flag is set right away on the calling thread, and only the view
     * change is posted. The smart must exist in the smarts map, because its blank card is read
     * without a check.
     */
    @Override
    public void setVisibleBlankView(int smartId, boolean visible) {
        SetVisibleBlankViewUiTask uiTask = new SetVisibleBlankViewUiTask();
        uiTask.smartId = smartId;
        uiTask.visible = visible;
        Smart smart = gameManager.getSmartsMap().get(smartId);
        smart.getBlankCard().setAttr(Card.FLAG_VIS, visible);
        gameScreen.runOnUiThread(uiTask);
    }

    /**
     * A smart with no card container on the screen is skipped. invalidate follows relayout so the
     * new layout is redrawn.
     */
    @Override
    public void relayoutCardContainer(final int smartId) {
        gameScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CardContainer cardContainer = gameScreen.getCardContainers().get(smartId);
                if (cardContainer != null) {
                    cardContainer.relayout();
                    cardContainer.invalidate();
                }
            }
        });
    }

    /**
     * The counter shows only when more than one card is left. With count 1 or 0 the whole
     * container is hidden, not just the text.
     */
    @Override
    public void setDeckCount(final int count) {
        gameScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View mainView = gameScreen.getMainView();
                View countCont = mainView.findViewById(R.id.deckCountCont);
                TextView countText = (TextView) mainView.findViewById(R.id.deckCountText);
                if (count > 1) {
                    countText.setText(String.valueOf(count));
                    countCont.setVisibility(View.VISIBLE);
                } else {
                    countCont.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * <b>Contains UI components. Not safe in
     * multi-threading mode</b>
     */
    private class GameDialogButtonClickListener implements View.OnClickListener {
        /**
         * The key passed to startNextFaze when this button is clicked, either BUTTON_POSITIVE or
         * BUTTON_NEGATIVE.
         */
        int buttonKey;

        public GameDialogButtonClickListener(int buttonKey) {
            this.buttonKey = buttonKey;
        }

        /**
         * Hides and empties the inline dialog before advancing the game phase with this button's
         * key. It then clears the flag, the same way DismissGameDialog does.
         */
        @Override
        public void onClick(View view) {
            gameDialogCont.setVisibility(View.GONE);
            gameDialogCont.removeAllViews();
            gameManager.startNextFaze(buttonKey);
            showCustomDialog = false;
            gameScreen.onCustomDialog(showCustomDialog);
        }

    }

    private final class ListMenuItemClickListener implements
            AdapterView.OnItemClickListener, Runnable {
        int listMenuDialogId = -1;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                final long id) {
            // The dialog id is copied before the field is reset. The dismiss runs 200 ms later,
            // while the field is cleared at once, so a new showListMenu call opens a menu instead
            // of dismissing this one.
            GameScreen screen = getGameScreen();
            final int dialogId = listMenuDialogId;
            screen.getMainView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dm.dismissDialog(getGameScreen(), dialogId);
                }
            }, 200);
            listMenuDialogId = -1;

            // id is the adapter's item id, not the grid position. It is cast to int and routed by
            // listMenuSelected.
            DurakGameScreenController.this.listMenuSelected((int) id);
        }

        /**
         * Сrutch for {@link AlertDialogCreator}
         */
        @Override
        public void run() {
            listMenuDialogId = -1;
        }
    }

    /**
     * Closes the inline game dialog without advancing the phase. Only a button click calls
     * startNextFaze.
     */
    private final class DismissGameDialog implements Runnable {
        @Override
        public void run() {
            gameDialogCont.setVisibility(View.GONE);
            gameDialogCont.removeAllViews();
            showCustomDialog = false;
            gameScreen.onCustomDialog(showCustomDialog);
        }
    }

    private final class ShowYoreMoveTextUiTask implements Runnable {
        private String text;

        @Override
        public void run() {
            // INVISIBLE keeps the label's layout space, so nearby views do not shift when it
            // appears.
            if (text == null) {
                yourMoveView.setVisibility(View.INVISIBLE);
            } else {
                yourMoveView.setVisibility(View.VISIBLE);
                yourMoveView.setText(text);
            }
        }
    }

    private final class SetScreenButtonUiTask implements Runnable {
        int iconId;
        boolean visible;
        String text;
        int itemId;

        @Override
        public void run() {
            // Slot 0 of the screen menu adapter is changed in place. invalidateViews is needed
            // because the adapter is not told that its item changed.
            GridView screenMenu = gameScreen.getScreenMenu();
            MenuAdapter adapter = (MenuAdapter) screenMenu.getAdapter();
            ListMenuItem item = (ListMenuItem) adapter.getItem(0);
            item.setVisible(visible);
            item.setDisplayName(text);
            item.setIcon(iconId);
            item.setItemId(itemId);
            screenMenu.invalidateViews();
        }
    }

    private final class ShowDirectionMoveUiTask implements Runnable {
        Collection<Integer> smartsId;
        DurakStatus status;

        @Override
        public void run() {
            Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
            // Bars are rebuilt when their count differs from the configured player count, for
            // example before the first initViews or after the number of players changes.
            if (durakConfig.getPlayersSize() != playersBars.size()) {
                initViews();
            }

            for (int id : smartsId) {
                Smart smart = smartsMap.get(id);
                if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER) {
                    PlayerSmart playerSmart = (PlayerSmart) smart;
                    int smartId = smart.getId();
                    DurakPlayerBar bar = playersBars.get(smartId);

                    // The player who leads gets a green arrow and the defender gets a red one.
                    // Arrow direction depends on manual control. A manual leader gets a green up
                    // arrow, and an AI leader gets a green down arrow. For the defender it is
                    // reversed: a manual defender gets a red down arrow and an AI defender gets a
                    // red up arrow. Every other player's arrow is hidden.
                    if (status.getPlayerIdBeginDrawing() == smartId) {
                        bar.directionView.setVisibility(View.VISIBLE);
                        bar.directionView
                                .setImageResource(playerSmart.isManualControl() ? R.drawable.nav_up_green_small
                                        : R.drawable.nav_down_green_small);
                    } else if (status.getPlayerIdStruggle() == smartId) {
                        bar.directionView.setVisibility(View.VISIBLE);
                        bar.directionView
                                .setImageResource(playerSmart.isManualControl() ? R.drawable.nav_down_red_small
                                        : R.drawable.nav_up_red_small);
                    } else {
                        bar.directionView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private final class SetPlayerBarUiTask implements Runnable {
        Collection<Integer> smartsId;

        @Override
        public void run() {
            Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
            // Runs the same bar-count check as ShowDirectionMoveUiTask, so bars exist before names
            // are written into them.
            if (durakConfig.getPlayersSize() != playersBars.size()) {
                initViews();
            }
            for (int id : smartsId) {
                Smart smart = smartsMap.get(id);
                if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER) {
                    DurakPlayerBar bar = playersBars.get(id);
                    String nameStr = getPlayerNameById(id);
                    bar.nameView.setText(nameStr);
                }
            }
        }
    }

    /**
     * The toast hide timer is kept in the container's view tag, so a later task can cancel it. A
     * period of 0 leaves the toast showing until cleared.
     */
    private final class ShowGameTostUiTask implements Runnable {
        int smartId;
        String text;
        int period;

        @Override
        public void run() {
            if (App.i().DEBUG) {
                Log.d(TAG, "ShowGameTostUiTask run smartId = " + smartId);
            }
            // Smart id 0, the default of a task built for a null dialog, or an id without a bar
            // falls to the else branch. There every bar's pending timer is cancelled and a 200 ms
            // hide timer is started.
            if (smartId != 0 && playersBars.containsKey(smartId)) {
                DurakPlayerBar bar = playersBars.get(smartId);
                // The old timer is cancelled first, so it cannot hide the new text early.
                CountDownTimer tPrev = (CountDownTimer) bar.tostPlayerContView.getTag();
                if (tPrev != null) {
                    tPrev.cancel();
                }
                bar.tostPlayerContView.setVisibility(View.VISIBLE);
                bar.tostTextView.setVisibility(View.VISIBLE);
                bar.tostTextView.setText(text);

                if (period != 0) {
                    startCountDownTimer(bar, period);
                }

            } else {
                for (DurakPlayerBar bar : playersBars.values()) {
                    CountDownTimer tPrev = (CountDownTimer) bar.tostPlayerContView.getTag();
                    if (tPrev != null) {
                        tPrev.cancel();
                    }
                    startCountDownTimer(bar, 200);
                }
            }
        }

        private void startCountDownTimer(final DurakPlayerBar bar, long period) {
            // The tick interval is half the period, for example 100 ms for 200 ms. onTick does
            // nothing, and only onFinish matters: it hides the container and clears the tag.
            CountDownTimer t = new CountDownTimer(period, period / 2) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    bar.tostPlayerContView.setVisibility(View.GONE);
                    bar.tostPlayerContView.setTag(null);
                }
            }.start();
            bar.tostPlayerContView.setTag(t);
        }
    }

    private final class ResetRateClickListener implements View.OnClickListener {
        int dialogId;

        @Override
        public void onClick(View v) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    RateService rs = gameManager.getRateService();
                    rs.reset();
                    durakConfig.saveRating(rs);
                    showStatisticScreen();
                    dm.dismissDialog(getGameScreen(), dialogId);
                }
            };
            AlertDialogCreator creator = new AlertDialogCreator();
            creator.setMessage(res.getText(R.string.leaderboard_dialog_reset));
            creator.setPositiveButton(res.getText(R.string.dialog_yes),
                    runnable);
            creator.setNegativeButton(res.getText(R.string.dialog_no), null);
            creator.setCancelable(true);
            dm.showDialog(getGameScreen(), creator);
        }
    }

    private final class SetVisibleBlankViewUiTask implements Runnable {
        int smartId;
        boolean visible;

        @Override
        public void run() {
            // Does nothing when the smart has no card container on the screen.
            CardContainer cardContainer = gameScreen.getCardContainers().get(smartId);
            if (cardContainer != null) {
                View v = cardContainer.getBlankView();
                v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    private final class SetDeclaringTrumpUiTask implements Runnable {
        DurakStatus durakStatus;

        public SetDeclaringTrumpUiTask(DurakStatus durakStatus) {
            this.durakStatus = durakStatus;
        }

        @Override
        public void run() {
            ImageView imageView = (ImageView) gameScreen.getMainView()
                    .findViewById(R.id.trampSuit);
            imageView.setVisibility(View.VISIBLE);
            // The trump icon shows only for the four known suits. Any other value from
            // getSuitTrump hides the icon.
            switch (durakStatus.getSuitTrump()) {
            case Card.SUIT_SPADES: {
                imageView.setImageResource(R.drawable.spades);
            }
                break;

            case Card.SUIT_CLUBS: {
                imageView.setImageResource(R.drawable.clubs);
            }
                break;

            case Card.SUIT_DIAMONDS: {
                imageView.setImageResource(R.drawable.diamonds);
            }
                break;

            case Card.SUIT_HEARTS: {
                imageView.setImageResource(R.drawable.hearts);
            }
                break;

            default: {
                imageView.setVisibility(View.GONE);
            }
                break;
            }
        }

    }

    /**
     * rightButtonTextId left at 0 hides the right button. A non-zero value shows it with
     * BUTTON_NEGATIVE. The title is the player name for smartId.
     */
    private final class ShowGameDialogUiTask implements Runnable {
        int smartId;
        int leftButtonTextId;
        int rightButtonTextId;
        CharSequence bodyText;

        @Override
        public void run() {
            gameDialogCont.setVisibility(View.VISIBLE);
            Context context = (Context) getGameScreen();
            View view = LayoutInflater.from(context).inflate(
                    R.layout.game_dialog_title_text_2button, null);
            // The container is emptied before the new layout is added, so only one dialog view is
            // inside at a time.
            gameDialogCont.removeAllViews();
            gameDialogCont.addView(view);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView bodyTextView = (TextView) view.findViewById(R.id.bodyText);
            Button leftButton = (Button) view.findViewById(R.id.leftButton);
            Button rightButton = (Button) view.findViewById(R.id.rightButton);
            title.setText(getPlayerNameById(smartId));

            leftButton.setOnClickListener(new GameDialogButtonClickListener(
                    DialogInterface.BUTTON_POSITIVE));
            if (rightButtonTextId != 0) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton
                        .setOnClickListener(new GameDialogButtonClickListener(
                                DialogInterface.BUTTON_NEGATIVE));
                rightButton.setText(rightButtonTextId);
            } else {
                rightButton.setVisibility(View.GONE);
            }

            bodyTextView.setText(bodyText);
            leftButton.setText(leftButtonTextId);
        }
    }

    /**
     * Click listener for the multiplayer menu
     */
    public static final class MultiPlayerMenuItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Holds the controller that showed the menu. It supplies the game screen, the display
         * manager and showToast.
         */
        private GameScreenController gameScreenController;
        private AndroidDisplayManager dm;
        /**
         * Stays -1 until setDialogId is called after the dialog is shown.
         */
        private int dialogId = -1;

        // Intent request codes
        private static final int REQUEST_CONNECT_DEVICE = 1;
        private static final int REQUEST_ENABLE_BT = 2;

        // Local Bluetooth adapter
        private BluetoothAdapter mBluetoothAdapter = null;

        // Member object for the chat services
        private BluetoothChatService mChatService = null;

        public MultiPlayerMenuItemClickListener(GameScreenController gameScreenController) {
            this.gameScreenController = gameScreenController;
            dm = (AndroidDisplayManager) gameScreenController.getController().getDisplayManager();
        }

        public void setDialogId(int dialogId) {
            this.dialogId = dialogId;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismisses the menu dialog before acting on the chosen item.
            dm.dismissDialog(gameScreenController.getGameScreen(), dialogId);

            switch ((int) id) {
                case MULTIPLAYER_BY_BLUETOOTH_ID: {
                    startBluetooth();
                }
                    break;

                case MULTIPLAYER_BY_INTERNET_ID: {
                    startInternet();
                }
                    break;
            }
        }

        /**
         * With no Bluetooth adapter it shows a toast. If the adapter is turned off, it asks the
         * system to turn it on, with request code REQUEST_ENABLE_BT, and the result goes to the
         * screen activity. If the adapter is already on, nothing more happens here.
         */
        private void startBluetooth() {
            GameScreen gameScreen = gameScreenController.getGameScreen();
            // Get local Bluetooth adapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                gameScreenController.showToast(R.string.bluetooth_is_not_available);
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    gameScreen.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
            }
        }

        private void startInternet() {
        }
    }
}

/*
 * Activity that shows the solitaire table and serves as the screen side of
 * SolitaireGameScreenController. onCreate reuses the controller stored under key 2 in the shared
 * AndroidController, or creates one. It binds this activity to that controller, builds the layout,
 * ad banner and card listeners, and only then calls the controller's create and start hooks. The
 * controller drives the UI through setTime, setScore, setEnableUndoRedoOnUiThread, setImageLevel
 * and fillCardContainerOnUiThread, each of which posts a Runnable with runOnUiThread.
 * FillCardContainer maps each pile to its fixed place in the layout. Dialogs and onPause pause the
 * controller, and dialog dismissal resumes it; finish and onSaveInstanceState save the game.
 */
package ru.belnotra.thousandplus.android.activities.solitaire;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardContainerDeckBack;
import ru.belnotra.cardsdk.android.widget.CardContainerDeckFace;
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardContainerNewDeckBack;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.LockedOnClickListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.FillCardContainerUiTask;
import ru.belnotra.thousandplus.android.controller.SolitaireGameScreenController;
import ru.belnotra.thousandplus.android.game.solitaire.DeckSmart;
import ru.belnotra.thousandplus.android.game.solitaire.HomeSmart;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireSmart;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.client.ui.SolitaireGameScreen;

public final class AndroidSolitaireGameScreen extends Activity
        implements SolitaireGameScreen {

    /**
     * Tag used for every log line written by this activity and its inner classes.
     */
    private static final String TAG = "AndroidSolitaireGameScreen";

    private Controller controller;

    /**
     * Looked up in the shared controller under key 2 and registered there when absent, so a
     * recreated activity picks up the existing controller instance.
     */
    private SolitaireGameScreenController gameScreenController;

    private AndroidDisplayManager dm;

    private ViewGroup mainView;

    private GridView screenMenuGridWiew;

    private TextView timeView;

    private TextView scoreView;

    private TextView scoreTitleView;

    private View scoreCont;

    private View timeCont;

    /**
     * One instance serves as both the click listener of the stock's blank image and the card click
     * listener of the stock container.
     */
    private  DackBackClickListener deckBackClickListener
            = new DackBackClickListener();

    /**
     * Card containers keyed by smart id; setImageLevel reads it on the UI thread, and other code
     * reaches the same map through getCardContainers.
     */
    private HashMap<Integer, CardContainer> cardContainers
            = new HashMap<Integer, CardContainer>();

    private GameConfig gameConfig; 

    /**
     * The time, score and undo/redo tasks are single reusable instances: a setter overwrites the
     * fields and then posts the task. If two calls arrive before the UI thread runs, the task
     * shows only the latest values.
     */
    private SetTimeTextUiTask setTimeTextUiTask = new SetTimeTextUiTask();
    private SetScoreTextUiTask setScoreTextUiTask
            = new SetScoreTextUiTask(); 
    private SetEnableUndoRedoUiTask setEnableUndoRedoUiTask
            = new SetEnableUndoRedoUiTask();

    private CardClickListener cardClickListener;
    private CardFocusListener cardFocusListener;
    private CardTouchListener cardTouchListener;
    private CardDoubleClickListener cardDoubleClickListener;
    
    private AdBanner adBanner;

    /**
     * Row container handed to every FillCardContainer task.
     */
    private ViewGroup cardsColumnRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        controller = AndroidController.getInstance();
        gameScreenController = (SolitaireGameScreenController)
                controller.getGameScreenController(2);

        if (gameScreenController == null) {
            gameScreenController
                    = new SolitaireGameScreenController(controller, this);
            controller.putGameScreenController(2, gameScreenController);
        }
        controller.release(2);
        // Makes this activity the screen the controller draws on; onResume repeats this.
        gameScreenController.setSolitaireGameScreen(this);

        dm = (AndroidDisplayManager) controller.getDisplayManager();
        dm.setCurrentScreen(this);

        // Read before the layout is built; onResume uses it to apply the configured orientation.
        gameConfig = gameScreenController.getGameConfig();
        
        // Android accepts window features only before content is set, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.solitaire_game_screen);

        mainView = (ViewGroup) findViewById(R.id.view_game_screen);

        timeView = (TextView) findViewById(R.id.time_text);
        timeCont = findViewById(R.id.solit_game_time_cont);
 
        scoreCont = findViewById(R.id.solit_game_score_cont);
        scoreView = (TextView) findViewById(R.id.score_text);
        scoreTitleView = (TextView) findViewById(R.id.score_title);

        cardsColumnRow = (ViewGroup) findViewById(R.id.cardsColumnRow);

        String adunitid
                = getResources().getString(R.string.adunitid_solitaire_game);
        adBanner = new AdBanner(controller, this, adunitid,
                R.id.contAd, R.id.contAdDown);

        // Called by hand so the menu grid and ad view match the starting orientation. It must come
        // after the views and adBanner exist, because initScreenMenu and initAdView use them.
        onConfigurationChanged(getResources().getConfiguration());

        // The touch, double-click and click listeners are created before onCreateActivity because
        // lockScreen and the container setup in FillCardContainer use them.
        cardTouchListener = new CardTouchListener(this, gameScreenController);
        cardDoubleClickListener = new CardDoubleClickListener(this,
                gameScreenController);
        cardClickListener = new CardClickListener(gameScreenController);
        
        cardFocusListener = new CardFocusListener();

        // Run last, once every field that the screen callbacks rely on has been set.
        gameScreenController.onCreateActivity();
        gameScreenController.onStartActivity();
    }

    @Override
    public void onLowMemory() {

        Log.i(TAG, "onLowMemory");
        // Calls release for the controller key 2 before passing the event on to the framework.
        controller.release(2);
        
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any Throwable from menu, ad or controller setup is logged and swallowed, so
        // super.onConfigurationChanged is still reached; Android requires that call.
        try {
            initScreenMenu(newConfig.orientation);
            adBanner.initAdView(newConfig.orientation);
            gameScreenController.onConfigurationChanged();
        } catch (Throwable e) {
            Log.e(TAG, "onConfigurationChanged error", e);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides and detaches the previous grid, then picks downGrid in portrait and rightGrid for
     * every other orientation. It fills the chosen grid with a new MenuAdapter over the
     * controller's menu items. For example, rotating to landscape hides downGrid and shows
     * rightGrid.
     */
    private void initScreenMenu(int orientation) {
        if (screenMenuGridWiew != null) {
            screenMenuGridWiew.setVisibility(View.GONE);
            screenMenuGridWiew.setAdapter(null);
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenMenuGridWiew = (GridView) findViewById(R.id.downGrid);
        } else {
            screenMenuGridWiew = (GridView) findViewById(R.id.rightGrid);
        }
        MenuAdapter menuAdapter = new MenuAdapter(this,
                gameScreenController.getScreenMenuItems(),
                R.layout.grid_item_icon_text);
        screenMenuGridWiew.setAdapter(menuAdapter);
        screenMenuGridWiew.setOnItemClickListener
                (new GridMenuItemClickListener());
        screenMenuGridWiew.getAdapter().areAllItemsEnabled();
        screenMenuGridWiew.setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The display manager builds the dialog when it knows the id. In that case the controller
        // is paused and a dismiss listener that resumes it is attached; for other ids the Activity
        // default is used, which yields null for unknown ids.
        Dialog result = null;
        if (dm != null) {
            result = dm.createDialog(id, this);
        }

	if (result != null) {
            gameScreenController.onPauseActivity();
            result.setOnDismissListener(new DismissDialogListener(id));
	} else {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onResume() {

        Log.v(TAG, "onResume");
        super.onResume();
        // The configured orientation is requested again on every resume.
        setRequestedOrientation(gameConfig.getOrientation());
        gameScreenController.onResumeActivity();
        // Repeated from onCreate so that each resume registers this instance again with the
        // display manager and the controller.
        dm.setCurrentScreen(this);
        gameScreenController.setSolitaireGameScreen(this);
        AppearenceScreen.setBgGame(this, gameScreenController);
        Ad ad = getAd();
        if (ad != null) {
            int orientation = getResources().getConfiguration().orientation;
            // The ad view is rebuilt only when its stored orientation differs from the current
            // one, e.g. an ad set up in portrait and the activity resumed in landscape.
            if (orientation != ad.getOrientation()) {
                ad.initAdView(orientation);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        boolean result;
        switch (keyCode) {
        // The menu key opens the controller's list menu and reports the event as not handled by
        // returning false.
        case KeyEvent.KEYCODE_MENU:
            gameScreenController.showListMenu();
            result = false;
            break;
        default:
            result = super.onKeyDown(keyCode, msg);
        }
        return result;
    }

    @Override
    public void finish() {

        Log.v(TAG, "finish");
        // The game is saved before the framework finishes the activity.
        gameScreenController.saveGame();

        super.finish();
    }

    @Override
    protected void onPause() {

        Log.v(TAG, "onPause");
        super.onPause();
        // Any card touch in progress is cancelled before the controller is paused.
        cardTouchListener.onCancel();
        gameScreenController.onPauseActivity();
    }

    @Override
    protected void onDestroy() {

        Log.v(TAG, "onDestroy");
        adBanner.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.v(TAG, "onSaveInstanceState");
        // Saves the game whenever the framework asks for instance state, in addition to the save
        // in finish.
        gameScreenController.saveGame();
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object getScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return 7;
    }

    @Override
    public void fillCardContainerOnUiThread(Collection<Smart> smarts,
                Runnable drawCompletedAction) {
        // A new task is built for each call, carrying the smarts, the completion action and the
        // card row, and it runs on the UI thread.
        FillCardContainer fillCardContainer
                = new FillCardContainer(gameScreenController, smarts,
                drawCompletedAction, cardsColumnRow);
        runOnUiThread(fillCardContainer);
    }

    @Override
    public void setTime(String timeText) {
        setTimeTextUiTask.timeText = timeText;
        runOnUiThread(setTimeTextUiTask);
    }

    /**
     * Posted by setTime; it reads timeText only when it runs, so it writes whatever value was set
     * last.
     */
    private final class SetTimeTextUiTask implements Runnable {

        private String timeText;

        @Override
        public void run() {
            timeView.setText(timeText);
        }
    }

    private final class SetScoreTextUiTask implements Runnable {

        private String scoreText;

        @Override
        public void run() {
            scoreView.setText(scoreText);
        }
    }

    /**
     * Unlike the time and score tasks, a new instance is made for each initTimeScore call. Hidden
     * blocks use GONE, so they take no layout space.
     */
    private final class InitTimeScoreUiTask implements Runnable {

        private boolean visTime;
        private boolean visScore;
        private CharSequence scoreTitle;

        @Override
        public void run() {

            timeCont.setVisibility(visTime ? View.VISIBLE : View.GONE);
            scoreCont.setVisibility(visScore ? View.VISIBLE : View.GONE);

            // The title is replaced only when the score is visible and a title is given; otherwise
            // the previous title stays.
            if (visScore && scoreTitle != null) {
                scoreTitleView.setText(scoreTitle);
            }
        }
    }

    @Override
    public void setScore(String scoreText) {
        setScoreTextUiTask.scoreText = scoreText;
        runOnUiThread(setScoreTextUiTask);
    }

    @Override
    public void initTimeScore(boolean visTime, boolean visScore,
            CharSequence scoreTitle) {
        InitTimeScoreUiTask initTimeScoreUiTask = new InitTimeScoreUiTask();
        initTimeScoreUiTask.visTime = visTime;
        initTimeScoreUiTask.visScore = visScore;
        initTimeScoreUiTask.scoreTitle = scoreTitle;
        runOnUiThread(initTimeScoreUiTask);
    }

    /**
     * Works on whichever grid initScreenMenu set up last. It looks up the undo and redo items by
     * their menu ids, sets their enabled flags and redraws the grid's item views.
     */
    private final class SetEnableUndoRedoUiTask implements Runnable {

        boolean enableUndo;
        boolean enableRedo;

        @Override
        public void run() {
            MenuAdapter menuAdapter
                    = (MenuAdapter) screenMenuGridWiew.getAdapter();
            menuAdapter.getItemOnId(GameScreenController.SCR_MENU_UNDO_ID).setEnable(enableUndo);
            menuAdapter.getItemOnId(GameScreenController.SCR_MENU_REDO_ID).setEnable(enableRedo);
            screenMenuGridWiew.invalidateViews();
        }
    }

    @Override
    public void setEnableUndoRedoOnUiThread(boolean enableUndo,
            boolean enableRedo) {
        setEnableUndoRedoUiTask.enableUndo = enableUndo;
        setEnableUndoRedoUiTask.enableRedo = enableRedo;
        runOnUiThread(setEnableUndoRedoUiTask);
    }

    @Override
    public void lockScreen(boolean lock) {
        Log.v(TAG, "lockScreen " + lock);
        // Locks or unlocks the touch, click and double-click listeners together; the focus
        // listener and the stock's click listener are not changed here.
        cardTouchListener.setLockTouch(lock);
        cardClickListener.setLockTouch(lock);
        cardDoubleClickListener.setLockTouch(lock);
    }

    @Override
    public void setImageLevel(final Smart smart, final int level) {
        // The lookup happens on the UI thread; a smart id with no container is ignored.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                CardContainer srcContainer = cardContainers.get(smart.getId());
                if (srcContainer != null) {
                    srcContainer.getBlankView().setImageLevel(level);
                }
            }
        };
        runOnUiThread(runnable);
    }

    @Override
    public Map<Integer, CardContainer> getCardContainers() {
        return cardContainers;
    }

    @Override
    public ViewGroup getMainView() {
        return mainView;
    }

    @Override
    public void onCustomDialog(boolean show) {
    }

    @Override
    public Ad getAd() {
        return adBanner;
    }

    /**
     * Only the single banner returned by getAd is exposed; callers of this method get null.
     */
    @Override
    public Collection<Ad> getAds() {
        return null;
    }

    @Override
    public CardDoubleClickListener getCardDoubleClickListener() {
        return cardDoubleClickListener;
    }

    @Override
    public void setBackground(Drawable drawable) {
        mainView.setBackgroundDrawable(drawable);
    }

    private final class GridMenuItemClickListener
            implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            Log.v(TAG, "onItemClick " + position);
            // The item id, cast from long to int, is passed to the controller rather than the grid
            // position.
            gameScreenController.screenMenuSelected((int) id);
        }
    }

    /**
     * Builds the container for one smart by its pile name and binds it to a fixed view in the
     * layout. Names are compared with ==, that is by reference, against the SolitaireGameManager
     * constants. A name matching none of the five branches yields null.
     */
    private final class FillCardContainer extends FillCardContainerUiTask {

        public FillCardContainer(GameScreenController gameScreenController,
                Collection<Smart> smarts, Runnable drawCompletedAction,
                ViewGroup cardsColumnRow) {
            super(gameScreenController, smarts, drawCompletedAction,
                    cardsColumnRow);
        }

        @Override
        public CardContainer getCardContainer(Smart smart,
                IntersectObject intersectObject) {

            CardContainerImp cardsCont = null;
            if (smart.getName() == SolitaireGameManager.SMART_NAME_STOCK) {

                // Stock pile: its blank image opens the next deal through deckBackClickListener.
                RelativeLayout lDeckBack
                        = (RelativeLayout) mainView.findViewById(R.id.deck_back);
                ImageView srcBlankView = (ImageView) lDeckBack.getChildAt(0);
                srcBlankView.setOnClickListener(deckBackClickListener);

                DeckSmart deck = (DeckSmart) smart;
                Card blankcard = deck.getBlankCard();
                // The blank card and its image view hold each other as tags, so either can be
                // found from the other; the home and tableau branches do the same.
                blankcard.setTag(srcBlankView);
                srcBlankView.setTag(blankcard);

                CardContainerDeckBack lDeckBackCardsCont
                        = new CardContainerDeckBack(lDeckBack);
                lDeckBackCardsCont.setCardClickListener(deckBackClickListener);
                lDeckBackCardsCont.setBlankView(srcBlankView, "bg_deck_blank_card",
                        getDesignDeck());
                // removeAll clears any card views left from an earlier fill before the pile is
                // drawn again.
                lDeckBackCardsCont.removeAll();

                cardsCont = lDeckBackCardsCont;
            } else if (smart.getName() == SolitaireGameManager.SMART_NAME_NEW_DECK) {
                RelativeLayout lDeckFace
                        = (RelativeLayout) mainView.findViewById(R.id.new_deck_face);

                // The new-deck container gets no listeners and no blank view, so it only displays
                // cards.
                CardContainerNewDeckBack lDeckFaceCardsCont
                        = new CardContainerNewDeckBack(lDeckFace);
                lDeckFaceCardsCont.removeAll();

                cardsCont = lDeckFaceCardsCont;
            } else if (smart.getName() == SolitaireGameManager.SMART_NAME_WASTE) {

                RelativeLayout lDeckFace
                        = (RelativeLayout) mainView.findViewById(R.id.deck_face);
                ImageView srcBlankView = (ImageView) lDeckFace.getChildAt(0);

                // The waste container is given the controller's take-card value and, like the home
                // and tableau piles, the shared focus, touch and click listeners.
                CardContainerDeckFace lDeckFaceCardsCont
                        = new CardContainerDeckFace(lDeckFace,
                        gameScreenController.getTakeCard());
                lDeckFaceCardsCont.setBlankView(srcBlankView, "blankcard",
                        getDesignDeck());
                lDeckFaceCardsCont.setCardFocusListener(cardFocusListener);
                lDeckFaceCardsCont.setCardTouchListener(cardTouchListener);
                lDeckFaceCardsCont.setCardClickListener(cardClickListener);
                lDeckFaceCardsCont.removeAll();
                lDeckFaceCardsCont.setImgBgCardResId(R.drawable.bg_card);

                cardsCont = lDeckFaceCardsCont;
            } else if (smart.getName() == SolitaireGameManager.SMART_NAME_HOME) {

                TableLayout lTab
                        = (TableLayout) mainView.findViewById(R.id.table_cards);
                TableRow lRow = (TableRow) lTab.getChildAt(0);
                // Home piles sit in the first table row at column plus 3; for example, column 0
                // maps to the fourth cell (index 3).
                RelativeLayout cont
                        = (RelativeLayout) lRow.getVirtualChildAt(smart
                            .getColumn() + 3);

                HomeSmart home = (HomeSmart) smart;
                Card blankcard = home.getBlankCard();
                ImageView srcBlankView = (ImageView) cont.getChildAt(0);
                blankcard.setTag(srcBlankView);
                srcBlankView.setTag(blankcard);

                CardContainerHome lHomeCardsCont = new CardContainerHome(cont);
                lHomeCardsCont.setCardFocusListener(cardFocusListener);
                lHomeCardsCont.setCardTouchListener(cardTouchListener);
                lHomeCardsCont.setCardClickListener(cardClickListener);
                lHomeCardsCont.setBlankView(srcBlankView, "blankcard_a",
                        getDesignDeck());
                lHomeCardsCont.removeAll();
                lHomeCardsCont.setImgBgCardResId(R.drawable.bg_card);

                cardsCont = lHomeCardsCont;
            } else if (smart.getName() == SolitaireGameManager.SMART_NAME_TABLEAU) {

                TableLayout lTab
                        = (TableLayout) mainView.findViewById(R.id.table_cards);
                TableRow lRow = (TableRow) lTab.getChildAt(1);
                // Tableau piles sit in the second table row and use the smart's column directly as
                // the cell index.
                RelativeLayout cont
                        = (RelativeLayout) lRow.getVirtualChildAt(smart
                            .getColumn());

                SolitaireSmart solitaire = (SolitaireSmart) smart;
                Card blankcard = solitaire.getBlankCard();
                ImageView srcBlankView = (ImageView) cont.getChildAt(0);
                blankcard.setTag(srcBlankView);
                srcBlankView.setTag(blankcard);
                
                CardContainerImp solCardsCont = new CardContainerImp(cont);
                solCardsCont.setCardFocusListener(cardFocusListener);
                solCardsCont.setCardTouchListener(cardTouchListener);
                solCardsCont.setCardClickListener(cardClickListener);
                solCardsCont.setBlankView(srcBlankView, "blankcard_p",
                        getDesignDeck());
                solCardsCont.removeAll();
                // Only tableau containers receive the intersect object passed to this method.
                solCardsCont.setIntersectObject(intersectObject);
                solCardsCont.setImgBgCardResId(R.drawable.bg_card);

                cardsCont = solCardsCont;
            }
            return cardsCont;
        }
    }

    /**
     * Created per dialog by onCreateDialog and bound to that dialog's id.
     */
    private final class DismissDialogListener
        implements DialogInterface.OnDismissListener {

        int id;

        public DismissDialogListener(int id) {
            this.id = id;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.v(TAG, "onDismiss dialog");
            try {
                // removeDialog drops the cached dialog, so the next request for the same id builds
                // a new one through onCreateDialog. The display manager is then notified, and the
                // controller is resumed unless the activity is finishing; errors are logged with
                // the id but without a stack trace.
                removeDialog(id);
                dm.onDismissDialog(id);
                if (isFinishing()) {
                    Log.v(TAG, "isFinishing Activity");
                } else {
                    gameScreenController.onResumeActivity();
                }
            } catch (Throwable e) {
                Log.e(TAG, "onDismiss dialog error. id=" + id);
            }
        }
    }
    
    /**
     * Extends LockedOnClickListener; onClickImp forwards a click on the stock to the controller's
     * clickDeckBack.
     */
    private final class DackBackClickListener
            extends LockedOnClickListener {

        @Override
        public void onClickImp(View v) {
            gameScreenController.clickDeckBack();
        }
    }

}

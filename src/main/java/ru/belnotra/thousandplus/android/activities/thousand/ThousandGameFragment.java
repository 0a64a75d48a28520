/*
 * Hosts the card table page: it inflates the game layout, builds the screen menu grid and ad
 * banner for the current orientation, and rebuilds the card containers from the game model when
 * asked. The screen controller, taken from the shared AndroidController, drives the page through
 * the IThousandGameFragment methods, and the ones that may be called off the UI thread post a
 * Runnable through the host activity. Lifecycle order matters: onAttach stores the activity,
 * onCreateView builds the views and the banner, and onActivityCreated creates the card listeners
 * before it calls initViews and onStartActivity. lockScreen, onPause and the fill task use those
 * listeners, so they rely on that order.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameManager;
import ru.belnotra.thousandplus.android.widget.CardContainerEastWest;
import ru.belnotra.thousandplus.android.widget.CardContainerSouth;
import ru.belnotra.thousandplus.android.widget.CardContainerTrick;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.android.widget.NineCardClickListener;
import ru.belnotra.thousandplus.client.ui.IThousandGameFragment;

public final class ThousandGameFragment extends Fragment implements IThousandGameFragment
{
  private static final String TAG = "ThousandGameFragment";
  
  /**
   * Set in onAttach and used for resources, for runOnUiThread and as the GameScreen given to the
   * touch listeners, so the fragment must be attached before onCreateView.
   */
  private Activity mainActivity;
  
  private Controller controller;
  private ThousandGameScreenController gameScreenController;
  private AdBanner adBanner;

  private ViewGroup mainView;
  private GridView screenMenuGridWiew;

  /**
   * Keyed by smart id. Each FillCardContainer run clears and refills it on the UI thread, and
   * getCardContainers returns this same map object.
   */
  private HashMap<Integer, CardContainer> cardContainers = new HashMap<>();

  // листенеры
  private CardTouchListener cardTouchListener;
  /**
   * All listeners are created in onActivityCreated. lockScreen and onPause dereference them, so
   * those calls assume that step has run.
   */
  private CardDoubleClickListener cardDoubleClickListener;
  private CardClickListener cardClickListener;
  private CardFocusListener cardFocusListener;

  /**
   * This Runnable is shared. Each call overwrites its fields before posting, so if two calls are
   * queued before the first one runs, both runs see the latest values.
   */
  private SetEnableUndoRedoUiTask setEnableUndoRedoUiTask = new SetEnableUndoRedoUiTask();

  @Override
  public void onAttach(Activity activity)
  {
    Log.v(TAG, "onAttach");
    super.onAttach(activity);
    mainActivity = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.v(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    
    // The cast result may be null, so onCreateView and onActivityCreated repeat this lookup before
    // they use it.
    controller = AndroidController.getInstance();
    gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);
  }

  @Override
  public void runOnUiThread(Runnable action)
  {
    // Delegates to the host activity, so onAttach must have run; both *OnUiThread methods post
    // their tasks through here.
    mainActivity.runOnUiThread(action);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.v(TAG, "onCreateView");
    
    // gameScreenController может оказаться null, тогда получим его заново
    if (gameScreenController == null)
    {
      controller = AndroidController.getInstance();
      gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);
    }
    
    // attachToRoot is false because the pager's FragmentManager adds the returned view to the
    // container itself.
    View v = inflater.inflate(R.layout.thousand_game_screen, container, false);
    
    // mainView must be set before the onConfigurationChanged call below, which does nothing while
    // it is null.
    mainView = (ViewGroup) v.findViewById(R.id.view_game_screen);
    
    String adunitid = mainActivity.getResources().getString(R.string.adunitid_thousand_game);
    // The banner has to exist before onConfigurationChanged runs, because that method calls
    // initAdView on it.
    adBanner = new AdBanner(controller, this, adunitid, R.id.upAdsCont, R.id.upAdsCont);
    
    // Runs the orientation-dependent setup (menu grid, ad view, controller hook) once for the
    // starting configuration; later rotations arrive through the framework callback.
    onConfigurationChanged(getResources().getConfiguration());
    
    AppearenceScreen.setBgGame(mainActivity, gameScreenController);
    
    return v;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    Log.v(TAG, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
    
    // gameScreenController может оказаться null, тогда получим его заново
    if (gameScreenController == null)
    {
      controller = AndroidController.getInstance();
      gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);
    }
    
    // The host activity is cast to GameScreen, so this fragment works only in an activity that
    // implements it; any other host throws ClassCastException here.
    cardTouchListener = new CardTouchListener((GameScreen) mainActivity, gameScreenController);
    cardDoubleClickListener = new CardDoubleClickListener((GameScreen) mainActivity, gameScreenController);
    cardClickListener = new NineCardClickListener(gameScreenController);
    cardFocusListener = new CardFocusListener();

    // Called only after the listeners exist, because FillCardContainer attaches them to the south
    // container when it builds it.
    gameScreenController.initViews();
    gameScreenController.onStartActivity();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    Log.v(TAG, "onConfigurationChanged");
    // A failure during relayout is logged and swallowed so that super.onConfigurationChanged below
    // still runs.
    try
    {
      // mainView is null until onCreateView, so a configuration change before the view exists only
      // reaches the super call.
      if (mainView != null)
      {
        initScreenMenu(newConfig.orientation);
        adBanner.initAdView(newConfig.orientation);
        gameScreenController.onConfigurationChanged();
      }
    }
    catch (Throwable th)
    {
      Log.e(TAG, "onConfigurationChanged error", th);
    }
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Switches the menu between the bottom grid in portrait and the right grid in any other
   * orientation. The old grid is hidden and loses its adapter first, so only one grid shows; for
   * example, turning to landscape hides downGrid and gives rightGrid a fresh MenuAdapter built
   * from the controller's current menu items.
   */
  private void initScreenMenu(int orientation)
  {
    if (screenMenuGridWiew != null)
    {
      screenMenuGridWiew.setVisibility(View.GONE);
      screenMenuGridWiew.setAdapter(null);
    }
    
    if (orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      screenMenuGridWiew = (GridView)mainView.findViewById(R.id.downGrid);
    }
    else
    {
      screenMenuGridWiew = (GridView) this.mainView.findViewById(R.id.rightGrid);
    }
    
    MenuAdapter menuAdapter = new MenuAdapter(mainActivity, gameScreenController.getScreenMenuItems(), R.layout.grid_item_icon_text);
    
    screenMenuGridWiew.setAdapter(menuAdapter);
    // The listener passes the adapter's row id to the controller, not the position.
    screenMenuGridWiew.setOnItemClickListener(new GridMenuItemClickListener());
    screenMenuGridWiew.getAdapter().areAllItemsEnabled();
    
    screenMenuGridWiew.setVisibility(View.VISIBLE);
  }

  @Override
  public void lockScreen(boolean lock)
  {
    // Touch, click and double-click input are locked together; the focus listener is not changed.
    cardTouchListener.setLockTouch(lock);
    cardClickListener.setLockTouch(lock);
    cardDoubleClickListener.setLockTouch(lock);
  }
  
  @Override
  public void finish()
  {
    Log.v(TAG, "finish");
  }
  
  @Override
  public void onDestroy()
  {
    // adBanner is created in onCreateView, so this assumes the view was built at least once.
    adBanner.onDestroy();
    
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    Log.v(TAG, "onPause");
    super.onPause();
    // Cancels any touch gesture in progress, so it is not left half-finished while the fragment is
    // paused.
    cardTouchListener.onCancel();
  }

  @Override
  public Object getScreen()
  {
    // Returns the host activity, not the fragment.
    return mainActivity;
  }

  @Override
  public int getScreenId()
  {
    return 2;
  }

  /**
   * поскольку этот код должен выполняться из другого (не гл UI потока) потока
   * то это код выполняется в UI потоке
   */
  @Override
  public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction)
  {
    // A new task for each call, so each queued run keeps its own smarts and action.
    FillCardContainer fillCardContainer = new FillCardContainer();
    fillCardContainer.setSmarts(smarts);
    fillCardContainer.setDrawCompletedAction(drawCompletedAction);
    
    runOnUiThread(fillCardContainer);
  }

  @Override
  public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo)
  {
    setEnableUndoRedoUiTask.enableUndo = enableUndo;
    setEnableUndoRedoUiTask.enableRedo = enableRedo;
    
    runOnUiThread(setEnableUndoRedoUiTask);
  }

  /**
   * тут нечего делать
   */
  @Override
  public void onCustomDialog(boolean state)
  {
  }

  @Override
  public Map<Integer, CardContainer> getCardContainers()
  {
    // Callers get the live map that FillCardContainer clears and refills, so its contents change
    // after each fill.
    return cardContainers;
  }

  @Override
  public ViewGroup getMainView()
  {
    return mainView;
  }

  @Override
  public void setBackground(Drawable bg)
  {
  }

  @Override
  public Ad getAd()
  {
    return adBanner;
  }

  @Override
  public Collection<Ad> getAds()
  {
    return null;
  }

  @Override
  public CardDoubleClickListener getCardDoubleClickListener()
  {
    return cardDoubleClickListener;
  }

  @Override
  public ViewPager getPager()
  {
    return null;
  }

  private final class GridMenuItemClickListener implements AdapterView.OnItemClickListener
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
      Log.v(TAG, "onItemClick " + position);
      
      // The row id is narrowed to int. SetEnableUndoRedoUiTask finds menu items by the same kind
      // of ids.
      gameScreenController.screenMenuSelected((int) id);
    }
  }

  /**
   * Rebuilds every card container from the smarts on the UI thread: it removes leftover moved and
   * flying views, releases and empties the old containers, then makes a new container for each
   * smart and loads its cards. Any error during the rebuild restarts with a new game, and the
   * completion action runs in both cases.
   */
  private final class FillCardContainer implements Runnable
  {
    private Collection<Smart> smarts;
    private Runnable drawCompletedAction;
    /**
     * Read again at the start of each run, so getCardContainer passes the current deck design to
     * setBlankView.
     */
    private int designDeck = 0;
    
    public void setSmarts(Collection<Smart> smarts)
    {
      this.smarts = smarts;
    }
    
    public void setDrawCompletedAction(Runnable drawCompletedAction)
    {
      this.drawCompletedAction = drawCompletedAction;
    }
    
    @Override
    public void run()
    {
      Log.v(TAG, "FillCardContainer run");
      
      designDeck = gameScreenController.getGameConfig().getDesignDeck();

      // Views tagged movedView or flyView are removed so that no leftover view stays above the
      // rebuilt containers.
      View movedView = mainView.findViewWithTag("movedView");
      if (movedView != null)
      {
        mainView.removeView(movedView);
        Log.d(TAG, "remove movedView");
      }

      View flyView = mainView.findViewWithTag("flyView");
      if (flyView != null)
      {
        mainView.removeView(flyView);
        if (App.i().DEBUG)
        {
          Log.d(TAG, "remove flyView");
        }
      }

      try
      {
        // удалим все карты

        for (CardContainer cardContainer : cardContainers.values())
        {
          // Old containers are released and emptied, not reused; getCardContainer wraps the same
          // layouts in new container objects.
          cardContainer.release();
          cardContainer.removeAll();
        }
        cardContainers.clear();

        int volCard = 0;

        for (Smart smart : smarts)
        {
          CardContainer cardContainer = getCardContainer(smart);

          // A null container means the smart matches none of the known name and column cases, so
          // it is skipped and gets no map entry.
          if (cardContainer == null) continue;

          // FLAG_VIS of the blank card decides whether the placeholder shows. INVISIBLE keeps
          // its layout space.
          if (smart.getBlankCard().isAttr(Card.FLAG_VIS))
          {
            cardContainer.getBlankView().setVisibility(View.VISIBLE);
          }
          else
          {
            cardContainer.getBlankView().setVisibility(View.INVISIBLE);
          }

          // A second smart with the same id replaces the earlier entry.
          cardContainers.put(smart.getId(), cardContainer);

          // The container receives a copy of the smart's cards, not the smart's own collection.
          ArrayList<Card> cards = new ArrayList<>(smart.getCards());
          cardContainer.addCards(cards, true);

          // The child count across containers is used only for the log line below.
          volCard += cardContainer.getChildCount();
        }

        Log.v(TAG, "FillCardContainer run ChildCount=" + volCard);
      }
      catch (Throwable th)
      {
        Log.e(TAG, "FillCardContainer error", th);
        // After any failure during the rebuild, the game manager is reset and a new game starts
        // rather than leaving a partly drawn table.
        gameScreenController.initGameManager();
        gameScreenController.startGame(GameManager.START_TYPE_NEW);
      }

      // Runs after success and after the restart alike; a null action is allowed.
      if (drawCompletedAction != null)
      {
        drawCompletedAction.run();
      }
    }

    /**
     * создадим контейнер в зависимости от его признаков описанных в smart
     * @param smart
     * @return null если этот контейнеры нужно пропустить при рисовании
     */
    public CardContainer getCardContainer(Smart smart)
    {
      RelativeLayout cardsCont;
      // Player smarts in columns 1 and 2 get side containers, column 0 gets the south container
      // with listeners, and home and trick smarts use their column's move or trick layout. Any
      // other smart returns null.
      CardContainerImp cardContainer = null;

      if (ThousandGameManager.SMART_NAME_PLAYER == smart.getName()
              && (1 == smart.getColumn() || 2 == smart.getColumn()))
      {
        cardsCont = (RelativeLayout) mainView.findViewById(getContId(smart.getColumn()));
        Card blankCard = smart.getBlankCard();
        // The blank placeholder is the first child of the layout. The card and its ImageView are
        // tagged with each other so either one can find the other.
        ImageView blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);
        cardContainer = new CardContainerEastWest(cardsCont);
        cardContainer.setBlankView(blankView, "blankcard", designDeck);
        cardContainer.removeAll();
      }
      else if (ThousandGameManager.SMART_NAME_PLAYER == smart.getName()
              && 0 == smart.getColumn())
      {
        cardsCont = (RelativeLayout) mainView.findViewById(getContId(smart.getColumn()));
        Card blankCard = smart.getBlankCard();
        ImageView blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);

        cardContainer = new CardContainerSouth(cardsCont);
        CardContainerSouth cardContainerSouth = (CardContainerSouth) cardContainer;
        // Of the containers built here, only the south one receives focus, touch and click
        // listeners.
        cardContainerSouth.setCardFocusListener(cardFocusListener);
        cardContainerSouth.setCardTouchListener(cardTouchListener);
        cardContainerSouth.setCardClickListener(cardClickListener);
        cardContainer.setBlankView(blankView, "blankcard", designDeck);
        cardContainer.removeAll();
        
        CardContainerSouth cardContainerMeld = cardContainerSouth;
        cardContainerMeld.setImgBgCardResId(R.drawable.bg_card);
      }
      else if (ThousandGameManager.SMART_NAME_HOME == smart.getName())
      {
        cardsCont = (RelativeLayout) mainView.findViewById(getMoveContId(smart.getColumn()));
        Card blankCard = smart.getBlankCard();
        ImageView blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);

        cardContainer = new CardContainerHome(cardsCont);
        cardContainer.setBlankView(blankView, "blankcard", designDeck);
        cardContainer.removeAll();
      }
      else if (ThousandGameManager.SMART_NAME_TRICK == smart.getName())
      {
        cardsCont = (RelativeLayout) mainView.findViewById(getTrickContId(smart.getColumn()));
        Card blankCard = smart.getBlankCard();
        ImageView blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);

        cardContainer = new CardContainerTrick(cardsCont);
        cardContainer.setBlankView(blankView, "blankcard", designDeck);
        cardContainer.removeAll();
      }
      
      return cardContainer;
    }
    
    /**
     * Maps column 0, 1 and 2 to the south, west and east player layouts; any other column returns
     * 0.
     */
    int getContId(int numColumn)
    {
      int cont = 0;
      switch (numColumn)
      {
        case 0:
          cont = R.id.view_card_players_south;
          break;

        case 1:
          cont = R.id.view_card_players_west;
          break;

        case 2:
          cont = R.id.view_card_players_east;
          break;
      }

      return cont;
    }

    /**
     * Uses the same column mapping as getContId, applied to the trick layouts.
     */
    int getTrickContId(int numColumn)
    {
      int cont = 0;
      switch (numColumn)
      {
        case 0:
          cont = R.id.trickCardsPlayer_south;
          break;

        case 1:
          cont = R.id.trickCardsPlayer_west;
          break;

        case 2:
          cont = R.id.trickCardsPlayer_east;
          break;
      }

      return cont;
    }

    /**
     * Uses the same column mapping, applied to the home (move) layouts.
     */
    int getMoveContId(int numColumn)
    {
      int cont = 0;
      switch (numColumn)
      {
        case 0:
          cont = R.id.moveSouthCont;
          break;

        case 1:
          cont = R.id.moveWestCont;
          break;

        case 2:
          cont = R.id.moveEastCont;
          break;
      }

      return cont;
    }
  }

  /**
   * Looks up the undo and redo items by id in the current grid's adapter and sets each one's
   * enabled state. invalidateViews then redraws the cells so the change shows, which requires
   * initScreenMenu to have run.
   */
  private final class SetEnableUndoRedoUiTask implements Runnable
  {
    boolean enableUndo;
    boolean enableRedo;
    
    @Override
    public void run()
    {
      MenuAdapter menuAdapter = (MenuAdapter) screenMenuGridWiew.getAdapter();
      menuAdapter.getItemOnId(GameScreenController.SCR_MENU_UNDO_ID).setEnable(enableUndo);
      menuAdapter.getItemOnId(GameScreenController.SCR_MENU_REDO_ID).setEnable(enableRedo);
      
      screenMenuGridWiew.invalidateViews();
    }
  }
}

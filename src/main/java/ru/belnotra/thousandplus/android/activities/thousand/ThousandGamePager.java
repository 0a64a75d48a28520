/*
 * Hosts the game in a two-page ViewPager, the game page and the score page, and acts as the
 * ThousandGameScreen the controller talks to. onCreate reuses or creates the screen controller
 * stored under key 1, binds it and the display manager to this activity, then sets up the pager.
 * Most screen methods forward to the game fragment captured in onAttachFragment. Dialogs from the
 * display manager pause the controller, which resumes on dismiss unless the activity is finishing.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.widget.GameViewPager;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.ui.IThousandGameFragment;
import ru.belnotra.thousandplus.client.ui.ThousandGameScreen;

public class ThousandGamePager extends FragmentActivity implements ThousandGameScreen
{
  private final static String TAG = ThousandGamePager.class.getSimpleName();

  
  /**
   * Must match the ITEM_GAME and ITEM_SCORE cases in MyAdapter.getItem.
   */
  static final int NUM_ITEMS = 2;
  public final static int ITEM_GAME = 0;
  public final static int ITEM_SCORE = 1;

  private Controller controller;
  private ThousandGameScreenController gameScreenController;
  private GameConfig gameConfig;

  private MyAdapter mAdapter;
  private GameViewPager mPager;
  /**
   * Set in onAttachFragment. getAd and getAds check it for null, but the other forwarding methods
   * assume the game page is attached.
   */
  private IThousandGameFragment thousandGameScreen;
  private ThousandGameScreen thousandScoreScreen;

  private AndroidDisplayManager dm;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    controller = AndroidController.getInstance();
    gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);

    // A new controller is created and registered only when none exists, so a recreated activity
    // keeps the existing one.
    if (gameScreenController == null)
    {
      gameScreenController = new ThousandGameScreenController(controller, this);
      controller.putGameScreenController(1, gameScreenController);
    }

    controller.release(1);

    // Rebinds the controller to this instance, because a reused controller may still refer to an
    // earlier activity.
    gameScreenController.setGameScreen(this);
    dm = (AndroidDisplayManager) controller.getDisplayManager();
    dm.setCurrentScreen(this);
    gameConfig = gameScreenController.getGameConfig();
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.fragment_pager);
    mAdapter = new MyAdapter(getSupportFragmentManager());
    mPager = (GameViewPager) findViewById(R.id.pager);
    mPager.setAdapter(mAdapter);

    // The cast assumes the controller's config is a ThousandConfig; the paging flag is set after
    // the pager has its adapter.
    gameScreenController.setPagingGameScreen(((ThousandConfig) gameScreenController.getGameConfig()).isPagingGameScreen());    
    gameScreenController.onCreateActivity();
  }

  @Override
  public void onAttachFragment(Fragment fragment)
  {
    Log.v(TAG, "onAttachFragment");
    if (fragment instanceof ThousandGameFragment)
    {
      thousandGameScreen = (IThousandGameFragment) fragment;
    }
    else
    if (fragment instanceof ThousandScoreFragment)
    {
      thousandScoreScreen = (ThousandGameScreen) fragment;
      // Fragments restored during super.onCreate attach before gameScreenController is assigned,
      // so in that case the score page is not registered here.
      if (gameScreenController != null)
        gameScreenController.setScoreFragment(thousandScoreScreen);
    }
    super.onAttachFragment(fragment);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;
    if (dm != null)
    {
      // A null dialog from dm falls back to the framework's onCreateDialog.
      result = dm.createDialog(id, this);
    }
    if (result != null)
    {
      // The controller stays paused while this dialog is shown; DismissDialogListener resumes it.
      gameScreenController.onPauseActivity();
      result.setOnDismissListener(new DismissDialogListener(id));
    }
    else
    {
      result = super.onCreateDialog(id);
    }
    return result;
  }

  @Override
  public void onResume()
  {
    Log.v(TAG, "onResume");
    super.onResume();
    // Orientation is applied from the config on every resume, so a changed setting takes effect on
    // return.
    setRequestedOrientation(gameConfig.getOrientation());
    gameScreenController.onResumeActivity();
  }

  @Override
  public void onPause()
  {
    Log.v(TAG, "onPause");
    gameScreenController.onPauseActivity();
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    Log.v(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override
  // здесь надо запомнить все переменные
  protected void onSaveInstanceState(Bundle outState)
  {
    Log.v(TAG, "onSaveInstanceState");
    // The game is saved through the controller, and nothing extra is put in outState.
    gameScreenController.saveGame();
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onLowMemory()
  {
    Log.i(TAG, "onLowMemory");
    // Removes every screen controller except the one under key 1, which this screen uses.
    controller.removeAllGameScreenControllerExcluding(1);
    super.onLowMemory();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg)
  {
    boolean handled = false;

    switch (keyCode)
    {
      case KeyEvent.KEYCODE_MENU:
        gameScreenController.showListMenu();
        break;

      case KeyEvent.KEYCODE_BACK:
        // Back on the score page returns to the game page and reports false; on the game page the
        // default back handling applies.
        if (mPager.getCurrentItem() == ITEM_SCORE)
          mPager.setCurrentItem(ITEM_GAME);
        else
          handled = super.onKeyDown(keyCode, msg);
        break;

      default:
        handled = super.onKeyDown(keyCode, msg);
    }

    return handled;
  }
  
  @Override
  public Object getScreen()
  {
    return this;
  }

  @Override
  public int getScreenId()
  {
    return 6;
  }

  @Override
  public void finish()
  {
    Log.v(TAG, "finish");
    gameScreenController.saveGame();
    super.finish();
  }

  @Override
  public Map<Integer, CardContainer> getCardContainers()
  {
    return thousandGameScreen.getCardContainers();
  }

  @Override
  public ViewGroup getMainView()
  {
    return thousandGameScreen.getMainView();
  }

  @Override
  public Ad getAd()
  {
    return thousandGameScreen == null ? null : thousandGameScreen.getAd();
  }

  @Override
  public Collection<Ad> getAds()
  {
    // Game page ad first, then score page ad; a page not yet attached is skipped, so the list has
    // zero to two entries.
    Collection<Ad> ads = new ArrayList<Ad>(2);
    if (thousandGameScreen != null)
      ads.add(thousandGameScreen.getAd());
    if (thousandScoreScreen != null)
      ads.add(thousandScoreScreen.getAd());
    return ads;
  }

  @Override
  public ViewPager getPager()
  {
    return mPager;
  }

  @Override
  public void setBackground(Drawable bg)
  {
    // The game page makes its view first; the score page takes the background when it makes its own.
    thousandGameScreen.getMainView().setBackgroundDrawable(bg);
    if (thousandScoreScreen != null && thousandScoreScreen.getMainView() != null)
      thousandScoreScreen.getMainView().setBackgroundDrawable(bg);
  }

  @Override
  public CardDoubleClickListener getCardDoubleClickListener()
  {
    return thousandGameScreen.getCardDoubleClickListener();
  }

  @Override
  public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction)
  {
    thousandGameScreen.fillCardContainerOnUiThread(smarts, drawCompletedAction);
  }

  @Override
  public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo)
  {
    thousandGameScreen.setEnableUndoRedoOnUiThread(enableUndo, enableRedo);
  }

  @Override
  public void lockScreen(boolean lock)
  {
    thousandGameScreen.lockScreen(lock);
  }

  @Override
  public void onCustomDialog(boolean state)
  {
    Log.v(TAG, "onCustomDialog " + state);
  }

  /**
   * FragmentPagerAdapter calls getItem only when the fragment for a position is not already held
   * by the FragmentManager, so the captured fragments persist while paging.
   */
  public final class MyAdapter extends FragmentPagerAdapter
  {
    public MyAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public int getCount()
    {
      return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position)
    {
      Log.v(TAG, "getItem");
      Fragment result;
      switch (position)
      {
        case ITEM_GAME:
          result = new ThousandGameFragment();
          break;

        case ITEM_SCORE:
          result = new ThousandScoreFragment();
          break;

        default:
          result = new ThousandGameFragment();
          break;
      }
      return result;
    }
  }

  /**
   * removeDialog drops the cached dialog so onCreateDialog runs again next time, which pauses the
   * controller again for the new dialog.
   */
  private final class DismissDialogListener implements DialogInterface.OnDismissListener
  {
    int id;

    public DismissDialogListener(int id)
    {
      this.id = id;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
      Log.v(TAG, "onDismiss dialog");
      try
      {
        removeDialog(id);
        dm.onDismissDialog(id);
        // The controller is not resumed if the activity is finishing. Any error is logged without
        // rethrowing, so a dismissal never throws.
        if (isFinishing())
        {
          Log.v(TAG, "isFinishing Activity");
        }
        else
        {
          gameScreenController.onResumeActivity();
        }
      }
      catch (Throwable th)
      {
        Log.e(TAG, "onDismiss dialog error. id=" + id);
      }
    }
  }  
}

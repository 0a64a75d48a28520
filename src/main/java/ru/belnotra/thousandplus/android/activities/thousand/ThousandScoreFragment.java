/*
 * Score page of the Thousand pager. It inflates the score sheet, adds an ad banner, and hands
 * itself to the Thousand controller registered under id 1. It implements the game screen so the
 * controller can address it, but its card, undo, lock, dialog and background calls do nothing, and
 * it has no card containers.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.client.ui.ThousandGameScreen;

/**
 * Score page of the pager: the score sheet that the controller fills. It holds no cards.
 */
public final class ThousandScoreFragment extends Fragment implements ThousandGameScreen
{
  /**
   * Stored in onAttach; runOnUiThread and getScreen go through it, so both need the fragment
   * attached.
   */
  private Activity mainActivity;
  /**
   * The score sheet inside the inflated layout; null until onCreateView runs.
   */
  private ViewGroup mainView;
  private AdBanner adBanner;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    mainActivity = activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.thousand_score_screen, container, false);
    mainView = (ViewGroup) v.findViewById(R.id.viewScoreScreen);

    Controller controller = AndroidController.getInstance();
    // Laid out for the orientation current at creation; onConfigurationChanged lays it out again
    // for each new orientation.
    adBanner = new AdBanner(controller, this, getString(R.string.adunitid_thousand_score), R.id.upAdsCont, R.id.upAdsCont);
    adBanner.initAdView(getResources().getConfiguration().orientation);

    // A page restored before the controller existed registers itself here.
    ThousandGameScreenController gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);
    // The Thousand controller must already be registered under 1 at this point, or the call fails;
    // setScoreFragment gives it this page to fill.
    gameScreenController.setScoreFragment(this);
    AppearenceScreen.setBgGame(mainActivity, gameScreenController);
    return v;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // The banner stays null if the view was never created, so the check keeps a configuration
    // change before onCreateView harmless.
    if (adBanner != null)
    {
      adBanner.initAdView(newConfig.orientation);
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onDestroy()
  {
    if (adBanner != null)
    {
      // Releases the banner with the fragment.
      adBanner.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  public void runOnUiThread(Runnable action)
  {
    mainActivity.runOnUiThread(action);
  }

  @Override
  public Object getScreen()
  {
    return mainActivity;
  }

  @Override
  public int getScreenId()
  {
    return 3;
  }

  @Override
  public void finish()
  {
  }

  @Override
  public ViewGroup getMainView()
  {
    return mainView;
  }

  @Override
  public Map<Integer, CardContainer> getCardContainers()
  {
    // Collections.emptyMap is immutable, so code that clears or fills a screen's containers would
    // throw UnsupportedOperationException here.
    return Collections.emptyMap();
  }

  @Override
  public CardDoubleClickListener getCardDoubleClickListener()
  {
    return null;
  }

  @Override
  public Ad getAd()
  {
    return adBanner;
  }

  @Override
  public Collection<Ad> getAds()
  {
    // Null, not an empty collection.
    return null;
  }

  @Override
  public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo)
  {
  }

  @Override
  public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction)
  {
  }

  @Override
  public void lockScreen(boolean lock)
  {
  }

  @Override
  public void onCustomDialog(boolean shown)
  {
  }

  @Override
  public void setBackground(Drawable drawable)
  {
  }

  @Override
  public ViewPager getPager()
  {
    // This page has no pager of its own.
    return null;
  }
}

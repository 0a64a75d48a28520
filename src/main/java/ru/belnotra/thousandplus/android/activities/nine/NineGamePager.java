/*
 * Activity that hosts the nine-game screen as the single page of a ViewPager and stands in as the
 * NineGameScreen for the slot-0 controller. It creates and registers that controller if none
 * exists, binds it and the display manager to itself, and turns lifecycle events into controller
 * calls to create, resume, pause and save. Screen calls are forwarded to the NineGameFragment
 * caught in onAttachFragment. Dialogs come from the display manager: the controller is paused
 * while one is shown and resumed when it is dismissed, unless the activity is finishing.
 */
package ru.belnotra.thousandplus.android.activities.nine;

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
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.client.ui.NineGameScreen;

public final class NineGamePager extends FragmentActivity implements NineGameScreen {

	private static final String TAG = "NineGamePager";

	static final int NUM_ITEMS = 1;

	static final int ITEM_GAME = 0;

	private MyAdapter mAdapter;

	private ViewPager mPager;

	private GameConfig gameConfig;

	private AndroidDisplayManager dm;

	/**
	 * Set in onAttachFragment; most forwarding methods use it without a null check, so they need
	 * the fragment attached first, while getAd and onResume check for null.
	 */
	private NineGameScreen nineGameScreen;

	private NineGameScreenController gameScreenController;

	private Controller controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controller = AndroidController.getInstance();
		gameScreenController = (NineGameScreenController) controller
				.getGameScreenController(0);
		// Creates and registers the controller on first use; the fragment later reads this same
		// slot 0.
		if (gameScreenController == null) {
			gameScreenController =
					new NineGameScreenController(controller, this);
			controller.putGameScreenController(0,
					gameScreenController);
		}

		controller.release(0);
		// Rebinds a controller that may have outlived an earlier activity to this instance.
		gameScreenController.setGameScreen(this);

		dm = (AndroidDisplayManager) controller.getDisplayManager();
		dm.setCurrentScreen(this);

		gameConfig = gameScreenController.getGameConfig();

		// Must come before setContentView for the title bar to be dropped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fragment_pager);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		gameScreenController.onCreateActivity();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		Log.v(TAG, "onAttachFragment");
		if (fragment instanceof NineGameFragment)
			nineGameScreen = (NineGameScreen) fragment;
		super.onAttachFragment(fragment);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// A null result from the display manager falls back to the default dialog handling and
		// leaves the controller running.
		if (dm != null)
			result = dm.createDialog(id, this);
		if (result != null) {
			gameScreenController.onPauseActivity();
			result.setOnDismissListener(new DismissDialogListener(id));
		} else
			result = super.onCreateDialog(id);
		return result;
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		// The orientation stored in the game config is applied again on every resume.
		setRequestedOrientation(gameConfig.getOrientation());
		
		gameScreenController.onResumeActivity();

		// A resume before the fragment is attached skips the ad check.
		if (nineGameScreen == null)
			return;
		
		Ad ad = getAd();
		if (ad != null) {
			int orientation = getResources().getConfiguration().orientation;
			// The ad view is rebuilt only when the device orientation differs from the one it was
			// built for.
			if (orientation != ad.getOrientation()) {
				ad.initAdView(orientation);
			}
		}
	}
	
	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		gameScreenController.onPauseActivity();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		// The game is saved before the framework saves instance state.
		gameScreenController.saveGame();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		// Drops every registered screen controller except slot 0.
		controller.removeAllGameScreenControllerExcluding(0);
		super.onLowMemory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The menu key opens the controller's list menu instead of the default handling.
			gameScreenController.showListMenu();
			break;
		default:
			result = super.onKeyDown(keyCode, msg);
		}
		return result;
	}

	@Override
	public void finish() {
		Log.v(TAG, "finish");
		// Saves the game before the activity closes.
		gameScreenController.saveGame();
		super.finish();
	}

	@Override
	public Object getScreen() {
		return this;
	}

	@Override
	public int getScreenId() {
		return 0;
	}

	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction) {
		nineGameScreen.fillCardContainerOnUiThread(smarts, drawCompletedAction);
	}

	@Override
	public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo) {
		nineGameScreen.setEnableUndoRedoOnUiThread(enableUndo, enableRedo);
	}

	@Override
	public void lockScreen(boolean lock) {
		Log.v(TAG, "lockScreen " + lock);
		nineGameScreen.lockScreen(lock);
	}

	@Override
	public void onCustomDialog(boolean show) {
		Log.v(TAG, "onCustomDialog " + show);
	}
	
	@Override
	public Map<Integer, CardContainer> getCardContainers() {
		return nineGameScreen.getCardContainers();
	}

	@Override
	public ViewGroup getMainView() {
		return nineGameScreen.getMainView();
	}

	@Override
	public Ad getAd() {
		return nineGameScreen == null ? null : nineGameScreen.getAd();
	}
	
	@Override
	public Collection<Ad> getAds() {
		return null;
	}

	@Override
	public void setBackground(Drawable drawable) {
		// Goes through the fragment's main view, so the fragment must already be attached.
		nineGameScreen.getMainView().setBackgroundDrawable(drawable);
	}
	
	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return nineGameScreen.getCardDoubleClickListener();
	}
	
	public final class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			Log.v(TAG, "getItem");
			switch (position) {
			case 0:
				return new NineGameFragment();
			}

			return new NineGameFragment();
		}
	}

	private final class DismissDialogListener implements DialogInterface.OnDismissListener {

		int id;

		public DismissDialogListener(int id) {
			this.id = id;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			Log.v(TAG, "onDismiss dialog");
			try {
				removeDialog(id);
				dm.onDismissDialog(id);
				if (isFinishing())
					Log.v(TAG, "isFinishing Activity");
				else {
					gameScreenController.onResumeActivity();
				}
			} catch (Throwable ex) {
				Log.e(TAG, "onDismiss dialog error. id=" + id);
			}
		}
	}

}

/*
 * Hosts the Durak table for the controller registered under game id 3. onCreate reuses or builds
 * that controller, binds it and the display manager to this activity, and then sets up the pager.
 * Once the pager's fragment attaches, onAttachFragment stores it in durakGameScreen, and most
 * screen calls are passed to it. Activity lifecycle events map onto the controller's pause, resume
 * and save calls. A dialog made by the display manager pauses the controller until
 * DismissDialogListener sees it closed.
 */
package ru.belnotra.thousandplus.android.activities.durak;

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
import android.widget.GridView;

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
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.client.ui.DurakGameScreen;

/**
 * Activity holding a single-page pager with the Durak table. It is the controller's game screen
 * and forwards the table's calls to the attached DurakGameFragment.
 */
public final class DurakGamePager extends FragmentActivity implements DurakGameScreen {

	private static final String TAG = "DurakGamePager";

	/**
	 * Page count that MyAdapter reports; the pager holds only the table page.
	 */
	static final int NUM_ITEMS = 1;

	private MyAdapter mAdapter;

	private ViewPager mPager;

	private GameConfig gameConfig;

	private AndroidDisplayManager dm;

	/**
	 * Set in onAttachFragment and null until then, so the delegating methods other than getAd must
	 * not be called before the table fragment has attached.
	 */
	private DurakGameScreen durakGameScreen;

	private DurakGameScreenController gameScreenController;

	private Controller controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controller = AndroidController.getInstance();
		// A controller left from an earlier instance of this activity is reused, so its game goes
		// on; a new one is made only when none is registered.
		gameScreenController = (DurakGameScreenController) controller
				.getGameScreenController(3);
		// The controller registers itself under 3, where the fragment finds it.
		if (gameScreenController == null) {
			gameScreenController =
					new DurakGameScreenController(controller, this);
		}

		controller.release(3);
		// Rebinds a reused controller to this activity in place of the screen it held before.
		gameScreenController.setGameScreen(this);

		dm = (AndroidDisplayManager) controller.getDisplayManager();
		// The display manager builds its dialogs against this activity; onCreateDialog passes it
		// in.
		dm.setCurrentScreen(this);

		// Kept for onResume, which applies its orientation.
		gameConfig = gameScreenController.getGameConfig();

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fragment_pager);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		// Comes last, after the pager is set up.
		gameScreenController.onCreateActivity();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		Log.v(TAG, "onAttachFragment");
		// Only the table fragment becomes the delegate; any other fragment is passed straight to
		// the superclass.
		if (fragment instanceof DurakGameFragment)
			durakGameScreen = (DurakGameScreen) fragment;
		super.onAttachFragment(fragment);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids the display manager knows pause the controller for as long as the dialog shows, and
		// DismissDialogListener resumes it. Other ids fall through to the platform default, which
		// makes no dialog.
		Dialog result = null;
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
		// Reapplied on every resume, so an orientation changed in the settings takes effect on
		// return.
		setRequestedOrientation(gameConfig.getOrientation());
		gameScreenController.onResumeActivity();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		gameScreenController.onPauseActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		// The game is saved before the superclass writes the activity state.
		gameScreenController.saveGame();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		// Frees memory by dropping every other game's controller while keeping Durak's.
		controller.removeAllGameScreenControllerExcluding(3);
		super.onLowMemory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = false;
		switch (keyCode) {
		// The menu key opens the game's list menu, and onKeyDown still returns false for it.
		case KeyEvent.KEYCODE_MENU:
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
		// Leaving through finish saves as well, since it need not pass through
		// onSaveInstanceState.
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
		durakGameScreen.fillCardContainerOnUiThread(smarts, drawCompletedAction);
	}

	@Override
	public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo) {
		durakGameScreen.setEnableUndoRedoOnUiThread(enableUndo, enableRedo);
	}

	@Override
	public void lockScreen(boolean lock) {
		Log.v(TAG, "lockScreen " + lock);
		durakGameScreen.lockScreen(lock);
	}

	@Override
	public void onCustomDialog(boolean show) {
		// Only logs; custom dialogs change nothing here.
		Log.v(TAG, "onCustomDialog " + show);
	}

	@Override
	public Map<Integer, CardContainer> getCardContainers() {
		return durakGameScreen.getCardContainers();
	}

	@Override
	public ViewGroup getMainView() {
		return durakGameScreen.getMainView();
	}

	@Override
	public GridView getScreenMenu() {
		return durakGameScreen.getScreenMenu();
	}

	@Override
	public Ad getAd() {
		// The only delegating call with a null check: before the fragment attaches, it yields null
		// instead of throwing.
		return durakGameScreen == null ? null : durakGameScreen.getAd();
	}

	@Override
	public Collection<Ad> getAds() {
		// Null rather than an empty collection, so callers must check for it.
		return null;
	}

	/**
	 * The fragment leaves its background to the host.
	 */
	@Override
	public void setBackground(Drawable drawable) {
		durakGameScreen.getMainView().setBackgroundDrawable(drawable);
	}

	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return durakGameScreen.getCardDoubleClickListener();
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
			// FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
			// the position. A restored fragment is reused, and it reaches durakGameScreen through
			// onAttachFragment either way.
			return new DurakGameFragment();
		}
	}

	private final class DismissDialogListener implements DialogInterface.OnDismissListener {

		/**
		 * The dialog id this listener clears and reports once its dialog is dismissed.
		 */
		int id;

		public DismissDialogListener(int id) {
			this.id = id;
		}

		/**
		 * removeDialog makes the next show of this id call onCreateDialog again. The controller is
		 * resumed unless the activity is finishing.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			Log.v(TAG, "onDismiss dialog");
			// An error in any step is logged with the id and swallowed, so a failed dismissal does
			// not end the activity.
			try {
				removeDialog(id);
				// The display manager hears of the dismissal only after the dialog has been
				// removed.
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

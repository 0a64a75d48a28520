/*
 * Drives the Thousand game screen by taking the game manager's listener callbacks and turning them
 * into view changes on the game page and the score page. The constructor loads a saved game
 * manager, or creates a new one, and registers itself as that manager's listener. Most callbacks
 * fill a small Runnable task with values and post it through runOnUiThread, so all view work
 * happens on the UI thread. The in-screen game dialogs share one container, gameDialogCont, and a
 * showCustomDialog flag. The flag is raised when a dialog task is posted and cleared when a button
 * or a dismiss closes the dialog; each button hands its key to the manager's startNextFaze.
 * initViews must run before any per-player task, because those tasks read playersBars and the
 * image maps it fills.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.HelpDialogCreator;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandGamePager;
import ru.belnotra.thousandplus.android.game.thousand.Agreement;
import ru.belnotra.thousandplus.android.game.thousand.PlayerSmart;
import ru.belnotra.thousandplus.android.game.thousand.Scoresheet;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameDialog;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameListener;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameManager;
import ru.belnotra.thousandplus.android.game.thousand.ThousandStatus;
import ru.belnotra.thousandplus.android.widget.GameViewPager;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.android.widget.PlayerBarView;
import ru.belnotra.thousandplus.android.widget.ThousandPlayerBar;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;
import ru.belnotra.thousandplus.client.ui.ThousandGameScreen;

/**
 * Registered with the controller under the key 1, the same key this class uses to fetch its game
 * config and game customization.
 */
public class ThousandGameScreenController extends GameScreenController implements ThousandGameListener {
	private static final String TAG = "ThousandGameScreenController";

	
	// Начало инициализация различных Attr 
	private HashMap<Integer, Integer> trumpSmallImages = new HashMap<Integer, Integer>(5);
	/**
	 * Same keys as trumpSmallImages, but for the large image shown briefly in the player's toast
	 * area when a trump is declared.
	 */
	private HashMap<Integer, Integer> trumpImages = new HashMap<Integer, Integer>(5);
	/**
	 * Maps a Scoresheet flag to a map from mask to drawable id. The score table scans it to place
	 * up to two mark images in each round cell. BOLT and BOLT2 use the same images, and IS555 has
	 * an image only for the alive mask.
	 */
	HashMap<Integer, HashMap<Integer, Integer>> attrImages = new HashMap<Integer, HashMap<Integer,Integer>>();
	
	private Resources res;
	private final Configuration configuration;
	private ThousandGameScreen gameScreen;
	private final Controller controller;
	private final DisplayManager dm;
	private final ThousandCustom thousandCustom;
	protected ThousandGameManager gameManager;
	private final ThousandConfig thousandConfig;
	/**
	 * The single listener also remembers the id of the open list menu dialog, or -1 when none is
	 * open, which lets showListMenu work as a toggle.
	 */
	private ListMenuItemClickListener listMenuItemClickListener = new ListMenuItemClickListener();
	/**
	 * Keyed by smart id and holding entries only for smarts named SMART_NAME_PLAYER. Filled once
	 * in initViews, and read by every bar and toast task.
	 */
	private HashMap<Integer, ThousandPlayerBar> playersBars = new HashMap<Integer, ThousandPlayerBar>(ThousandGameManager.PLAYERS_SIZE);
	/**
	 * One instance is reused for every call. Each call overwrites its text before posting, so
	 * whenever the task runs it shows the newest value.
	 */
	private ShowYoreMoveTextUiTask showYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
	/**
	 * Also reused across calls, and registered in initViews as a global layout listener so the
	 * score table scrolls to its bottom after each layout pass.
	 */
	private FillScoresheetUiTask fillScoresheetUiTask = new FillScoresheetUiTask();
	/**
	 * Container in the main game view that holds at most one in-screen game dialog. Each show task
	 * removes the old views before adding its own.
	 */
	private ViewGroup gameDialogCont;
	private Agreement agreement;
	/**
	 * True from the moment a game dialog task is posted until a dialog button or DismissGameDialog
	 * clears it. Each change is passed on to gameScreen.onCustomDialog.
	 */
	private boolean showCustomDialog;
	/**
	 * Вью в котором пишится специальный текст назанчения в данный момент времени 
	 */
	private TextView yourMoveView;
	/**
	 * Screen whose main view holds the score table. It must be set before fillScoresheet,
	 * setPlayerName or a layout pass reach this controller, because they read its view.
	 */
	private ThousandGameScreen scoreFragment;

	/**
	 * The order of steps matters. The game config must be fetched before loadGame can run, and the
	 * manager must be initialised before this controller is set as its listener, so callbacks
	 * arrive only at a ready controller.
	 */
	public ThousandGameScreenController(final Controller controller, final ThousandGameScreen gameScreen) {
		super(controller);
		controller.putGameScreenController(1, this);
		// The screen is cast to Context, so a ThousandGameScreen passed here must also be an
		// Android Context, such as an Activity.
		Context context = (Context) gameScreen;
		res = context.getResources();
		this.controller = controller;
		this.gameScreen = gameScreen;
		setGameScreen(gameScreen);
		configuration = controller.getConfiguration();
		dm = controller.getDisplayManager();
		thousandConfig = (ThousandConfig) configuration.getGameConfig(1);
		agreement = new Agreement(context);
		gameManager = (ThousandGameManager) thousandConfig.loadGame();
		// loadGame returning null is taken as "no saved game", so a new manager starts from
		// scratch.
		if (gameManager == null) {
			gameManager = new ThousandGameManager();
		}
		// Runs for both a loaded manager and a new one, so a restored game is also bound to this
		// controller.
		gameManager.init(controller, true);
		this.setGameManager(gameManager);
		gameManager.setGameListener(this);
		thousandCustom = (ThousandCustom) controller.getCustomization().getGameCustom(1);
	}
	

	/**
	 * Gives access to the score page's view. Nothing checks for null here, so callers set it
	 * before the score table is filled.
	 */
	public void setScoreFragment(ThousandGameScreen scoreFragment) {
		this.scoreFragment = scoreFragment;
	}
	@Override
	public GameConfig getGameConfig() {
		// Uses the same key 1 as the constructor, so it returns the same config object that the
		// constructor cast to ThousandConfig.
		return configuration.getGameConfig(1);
	}

	@Override
	public GameCustom getGameCustom() {
		return controller.getCustomization().getGameCustom(1);
	}

	public Agreement getAgreement() {
		return agreement;
	}

	/**
	 * Builds five fixed entries in a fixed order. The change-game entry is added only when the
	 * games_name array holds more than one name, so a build with one game never offers it. The
	 * initial capacity of 6 matches the largest possible list.
	 */
	public static List<ListMenuItem> getStandartListMenuItems(Resources res) {
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(6);
		items.add(new ListMenuItem(NEW_GAME_ID, res.getString(R.string.menu_new_game), R.drawable.right_arrow));
		items.add(new ListMenuItem(RESTART_ID, res.getString(R.string.menu_restart), R.drawable.trackback));
		items.add(new ListMenuItem(SETTINGS_ID, res.getString(R.string.menu_settings), R.drawable.wrench));
		items.add(new ListMenuItem(STATS_ID, res.getString(R.string.menu_leaderboard), R.drawable.line_chart));
		items.add(new ListMenuItem(HELP_ID, res.getString(R.string.menu_help), R.drawable.help));
		String[] gamesName = res.getStringArray(R.array.games_name);
		if (gamesName.length > 1) {
			items.add(new ListMenuItem(SEL_GAME_ID, res.getString(R.string.menu_change_game), R.drawable.cubes));
		}
		return items;
	}

	/**
	 * Finds background tiles by reflection, probing bg_game_tile_0 through bg_game_tile_9 and
	 * stopping at the first name that is missing, so tile numbers must run without gaps. For
	 * example, tiles 0, 1 and 2 present and tile 3 missing give three items with ids 0 to 2, and a
	 * tile numbered 5 would never be reached. Each item's id is its index and its icon is the
	 * drawable id.
	 */
	public static List<ListMenuItem> getBgGameItems() {
		ArrayList<ListMenuItem> menuItems = new ArrayList<ListMenuItem>();
		try {
			final Class<R.drawable> classR = R.drawable.class;
			if (classR != null) {
				Field field;
				String key;
				Integer id;
				ListMenuItem menuItem;
				for (int i = 0; i < 10; i++) {
					key = "bg_game_tile_" + i;
					try {
						field = classR.getField(key);
					} catch (Exception e) {
						Log.i(TAG, "Cannot load drawable named: " + key);
						break;
					}
					if (field != null) {
						// The resource fields are static, so get is called with a null instance.
						id = (Integer) field.get(null);
						menuItem = new ListMenuItem(i, null, id);
						menuItems.add(menuItem);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot load drawable bg_game_tile", e);
		}

		return menuItems;
	}

	/**
	 * Decodes the tile and repeats it on both axes, so a small image can fill a whole background.
	 */
	public static Drawable getBgGame(Context context, int id) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	public boolean isShowCustomDialog() {
		return showCustomDialog;
	}

	/**
	 * New game and restart behave the same way. Both first switch the pager to the game page. A
	 * game that is not in progress starts at once; otherwise a confirmation dialog appears, and
	 * the start runs only on "yes". "No" has no action and cancelling does nothing.
	 */
	public void listMenuSelected(int itemId) {
		switch (itemId) {
		case NEW_GAME_ID:
			gameScreen.getPager().setCurrentItem(ThousandGamePager.ITEM_GAME);
			if (!gameManager.isGameInProgress()) {
				gameManager.startGame(GameManager.START_TYPE_NEW);
			} else {
				Runnable yesAction = new Runnable() {
					@Override
					public void run() {
						gameManager.startGame(GameManager.START_TYPE_NEW);
					}
				};
				AlertDialogCreator creator = new AlertDialogCreator();
				creator.setMessage(res.getText(R.string.dialog_confirm_newgame));
				creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
				creator.setNegativeButton(res.getText(R.string.dialog_no), null);
				creator.setCancelable(true);
				dm.showDialog(getGameScreen(), creator);
			}
			break;
		case RESTART_ID:
			gameScreen.getPager().setCurrentItem(ThousandGamePager.ITEM_GAME);
			if (!gameManager.isGameInProgress()) {
				gameManager.startGame(GameManager.START_TYPE_RESTART);
			} else {
				Runnable yesAction = new Runnable() {
					@Override
					public void run() {
						gameManager.startGame(GameManager.START_TYPE_RESTART);
					}
				};
				AlertDialogCreator creator = new AlertDialogCreator();
				creator.setMessage(res.getText(R.string.dialog_confirm_restart));
				creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
				creator.setNegativeButton(res.getText(R.string.dialog_no), null);
				creator.setCancelable(true);
				dm.showDialog(getGameScreen(), creator);
			}
			break;
		case SETTINGS_ID:
			showSettingScreen();
			break;
		case STATS_ID:
			showStatisticScreen();
			break;
		case HELP_ID:
			showHelpScreen();
			break;
		case SEL_GAME_ID:
			showSelGameScreen();
			break;
		default:
			break;

		}
	}

	@Override
	public void screenMenuSelected(int itemId) {
		super.screenMenuSelected(itemId);
		switch (itemId) {
		case 1:
			gameScreen.getPager().setCurrentItem(ThousandGamePager.ITEM_SCORE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNetConnected() {
		if (gameScreen != null) {
			Context context = (Context) gameScreen;
			int orientation = context.getResources().getConfiguration().orientation;
			Collection<Ad> ads = gameScreen.getAds();
			if (ads != null) {
				for (Ad ad : ads) {
					ad.initAdView(orientation);
				}
			}
		}
	}

	/**
	 * Casts the pager to GameViewPager, so the screen's pager must be of that type for paging to
	 * be switched.
	 */
	public void setPagingGameScreen(boolean paging) {
		((GameViewPager) gameScreen.getPager()).setPaging(paging);
	}

	@Override
	public List<ListMenuItem> getListMenuItems() {
		return getStandartListMenuItems(res);
	}

	@Override
	public void showListMenu() {
		if (listMenuItemClickListener.listMenuDialogId != -1) {
			dm.dismissDialog(getGameScreen(), listMenuItemClickListener.listMenuDialogId);
			listMenuItemClickListener.listMenuDialogId = -1;
		} else {
			Context context = (Context) getGameScreen();
			GridView view = (GridView) LayoutInflater.from(context).inflate(R.layout.list_menu, null);
			MenuAdapter adapter = new MenuAdapter(context, getListMenuItems(), R.layout.list_item_icon_text);
			view.setAdapter(adapter);
			view.setOnItemClickListener(listMenuItemClickListener);
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setTitle(res.getText(R.string.thousand_game_name));
			creator.setTitleIcon(R.drawable.thousand);
			creator.setView(view);
			creator.setCancelable(true);
			// The listener is passed as the negative action, and its run resets the stored dialog
			// id to -1. Without this reset, the next call would try to dismiss a dialog that is
			// already closed instead of showing the menu.
			creator.setNegativeButton(null, listMenuItemClickListener);
			listMenuItemClickListener.listMenuDialogId = dm.showDialog(getGameScreen(), creator);
		}
	}

	@Override
	public void showHelpScreen() {
		Context context = (Context) gameScreen;
		String appName = res.getString(context.getApplicationInfo().labelRes);
		HelpDialogCreator dialogCreator = new HelpDialogCreator(this, R.raw.help_thousand, appName);
		dialogCreator.setCancelable(true);
		dm.showDialog(getGameScreen(), dialogCreator);
	}

	@Override
	public void showSelGameScreen() {
		// A new selection controller is built on every call, so it holds no state between calls.
		new AndroidSelGameScreenController(controller, getGameScreen()).showSelGameScreen();
	}

	@Override
	public void showSettingScreen() {
		controller.showScreen(getGameScreen(), 4);
	}
	/**
	 * Показать диалоговое окно со статистикой рейтинга и с ф-ей сброса этого рейтинга
	 */
	@Override
	public void showStatisticScreen() {
		Context context = (Context) getGameScreen();
		LayoutInflater mInflater = LayoutInflater.from(context);
		ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.rate_screen, null);
		ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);
		View viewRow;
		TextView tv;
		Smart smart;
		int rateCount = 1;
		RateService rs = gameManager.getRateService();
		SortedSet<RateService.Rate> rates = rs.getRatesAll();
		SortedMap<Integer, Smart> smarts = gameManager.getSmartsMap();
		for (RateService.Rate rate : rates) {
			smart = smarts.get(rate.id);
			viewRow = mInflater.inflate(R.layout.rate_row, null);
			tv = (TextView) viewRow.findViewById(R.id.cell0);
			tv.setText(rateCount+".");
			tv = (TextView) viewRow.findViewById(R.id.cell1);
			tv.setText(getPlayerName(smart));
			tv = (TextView) viewRow.findViewById(R.id.cell2);
			tv.setText(String.valueOf(rate.totalScore));
			table.addView(viewRow);
			rateCount++;
		}
		Button resetButton = (Button) view.findViewById(R.id.reset_button);
		ResetRateClickListener resetRateClickListener = new ResetRateClickListener(); 
		resetButton.setOnClickListener(resetRateClickListener);
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(res.getText(R.string.menu_leaderboard));
		creator.setTitleIcon(R.drawable.line_chart);
		creator.setView(view);
		creator.setCancelable(true);
		resetRateClickListener.dialogId = dm.showDialog(getGameScreen(), creator);
	}
	/**
	 * Keeps the base class copy and this class's typed copy of the screen in step; both are used.
	 */
	public void setGameScreen(ThousandGameScreen gameScreen) {
		super.setGameScreen(gameScreen);
		this.gameScreen = gameScreen;
	}

	@Override
	public ThousandGameScreen getGameScreen() {
		return gameScreen;
	}

	@Override
	public void fillScoresheet(Collection<Smart> smarts, Scoresheet scoresheet) {
		fillScoresheetUiTask.smarts = smarts;
		fillScoresheetUiTask.scoresheet = scoresheet;
		gameScreen.runOnUiThread(fillScoresheetUiTask);
	}
	
	/**
	 * Выполнить показыв надписи "ваш ход" или "сброс кон" и тп.
	 * @param - smartId идентефикатор игрока для которого все будет вестись
	 * @param - faze - идентефикатор фазы для которого все и надо показывать
	 */ 
	@Override
	public void showTypeYourMove(int smartId, int faze) {
		Smart smart = gameManager.getSmartsMap().get(smartId);
		if (faze != 0 && smart.getId() == 1) {
			switch (faze) {
			case ThousandGameManager.FAZE_DOWN_CARDS:
				showYoreMoveTextUiTask.text = res.getString(R.string.thousand_game_down_cards);
				break;
			case ThousandGameManager.FAZE_TNENDER_WIDOW:
				showYoreMoveTextUiTask.text = res.getString(R.string.thousand_game_tnender_widow);
				break;
			case ThousandGameManager.FAZE_LEAD:
				showYoreMoveTextUiTask.text = res.getString(R.string.thousand_game_your_move);
				break;
			default:
				showYoreMoveTextUiTask.text = null;
				break;
			}
			gameScreen.runOnUiThread(showYoreMoveTextUiTask);
		} else {
			showYoreMoveTextUiTask.text = null;
			gameScreen.runOnUiThread(showYoreMoveTextUiTask);
		}
	}

	@Override
	public void setPlayerBar(Collection<Integer> smartsId, ThousandStatus status) {
		SetPlayerBarUiTask barUiTask = new SetPlayerBarUiTask();
		barUiTask.smartsId = smartsId;
		barUiTask.status = new ThousandStatus(status);
		gameScreen.runOnUiThread(barUiTask);
	}

	@Override
	public void showDeclaringTrump(Collection<Integer> smartsId, ThousandStatus status) {
		ShowDeclaringTrumpUiTask uiTask = new ShowDeclaringTrumpUiTask();
		uiTask.smartsId = smartsId;
		uiTask.status = new ThousandStatus(status); 
		gameScreen.runOnUiThread(uiTask);
		
	}

	@Override
	public void showGameDialog(GameDialog dialog) {
		Runnable runnableUiTask = null;
		if (dialog == null) {
			gameScreen.runOnUiThread(new DismissGameDialog());
		} else {
			switch (dialog.getId()) {
			case ThousandGameDialog.TENDERWIDOW:
				ThousandGameDialog.DialogTenderWidow dialogTenderWidow = (ThousandGameDialog.DialogTenderWidow) dialog;
				ShowDialogTenderWidowUiTask uiTask = new ShowDialogTenderWidowUiTask();
				uiTask.smartId = dialogTenderWidow.smartId;
				// The first offer is one step above the current bid. For example, with current 100
				// and step 5 the editor opens at 105, and that becomes the floor the minus button
				// cannot go below.
				uiTask.currentTenderValue = dialogTenderWidow.currentTenderValue + dialogTenderWidow.step;
				uiTask.maxTenderValue = dialogTenderWidow.maxTenderValue;
				uiTask.step = dialogTenderWidow.step;
				runnableUiTask = uiTask;
				break;
			case ThousandGameDialog.ASSIGN:
				ThousandGameDialog.DialogAssign dialogAssign = (ThousandGameDialog.DialogAssign) dialog;
				ShowGameDialogUiTask uiTask2 = new ShowGameDialogUiTask();
				uiTask2.smartId = dialogAssign.smartId;
				uiTask2.leftButtonTextId = R.string.dialog_ok;
				uiTask2.bodyText = res.getString(R.string.thousand_game_dialog_assign);
				runnableUiTask = uiTask2;
				break;
			case ThousandGameDialog.AFTEDOWNCARDS:
				ThousandGameDialog.DialogAfteDownCards dialogAfteDownCards = (ThousandGameDialog.DialogAfteDownCards) dialog;
				ShowDialogAfteDownCardsUiTask uiTask3 = new ShowDialogAfteDownCardsUiTask();
				uiTask3.smartId = dialogAfteDownCards.smartId;
				// Unlike the bidding dialog, the after-discard dialog starts at the current value
				// itself, because no step is added.
				uiTask3.currentTenderValue = dialogAfteDownCards.currentTenderValue;
				uiTask3.maxTenderValue = dialogAfteDownCards.maxTenderValue;
				uiTask3.step = dialogAfteDownCards.step;
				uiTask3.isAssign = dialogAfteDownCards.isAssign;
				runnableUiTask = uiTask3;
				break;
			case ThousandGameDialog.DOWNCARDSFINISH:
				ThousandGameDialog.DialogDownCardsFinish dialogDownCardsFinish = (ThousandGameDialog.DialogDownCardsFinish) dialog;
				ShowGameDialogUiTask uiTask4 = new ShowGameDialogUiTask();
				StringBuffer text = new StringBuffer(res.getString(R.string.thousand_game_dialog_play));
				uiTask4.leftButtonTextId = R.string.dialog_ok;
				uiTask4.smartId = dialogDownCardsFinish.smartId;
				text.append(" ");
				text.append(dialogDownCardsFinish.newStake);
				uiTask4.bodyText = text.toString();
				// The chosen stake is also shown on the bar of the player who set it, in the gold
				// style when isGoldRound is set.
				showPlayerTenderValue(dialogDownCardsFinish.smartId, dialogDownCardsFinish.newStake, dialogDownCardsFinish.isGoldRound);
				runnableUiTask = uiTask4;
				break;
			case ThousandGameDialog.TENDERFINISH:
				ThousandGameDialog.DialogTenderFinish dialogTenderFinish = (ThousandGameDialog.DialogTenderFinish) dialog;
				ShowGameDialogUiTask uiTask5 = new ShowGameDialogUiTask();
				String communityText;
				// Smart 1 gets the "your community" text, and any other smart gets the other text.
				if (dialogTenderFinish.smartId == 1) {
					communityText = res.getString(R.string.thousand_game_dialog_your_community);
				} else {
					communityText = res.getString(R.string.thousand_game_dialog_my_community);
				}
				uiTask5.leftButtonTextId = R.string.dialog_ok;
				uiTask5.smartId = dialogTenderFinish.smartId;
				uiTask5.bodyText = communityText;
				runnableUiTask = uiTask5;
				break;
			case ThousandGameDialog.REDEALING:
				ThousandGameDialog.DialogRedealing dialogRedealing = (ThousandGameDialog.DialogRedealing) dialog;
				String part1BodyText;
				// The redeal reason arrives as a string resource id of a config key and is mapped
				// to its message. An id not in the list leaves the first line empty, so only the
				// second part is shown.
				switch(dialogRedealing.redealingId) {
					case R.string.config_key_thousand_retake1:
						part1BodyText = res.getString(R.string.thousand_game_retake1);
						break;
					case R.string.config_key_thousand_retake2:
						part1BodyText = res.getString(R.string.thousand_game_retake2);
						break;
					case R.string.config_key_thousand_retake3:
						part1BodyText = res.getString(R.string.thousand_game_retake3);
						break;
					case R.string.config_key_thousand_retake4:
						part1BodyText = res.getString(R.string.thousand_game_retake4);
						break;
					default:
						part1BodyText = "";
				}
				ShowGameDialogUiTask uiTask6 = new ShowGameDialogUiTask();
				StringBuffer text1 = new StringBuffer(part1BodyText);
				text1.append("\n");
				// Smart 1 is asked a yes/no question, and the "no" button reports BUTTON_NEGATIVE.
				// Other smarts only get an OK that reports BUTTON_POSITIVE.
				if (dialogRedealing.smartId == 1) {
					text1.append(res.getString(R.string.thousand_game_retake_part3));
					uiTask6.leftButtonTextId = R.string.dialog_yes;
					uiTask6.rightButtonTextId = R.string.dialog_no;
				} else {
					text1.append(res.getString(R.string.thousand_game_retake_part2));
					uiTask6.leftButtonTextId = R.string.dialog_ok;
				}
				uiTask6.smartId = dialogRedealing.smartId;
				uiTask6.bodyText = text1.toString();
				runnableUiTask = uiTask6;
				break;
			case ThousandGameDialog.ROUNDFINISH:
				ThousandGameDialog.DialogRoundFinish dialogRoundFinish = (ThousandGameDialog.DialogRoundFinish) dialog;
				ShowGameDialogUiTask uiTask7 = new ShowGameDialogUiTask();
				uiTask7.leftButtonTextId = R.string.dialog_ok;
				uiTask7.smartId = dialogRoundFinish.smartId;
				// The styled resource text is turned into HTML so that String.format can fill its
				// placeholders with the player name and the scored or receives text. The result is
				// then parsed back from HTML, which keeps the styling in the body.
				String roundFinishHtml = Html.toHtml((Spanned)res.getText(R.string.thousand_game_dialog_round_finish));
				String scoredText = dialogRoundFinish.scored ? res.getString(R.string.thousand_game_dialog_round_finish_scored) : res.getString(R.string.thousand_game_dialog_round_finish_receives);						
				String bodyText = String.format(roundFinishHtml, getPlayerName(gameManager.getSmartsMap().get(uiTask7.smartId)), scoredText);
				uiTask7.bodyText = Html.fromHtml(bodyText);
				runnableUiTask = uiTask7;
				break;
			default:
				break;
			}
			// The flag is raised and reported to the screen before the task is posted, and only
			// when a task was built.
			if (runnableUiTask != null) {
				showCustomDialog = true;
				gameScreen.onCustomDialog(showCustomDialog);
				gameScreen.runOnUiThread(runnableUiTask);
			}
		}
	}

	@Override
	public void showPlayerTenderValue(int smartId, int value, boolean goldRound) {
		ShowPlayerTenderValueUiTask uiTask = new ShowPlayerTenderValueUiTask();
		uiTask.smartId = smartId;
		uiTask.value = value;
		uiTask.goldRound = goldRound;
		gameScreen.runOnUiThread(uiTask);
	}

	@Override
	public void showToast(int textId) {
		dm.showMessage(getGameScreen(), res.getString(textId));
	}

	@Override
	public void showGameTost(int smartId, int textId) {
		ShowGameTostUiTask uiTask = new ShowGameTostUiTask();
		uiTask.smartId = smartId;
		uiTask.text = res.getString(textId);
		gameScreen.runOnUiThread(uiTask);
	}

	@Override
	public List<ListMenuItem> getScreenMenuItems() {
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
		items.add(new ListMenuItem(1, res.getText(R.string.onscreenmenu_score), R.drawable.table));
		items.add(new ListMenuItem(SCR_MENU_UNDO_ID, res.getText(R.string.onscreenmenu_undo), R.drawable.undo));
		items.add(new ListMenuItem(SCR_MENU_REDO_ID, res.getText(R.string.onscreenmenu_redo), R.drawable.redo));
		items.add(new ListMenuItem(SCR_MENU_MENU_ID, res.getText(R.string.onscreenmenu_options), R.drawable.gear_wheel));
		return items;
	}

	@Override
	public void gameOver(int roundWonSmart) {
		ShowGameOverUiTask showGameOverTask = new ShowGameOverUiTask(
				this, roundWonSmart);
		getGameScreen().runOnUiThread(showGameOverTask);
	}

	@Override
	public void playSound(int soundId) {
		// Plays only when sound is enabled. Any failure to create or start the player is logged
		// and swallowed, so the game goes on. The player is released when the sound ends.
		if (thousandConfig.isSound()) {
			try {
				MediaPlayer mediaPlayer = MediaPlayer.create((Context)getGameScreen(), R.raw.mar);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mediaPlayer.start();
			} catch (Throwable e) {
				Log.e(TAG, "playSound erroe", e);
			}
		}
	}
	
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
	 * Инициализация всех Views по нужному resId и сохранение их, наполнение ассоциаций <атрибут, картинка>
	 */
	public void initViews() {
		View mainView = gameScreen.getMainView();
		Context context = (Context)getGameScreen();
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		for (Smart smart : gameManager.getSmartsMap().values()) {
			// Only player smarts get a bar. Their view ids and tags are built from the column
			// number; for example, column 2 looks up tostPlayerCont_2 by id and namePlayer_2 by
			// tag.
			if (smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
				ThousandPlayerBar bar = new ThousandPlayerBar(); 
				int playerColumh = smart.getColumn();
				int tostPlayerContResId = res.getIdentifier("tostPlayerCont_" + playerColumh, "id", packageName);
				int tostTextPlayerResId = res.getIdentifier("tostTextPlayer_" + playerColumh, "id", packageName);
				int tostImagePlayerResId = res.getIdentifier("tostImagePlayer_" + playerColumh, "id", packageName);
				bar.tostPlayerContView = (ViewGroup) mainView.findViewById(tostPlayerContResId);
				bar.tostTextView = (TextView) mainView.findViewById(tostTextPlayerResId);
				bar.tostImageView = (ImageView) mainView.findViewById(tostImagePlayerResId);
				bar.nameView = (TextView) mainView.findViewWithTag("namePlayer_" + playerColumh);
				bar.scoreView = (TextView) mainView.findViewWithTag("scorePlayer_" + playerColumh);
				bar.tenderView = (TextView) mainView.findViewWithTag("wordPlayer_" + playerColumh);
				bar.trumpView = (ImageView) mainView.findViewWithTag("trumpPlayer_" + playerColumh);
				bar.barrelView = (ImageView) mainView.findViewWithTag("barrelPlayer_" + playerColumh);
				playersBars.put(smart.getId(), bar);
				
			}
		}
		gameDialogCont = (ViewGroup) mainView.findViewById(R.id.gameDialogCont);
		yourMoveView = (TextView) mainView.findViewById(R.id.text_your_move);
		// Показ табло в самый низ
		ViewTreeObserver observer = mainView.getViewTreeObserver();
		// A ViewTreeObserver that is no longer alive cannot take listeners, so the check avoids
		// adding to a dead one.
		if (observer != null && observer.isAlive()) {
			observer.addOnGlobalLayoutListener(fillScoresheetUiTask);
		}
		// Key 0 is the ace entry, chosen when a player declared an ace trump instead of a suit.
		trumpSmallImages.put(0, R.drawable.ace_small);
		trumpSmallImages.put(Card.SUIT_SPADES, R.drawable.spades_small);
		trumpSmallImages.put(Card.SUIT_CLUBS, R.drawable.clubs_small);
		trumpSmallImages.put(Card.SUIT_DIAMONDS, R.drawable.diamonds_small);
		trumpSmallImages.put(Card.SUIT_HEARTS, R.drawable.hearts_small);
		trumpImages.put(0, R.drawable.ace);
		trumpImages.put(Card.SUIT_SPADES, R.drawable.spades);
		trumpImages.put(Card.SUIT_CLUBS, R.drawable.clubs);
		trumpImages.put(Card.SUIT_DIAMONDS, R.drawable.diamonds);
		trumpImages.put(Card.SUIT_HEARTS, R.drawable.hearts);
		// Each mark type maps the alive mask to its plain image and the remove mask to its
		// crossed-out image.
		HashMap<Integer, Integer> barrelAttr = new HashMap<Integer, Integer>(2);
		barrelAttr.put(Scoresheet.MASK_ALIVE, R.drawable.barrel);
		barrelAttr.put(Scoresheet.MASK_REMOVE, R.drawable.barrel_cross);
		attrImages.put(Scoresheet.BARREL, barrelAttr);
		HashMap<Integer, Integer> rospAttr = new HashMap<Integer, Integer>(2);
		rospAttr.put(Scoresheet.MASK_ALIVE, R.drawable.rosp);
		rospAttr.put(Scoresheet.MASK_REMOVE, R.drawable.rosp_cross);
		attrImages.put(Scoresheet.ROSP, rospAttr);
		HashMap<Integer, Integer> boltAttr = new HashMap<Integer, Integer>(2);
		boltAttr.put(Scoresheet.MASK_ALIVE, R.drawable.bolt);
		boltAttr.put(Scoresheet.MASK_REMOVE, R.drawable.bolt_cross);
		attrImages.put(Scoresheet.BOLT, boltAttr);
		HashMap<Integer, Integer> boltAttr2 = new HashMap<Integer, Integer>(2);
		boltAttr2.put(Scoresheet.MASK_ALIVE, R.drawable.bolt);
		boltAttr2.put(Scoresheet.MASK_REMOVE, R.drawable.bolt_cross);
		attrImages.put(Scoresheet.BOLT2, boltAttr2);
		// IS555 has only an alive image, so a round where only its remove mask is set shows no
		// IS555 mark.
		HashMap<Integer, Integer> is555Attr = new HashMap<Integer, Integer>(1);
		is555Attr.put(Scoresheet.MASK_ALIVE, R.drawable.is555);
		attrImages.put(Scoresheet.IS555, is555Attr);
	}

	@Override
	public String getPlayerName(Smart smart) {
		String[] names = res.getStringArray(R.array.thousand_name_smart);
		names[0] = thousandConfig.getPlayerName();
		// Подменим первый элемент от которого надо брать имя
		return names[smart.getColumn()];
	}

	@Override
	public void setPlayerName(int smartId, String newName) {
		PlayerBarView bar = playersBars.get(1);
		bar.nameView.setText(newName);
		
		TextView textView = (TextView) scoreFragment.getMainView().findViewWithTag("cell_c0r0");
		textView.setText(newName);
	}
	private final class ListMenuItemClickListener implements AdapterView.OnItemClickListener, Runnable {
		private int listMenuDialogId = -1;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is copied before the field is reset to -1, because the delayed dismissal runs
			// after the reset and would otherwise see -1.
			final int dialogId = listMenuDialogId;
			// The menu dialog closes 200 ms later, while the chosen action starts right away.
			getGameScreen().getMainView().postDelayed(new Runnable() {
				public void run() {
					dm.dismissDialog(getGameScreen(), dialogId);
				}
			}, 200);
			listMenuDialogId = -1;
			// The adapter's row id is used as the menu item id, which listMenuSelected switches
			// on.
			listMenuSelected((int) id);
		}

		@Override
		public void run() {
			listMenuDialogId = -1;
		}
	}
	/**
	 * Shared close action for every in-screen dialog button. It carries which button was pressed
	 * and passes it to the manager as the key for its next phase.
	 */
	private class GameDialogButtonClickListener implements View.OnClickListener {
		int buttonKey;
		
		public GameDialogButtonClickListener(int whichButton) {
			buttonKey = whichButton;
		}

		@Override
		public void onClick(View v) {
			// The container is hidden and emptied before the manager is told, so a dialog the
			// manager posts for its next phase goes into an empty container.
			gameDialogCont.setVisibility(View.GONE);
			gameDialogCont.removeAllViews();
			gameManager.startNextFaze(buttonKey);
			showCustomDialog = false;
			gameScreen.onCustomDialog(showCustomDialog);
		}
	}
	// Начало реализации различных Runnable для взаимодействия с Uithread
	private final class ShowGameTostUiTask implements Runnable {
		int smartId;
		String text;

		@Override
		public void run() {
			final ThousandPlayerBar bar = playersBars.get(smartId);
			final CountDownTimer tPrev = (CountDownTimer) bar.tostPlayerContView.getTag();
			if (tPrev != null) {
				tPrev.cancel();
			}
			bar.tostPlayerContView.setVisibility(View.VISIBLE);
			bar.tostTextView.setVisibility(View.VISIBLE);
			bar.tostImageView.setVisibility(View.GONE);
			bar.tostTextView.setText(text);
			// Shown for the customization's pass period in milliseconds. For example, 2000 shows
			// the text for two seconds; the ticks every 1000 ms do nothing.
			int period = thousandCustom.getShowPassPeriod();
			final CountDownTimer t = new CountDownTimer(period, period/2) {
				@Override
				public void onTick(long millisUntilFinished) {
					
				}
				@Override
				public void onFinish() {
					bar.tostPlayerContView.setVisibility(View.GONE);
					bar.tostPlayerContView.setTag(null);
				}
			}.start();
			// The timer is stored in the tag so the next toast, trump image or tender value shown
			// here can cancel it.
			bar.tostPlayerContView.setTag(t);
			
		}
	}

	/**
	 * A general text dialog with a title set to the player's name. The left button always reports
	 * BUTTON_POSITIVE. A rightButtonTextId of 0 hides the right button; any other value shows it
	 * with BUTTON_NEGATIVE.
	 */
	private final class ShowGameDialogUiTask implements Runnable {
		int smartId, leftButtonTextId, rightButtonTextId;
		CharSequence bodyText;
		@Override
		public void run() {
			gameDialogCont.setVisibility(View.VISIBLE);
			Context context = (Context) getGameScreen();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view =  mInflater.inflate(R.layout.game_dialog_title_text_2button, null);
			gameDialogCont.removeAllViews();
			gameDialogCont.addView(view);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView bodyTextView = (TextView) view.findViewById(R.id.bodyText);
			Button leftButton = (Button) view.findViewById(R.id.leftButton);
			Button rightButton = (Button) view.findViewById(R.id.rightButton);
			title.setText(getPlayerName(gameManager.getSmartsMap().get(smartId)));

			leftButton.setOnClickListener(new GameDialogButtonClickListener(DialogInterface.BUTTON_POSITIVE));
			
			if (rightButtonTextId != 0) {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(new GameDialogButtonClickListener(DialogInterface.BUTTON_NEGATIVE));
				rightButton.setText(rightButtonTextId);
			} else {
				rightButton.setVisibility(View.GONE);
			}
			bodyTextView.setText(bodyText);
			leftButton.setText(leftButtonTextId);
		}

	}


	/**
	 * For each listed player smart, updates the score. If that smart set the trump suit or an ace
	 * trump, it plays a sound, flashes the large trump image in the toast area and shows the small
	 * one on the bar; otherwise it hides the bar's trump image.
	 */
	private final class ShowDeclaringTrumpUiTask implements Runnable {
		Collection<Integer> smartsId;
		ThousandStatus status;
		
		@Override
		public void run() {
			Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
			Smart smart;
			PlayerSmart playerSmart;
			String scoreStr;
			for (int id : smartsId) {
				smart = smartsMap.get(id);
				if (smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
					playerSmart = (PlayerSmart) smart;
					final ThousandPlayerBar bar = playersBars.get(smart.getId()); 
					 
					scoreStr = String.valueOf(playerSmart.getScore());
					bar.scoreView.setText(scoreStr);
					if (status.getPlayerIdSetTramp() == id || status.getPlayerIdSetAceTrump() == id) {
						playSound(0);
						final CountDownTimer tPrev = (CountDownTimer) bar.tostPlayerContView.getTag();
						if (tPrev != null) {
							tPrev.cancel();
						}
						bar.tostPlayerContView.setVisibility(View.VISIBLE);
						bar.tostTextView.setVisibility(View.GONE);
						bar.tostImageView.setVisibility(View.VISIBLE);
						// An ace declaration maps to key 0. For example, if this player set an ace
						// trump but not the suit, the ace images are used even when a suit is
						// stored in the status.
						int suitTrump = status.getPlayerIdSetTramp() == id ? status.getSuitTrump() : 0;
						bar.tostImageView.setImageResource(trumpImages.get(suitTrump));
						int period = thousandCustom.getShowPassPeriod();
						CountDownTimer t = new CountDownTimer(period, period/2) {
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
						
						bar.trumpView.setVisibility(View.VISIBLE);
						bar.trumpView.setImageResource(trumpSmallImages.get(suitTrump));
					} else {
						bar.trumpView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	/**
	 * Класс запускающийся в UIThread.
	 * Нужен для вывода значения ставки или пасса текущим игроком  
	 */
	private final class ShowPlayerTenderValueUiTask implements Runnable {
		int smartId, value;
		boolean goldRound;
		@Override
		public void run() {
			final ThousandPlayerBar bar = playersBars.get(smartId);
			final CountDownTimer tPrev = (CountDownTimer) bar.tostPlayerContView.getTag();
			if (tPrev != null) {
				tPrev.cancel();
			}
			bar.tostPlayerContView.setVisibility(View.VISIBLE);
			bar.tenderView.setVisibility(View.VISIBLE);
			int goldRoundStyleId;
			if (smartId == 1) {
				goldRoundStyleId = R.style.TextTenderGoldSouth;
			} else {
				goldRoundStyleId = R.style.TextTenderGold;
			} 
			int normRoundStyleId;
			if (smartId == 1) {
				normRoundStyleId = R.style.TextNameSouth;
			} else {
				normRoundStyleId = R.style.TextName;
			}
			bar.tostTextView.setVisibility(View.VISIBLE);
			bar.tostImageView.setVisibility(View.GONE);
			if (value > 0) {
				String valueText;
				valueText = String.valueOf(value);
				bar.tostTextView.setText(valueText);
				bar.tenderView.setText(valueText);
				if (goldRound) {
					bar.tenderView.setTextAppearance((Context)getGameScreen(), goldRoundStyleId);
				} else {
					bar.tenderView.setTextAppearance((Context)getGameScreen(), normRoundStyleId);
				}
			} else {
				bar.tostTextView.setText(R.string.nine_game_pass);
				bar.tenderView.setText(R.string.nine_game_pass);
				bar.tenderView.setTextAppearance((Context)getGameScreen(), normRoundStyleId);
			}
			int period = thousandCustom.getShowPassPeriod();
			CountDownTimer t = new CountDownTimer(period, period/2) {
				@Override
				public void onTick(long millisUntilFinished) {
					
				}
				@Override
				public void onFinish() {
					bar.tostPlayerContView.setVisibility(View.GONE);
					bar.tostPlayerContView.setTag(null);
				}
			}.start();
			// The toast area hides when the timer ends, but the bar's tender text stays visible.
			bar.tostPlayerContView.setTag(t);
		}
	}
	/**
	 * Класс который устанавливает TextView эффект "ваш ход" или "сброс кон" и тп.
	 * В UiThread этот класс отрабатывает эффекты, при передачи null он ставит INVISIBLE
	 */
	private final class ShowYoreMoveTextUiTask implements Runnable {
		private String text;

		@Override
		public void run() {
			// INVISIBLE rather than GONE keeps the view's space, so the layout does not jump when
			// the text comes and goes.
			if (text == null) {
				yourMoveView.setVisibility(View.INVISIBLE);
			} else {
				yourMoveView.setVisibility(View.VISIBLE);
				yourMoveView.setText(text);
			}
		}
	}

	/**
	 * Refreshes score, name, trump mark, barrel mark and tender text for each listed player smart.
	 * The tender value picks one of three cases: above 0 shows the number, below 0 hides the pass
	 * text while keeping its space, and exactly 0 shows the pass text.
	 */
	private final class SetPlayerBarUiTask implements Runnable {
		Collection<Integer> smartsId;
		ThousandStatus status;
		
		@Override
		public void run() {
			Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
			Smart smart;
			PlayerSmart playerSmart;
			ThousandPlayerBar bar;
			String scoreStr;
			String nameStr;
			for (int id : smartsId) {
				smart = smartsMap.get(id);
				if (smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
					playerSmart = (PlayerSmart) smart;
					bar = playersBars.get(smart.getId());
					scoreStr = String.valueOf(playerSmart.getScore());
					nameStr = getPlayerName(smart);
					bar.scoreView.setText(scoreStr);
					bar.nameView.setText(nameStr);
					// Выводим объявленную масть или туз
					if (status.getPlayerIdSetTramp() == id || status.getPlayerIdSetAceTrump() == id) {
						bar.trumpView.setVisibility(View.VISIBLE);
						int suitTrump = status.getPlayerIdSetTramp() == id ? status.getSuitTrump() : 0;
						bar.trumpView.setImageResource(trumpSmallImages.get(suitTrump));
					} else {
						bar.trumpView.setVisibility(View.GONE);
					}
					if (playerSmart.isBarrel()) {
						bar.barrelView.setVisibility(View.VISIBLE);
					} else {
						bar.barrelView.setVisibility(View.GONE);
					}
					if (playerSmart.getValueTender() > 0) {
						String tenderText = String.valueOf(playerSmart.getValueTender());
						bar.tenderView.setText(tenderText);
						bar.tenderView.setVisibility(View.VISIBLE);
					} else if (playerSmart.getValueTender() < 0) {
						bar.tenderView.setText(R.string.nine_game_pass);
						bar.tenderView.setVisibility(View.INVISIBLE);
					} else {
						bar.tenderView.setText(R.string.nine_game_pass);
						bar.tenderView.setVisibility(View.VISIBLE);
					}
				}
			}
			
		}
	}

	/**
	 * Показ панели выставления ставки в сдавке или после сдачи виста
	 */
	private class ShowDialogTenderWidowUiTask implements Runnable {
		int smartId, currentTenderValue, maxTenderValue, step;
		EditText editText;
		ImageButton minus, plus;

		@Override
		public void run() {
			gameDialogCont.setVisibility(View.VISIBLE);
			Context context = (Context) getGameScreen();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view =  mInflater.inflate(R.layout.game_dialog_tender_select, null);
			gameDialogCont.removeAllViews();
			gameDialogCont.addView(view);
			TextView title = (TextView) view.findViewById(R.id.title);
			minus = (ImageButton)view.findViewById(R.id.minusButton);
			plus = (ImageButton)view.findViewById(R.id.plusButton);
			editText = (EditText)view.findViewById(R.id.tenderText);
			TextView bodyText = (TextView) view.findViewById(R.id.bodyText);
			Button leftButton = (Button) view.findViewById(R.id.leftButton);
			Button rightButton = (Button) view.findViewById(R.id.rightButton);
			View midlButton = view.findViewById(R.id.midlButton);
			midlButton.setVisibility(View.GONE);
			rightButton.setText(R.string.dialog_pass); 
			
			title.setText(getPlayerName(gameManager.getSmartsMap().get(smartId)));
			editText.setText(String.valueOf(currentTenderValue));
			bodyText.setText(R.string.thousand_game_dialog_thender_text);
			
			minus.setEnabled(false);
			// Plus is enabled only below the maximum. For example, starting at 105 with a maximum
			// of 120 enables it, while a maximum of 105 disables it.
			plus.setEnabled(currentTenderValue < maxTenderValue);
			
			minus.setOnClickListener(new MinusClickListener());			
			plus.setOnClickListener(new PlusClickListener());
			minus.setOnLongClickListener(new MinusLongClickListener());
			plus.setOnLongClickListener(new PlusLongClickListener());
			leftButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_POSITIVE));
			rightButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_NEGATIVE));
			
		}

		/**
		 * A long press jumps straight to the maximum; from there only minus stays enabled.
		 */
		class PlusLongClickListener implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View v) {
				editText.setText(String.valueOf(maxTenderValue));
				plus.setEnabled(false);
				minus.setEnabled(true);
				return true;
			}
		}
		/**
		 * A long press jumps back to the floor; from there only plus stays enabled.
		 */
		class MinusLongClickListener implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View v) {
				editText.setText(String.valueOf(currentTenderValue));
				minus.setEnabled(false);
				plus.setEnabled(true);
				return true;
			}
		}
		/**
		 * Records the human player's answer before the shared close action calls startNextFaze, so
		 * the manager reads the new answer. A positive button sends the number typed in the
		 * editor; any other button sends 0.
		 */
		class ButtonClickListener extends GameDialogButtonClickListener {
			public ButtonClickListener(int whichButton) {
				super(whichButton);
			}
			@Override
			public void onClick(View v) {
				int tenderValue = buttonKey == DialogInterface.BUTTON_POSITIVE ? Integer.parseInt(editText.getText().toString()) : 0;
				((PlayerSmart)gameManager.getSmartsMap().get(smartId)).setHumanResponse(tenderValue);
				super.onClick(v);
				
			}
		}
		/**
		 * Adds one step and disables plus once the value reaches or passes the maximum. For
		 * example, 105 with step 5 becomes 110, and with a maximum of 110 plus then turns off.
		 */
		class PlusClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				int value = Integer.parseInt(editText.getText().toString());
				value = value + step;
				minus.setEnabled(true);
				if (value >= maxTenderValue) {
					v.setEnabled(false);
				}
				editText.setText(String.valueOf(value));
			}
		}
		/**
		 * Subtracts one step and disables minus once the value reaches or falls below the floor.
		 * For example, 110 with step 5 becomes 105, and with a floor of 105 minus turns off.
		 */
		class MinusClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				int value = Integer.parseInt(editText.getText().toString());
				value = value - step;
				plus.setEnabled(true);
				if (value <= currentTenderValue) {
					v.setEnabled(false);
				}
				editText.setText(String.valueOf(value));
			}
		}
	}

	/**
	 * Показ панели выставления ставки после сдачи виста
	 */
	private final class ShowDialogAfteDownCardsUiTask extends ShowDialogTenderWidowUiTask implements Runnable {
		boolean isAssign;
		@Override
		public void run() {
			gameDialogCont.setVisibility(View.VISIBLE);
			Context context = (Context) getGameScreen();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view =  mInflater.inflate(R.layout.game_dialog_tender_select, null);
			gameDialogCont.removeAllViews();
			gameDialogCont.addView(view);
			TextView title = (TextView) view.findViewById(R.id.title);
			minus = (ImageButton)view.findViewById(R.id.minusButton);
			plus = (ImageButton)view.findViewById(R.id.plusButton);
			editText = (EditText)view.findViewById(R.id.tenderText);
			TextView bodyText = (TextView) view.findViewById(R.id.bodyText);
			Button leftButton = (Button) view.findViewById(R.id.leftButton);
			Button rightButton = (Button) view.findViewById(R.id.rightButton);
			Button neutralButton = (Button) view.findViewById(R.id.midlButton);
			rightButton.setText(R.string.dialog_cancel); 
			neutralButton.setText(R.string.dialog_assign);
			neutralButton.setVisibility(isAssign ? View.VISIBLE : View.GONE);
			
			title.setText(getPlayerName(gameManager.getSmartsMap().get(smartId)));
			editText.setText(String.valueOf(currentTenderValue));
			bodyText.setText(step > 0 ? R.string.thousand_game_dialog_afte_thender_text : R.string.thousand_game_dialog_afte_gold_thender_text);
			
			editText.setEnabled(step > 0); 
			minus.setEnabled(false);
			plus.setEnabled(currentTenderValue < maxTenderValue && step > 0);
			minus.setOnClickListener(new MinusClickListener());
			plus.setOnClickListener(new PlusClickListener());
			minus.setOnLongClickListener(new MinusLongClickListener());
			plus.setOnLongClickListener(new PlusLongClickListener());
			leftButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_POSITIVE));
			rightButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_NEGATIVE));
			neutralButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_NEUTRAL));
			
		}
	}

	/**
	 * Used when the manager passes a null dialog. It closes the container and clears the flag
	 * without calling startNextFaze.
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
	
	/**
	 * Показывает или скрывает бланковую карту игрока
	 */
	private final class SetVisibleBlankViewUiTask implements Runnable {
		int smartId;
		boolean visible; 
		@Override
		public void run() {
			CardContainer cardContainer = gameScreen.getCardContainers().get(smartId);
			if (cardContainer != null) {
				View blankView = cardContainer.getBlankView();
				blankView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
	/**
	 * Asks for confirmation first. On "yes" it resets and saves the ratings, opens a fresh
	 * statistics dialog showing the empty table, then dismisses the old dialog by its stored id.
	 */
	private final class ResetRateClickListener implements View.OnClickListener {

		int dialogId;

		@Override
		public void onClick(View v) {
			Runnable yesAction = new Runnable() {
				@Override
				public void run() {
					RateService rs = gameManager.getRateService();
					rs.reset();
					thousandConfig.saveRating(rs);
					showStatisticScreen();
					dm.dismissDialog(getGameScreen(), dialogId);
				}
			}; 
			final AlertDialogCreator creator = new AlertDialogCreator();
			creator.setMessage(res.getText(R.string.leaderboard_dialog_reset));
			creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
			creator.setNegativeButton(res.getText(R.string.dialog_no), null);
			creator.setCancelable(true);
			dm.showDialog(getGameScreen(), creator);
		}
	}

	/**
	 * Этот класс нужен для обеспечения динамической перерисовки таблицы со счетом
	 * Он также нужен для показа результатов игры в самом низу таблицы если низ виден
	 */
	private final class FillScoresheetUiTask implements Runnable, ViewTreeObserver.OnGlobalLayoutListener {
		Collection<Smart> smarts;
		Scoresheet scoresheet;
		ScrollView downScroll;
		/**
		 * Основной метод заполнения основной таблицы со счетом
		 */
		@Override
		public void run() {
			final View scoreMainView = scoreFragment.getMainView();
			Context context = (Context) getGameScreen();
			LayoutInflater mInflater = LayoutInflater.from(context);
			TableLayout downTable = (TableLayout) scoreMainView.findViewById(R.id.downTable);
			downScroll = (ScrollView) scoreFragment.getMainView().findViewById(R.id.downScroll);
			// Only player smarts fill the header cells and the round rows. Header rows hold the
			// name (r0), the alive bolt count (r1), the alive rosp count (r2) and the barrel FLAG1
			// count (r3).
			for (Smart smart : smarts) {
				if (smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
					StringBuilder cellId = new StringBuilder();
					TextView textView;
					// Cell tags follow the pattern cell_c<column>r<row>; for example, column 2 and
					// row 0 give cell_c2r0.
					cellId.append("cell_c").append(smart.getColumn()).append("r0");
					textView = (TextView) scoreMainView.findViewWithTag(cellId.toString());
					textView.setText(getPlayerName(smart));
					cellId = new StringBuilder();
					cellId.append("cell_c").append(smart.getColumn()).append("r1");
					textView = (TextView) scoreMainView.findViewWithTag(cellId.toString());
					// The two bolt kinds are added together. For example, column sums of 2 for
					// BOLT and 1 for BOLT2 show 3.
					int boltCount = scoresheet.calculateColumnSum(smart.getId(), Scoresheet.BOLT, Scoresheet.MASK_ALIVE)
									+ scoresheet.calculateColumnSum(smart.getId(), Scoresheet.BOLT2, Scoresheet.MASK_ALIVE);
					textView.setText(String.valueOf(boltCount));
					cellId = new StringBuilder();
					cellId.append("cell_c").append(smart.getColumn()).append("r2");
					textView = (TextView) scoreMainView.findViewWithTag(cellId.toString());
					textView.setText(String.valueOf(scoresheet.calculateColumnSum(smart.getId(), Scoresheet.ROSP, Scoresheet.MASK_ALIVE)));
					cellId = new StringBuilder();
					cellId.append("cell_c").append(smart.getColumn()).append("r3");
					textView = (TextView) scoreMainView.findViewWithTag(cellId.toString());
					textView.setText(String.valueOf(scoresheet.calculateColumnSum(smart.getId(), Scoresheet.BARREL, Scoresheet.MASK_FLAG1)));
					
					// Rows past the scoresheet's rounds, as after an undo, are removed.
					if(downTable.getChildCount() > scoresheet.size()) {
						downTable.removeViews(scoresheet.size(), downTable.getChildCount() - scoresheet.size());
					}
					// Existing rows are reused and missing ones are inflated. For example, a table
					// with 3 rows and a scoresheet with 5 rounds reuses rows 0 to 2 and adds rows
					// 3 and 4.
					for (int numRound = 0; numRound < scoresheet.size(); numRound++) {
						View view;
						if (downTable.getChildCount() < numRound + 1) {
							view = mInflater.inflate(R.layout.thousand_score_row, null); 
							downTable.addView(view);
						} else {
							view = downTable.getChildAt(numRound);
						}
						TextView score = (TextView) view.findViewWithTag("score_c" + smart.getColumn());
						// A dash replaces the score when it did not change from the previous round
						// and the round holds a bolt, alive or removed. For example, 120 followed
						// by 120 with a bolt shows "-", while 120 followed by 150 shows 150.
						boolean isScoreNotChanged = scoresheet.getValue(numRound-1, smart.getId(), Scoresheet.SCORE) == scoresheet.getValue(numRound, smart.getId(), Scoresheet.SCORE);
						boolean isBolt = isScoreNotChanged && scoresheet.getBool(numRound, smart.getId(), Scoresheet.BOLT, Scoresheet.MASK_ALIVE | Scoresheet.MASK_REMOVE);
						score.setText(isBolt ? "-" : String.valueOf(scoresheet.getValue(numRound, smart.getId(), Scoresheet.SCORE)));
						boolean isGoldRound = scoresheet.getBool(numRound, smart.getId(), Scoresheet.GOLD, Scoresheet.MASK_ALIVE);
						int style = isGoldRound ? R.style.TextValueGoldTableScore : R.style.TextValueTableScore;
						score.setTextAppearance(context, style );
						ImageView attr = (ImageView) view.findViewWithTag("attr_c" + smart.getColumn());
						ImageView attr2 = (ImageView) view.findViewWithTag("attr2_c" + smart.getColumn());
						// A reused row may still show marks of the round it held before.
						attr.setImageDrawable(null);
						attr2.setImageDrawable(null);
						boolean isAttr = false;
						boolean isAttr2 = false;
						// For each flag, only the first matching mask counts, because of the
						// break. The first match goes to attr, the second to attr2, and any later
						// match is not shown. Which flag comes first follows HashMap key order.
						for (Integer key : attrImages.keySet()) {
							for (Integer key2 : attrImages.get(key).keySet()) {
								if (scoresheet.getBool(numRound, smart.getId(), key, key2)) {
									if (!isAttr) {
										attr.setImageResource(attrImages.get(key).get(key2));
										isAttr = true;
									} else if (!isAttr2) {
										attr2.setImageResource(attrImages.get(key).get(key2));
										isAttr2 = true;
									}
									break;
								}
							}
						}
						
					}
				}
			}
		}
		/**
		 * Эта ф-я нужна для авто спуска в самый низ Первой таблицы
		 * с помощью downScroll. Она срабатывает при каждой перекомпоновке экрана
		 */
		@Override
		public void onGlobalLayout() {
			if (downScroll == null) {
				View mainView = scoreFragment.getMainView(); 
				if (mainView == null) {
					return;
				}
				downScroll = (ScrollView) mainView.findViewById(R.id.downScroll);
				downScroll.setScrollbarFadingEnabled(true);
			}
			downScroll.fullScroll(View.FOCUS_DOWN);
		}
		
	}
	// Конец реализации различных Runnable для взаимодействия с Uithread
	

}

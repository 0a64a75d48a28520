package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.game.thousand.Agreement;

/**
 * The settings of one game, in tabs: its preference pages, each kept in its own preferences
 * file, and the appearance page. The game is named by the type code the display manager was
 * given. A changed player name or card order reaches the running game at once, a changed number
 * of players starts a new game; the game reads the other settings when it needs them.
 */
public class SettingsScreen extends Activity implements RadioGroup.OnCheckedChangeListener {

	public static final String EXTRA_TYPE_SCREEN = "typeScreen";

	private static final String ARG_GAME_ID = "gameId";
	private static final String ARG_XML = "xml";
	private static final String ARG_PREFERENCES_NAME = "preferencesName";

	private RadioGroup tabs;

	private int gameId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_tab_screen);
		setTitle(R.string.menu_settings);
		tabs = (RadioGroup) findViewById(android.R.id.tabs);

		switch (getIntent().getIntExtra(EXTRA_TYPE_SCREEN, 0)) {
		case 1: // Nine
			gameId = 0;
			addPreferencesPage(R.string.settings_general_tabindicator, R.xml.nine_settings, getConfigName());
			break;
		case 4: // Thousand
			gameId = 1;
			addPreferencesPage(R.string.settings_general_tabindicator, R.xml.thousand_settings, getConfigName());
			addPreferencesPage(R.string.settings_game_tabindicator, R.xml.thousand_agreement,
					new Agreement(this).getPreferencesName());
			break;
		case 7: // Solitaire
			gameId = 2;
			addPreferencesPage(R.string.settings_general_tabindicator, R.xml.solitaire_settings, getConfigName());
			break;
		case 10: // Durak
			gameId = 3;
			addPreferencesPage(R.string.settings_general_tabindicator, R.xml.durak_settings, getConfigName());
			addPreferencesPage(R.string.settings_game_tabindicator, R.xml.durag_game_settings, getConfigName());
			break;
		case 13: // FreeCell
			gameId = 5;
			addPreferencesPage(R.string.settings_general_tabindicator, R.xml.freecell_general_settings, getConfigName());
			break;
		default:
			finish();
			return;
		}
		addPage(R.string.settings_appearence_tabindicator, AppearenceScreen.newInstance(gameId));
		tabs.setOnCheckedChangeListener(this);
		tabs.check(tabs.getChildAt(0).getId());
	}

	private String getConfigName() {
		return AndroidController.getInstance().getConfiguration().getGameConfig(gameId).getPreferencesName();
	}

	private void addPreferencesPage(int titleId, int xmlId, String preferencesName) {
		PreferencesPage page = new PreferencesPage();
		Bundle args = new Bundle();
		args.putInt(ARG_GAME_ID, gameId);
		args.putInt(ARG_XML, xmlId);
		args.putString(ARG_PREFERENCES_NAME, preferencesName);
		page.setArguments(args);
		addPage(titleId, page);
	}

	/**
	 * A tab is a radio button that carries its page; the checked one is shown in realtabcontent.
	 */
	private void addPage(int titleId, Fragment page) {
		RadioButton tab = new RadioButton(this);
		tab.setText(titleId);
		tab.setTag(page);
		tabs.addView(tab);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		getFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, (Fragment) group.findViewById(checkedId).getTag()).commit();
	}

	public static class PreferencesPage extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getPreferenceManager().setSharedPreferencesName(getArguments().getString(ARG_PREFERENCES_NAME));
			addPreferencesFromResource(getArguments().getInt(ARG_XML));
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			GameScreenController gameScreenController = AndroidController.getInstance()
					.getGameScreenController(getArguments().getInt(ARG_GAME_ID));
			if (gameScreenController == null) {
				return;
			}
			if (key.equals(getString(R.string.config_key_player_name))) {
				gameScreenController.setPlayerName(1, preferences.getString(key, ""));
			} else if (key.equals(getString(R.string.config_key_sorted_cards))) {
				gameScreenController.doSortedCardsOnGameThread();
			} else if (key.equals(getString(R.string.config_key_player_size))) {
				// the table is laid for the new number of players
				gameScreenController.startGame(GameManager.START_TYPE_NEW);
			}
		}
	}

}

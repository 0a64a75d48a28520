/*
 * Each game subclass passes its name, and the constructor turns it into a preferences name for the
 * base class, then opens that SharedPreferences file once and keeps it for every getter and
 * setter. Keys are read from string resources. Values chosen from lists are stored as strings and
 * parsed back by getListInt. The saved game, move log, statistic and rating go through the base
 * class's serializable helpers into private app files named after the preferences name plus the
 * key's string.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.android.R;

/**
 * The settings every game keeps in its own preferences file, and its saved game, move log,
 * statistic and rating in files of the app. List preferences keep their values as strings.
 */
public abstract class AndroidGameConfig extends GameConfig {

	protected final Context context;

	protected final Resources res;

	private final SharedPreferences preferences;

	public AndroidGameConfig(Context context, String gameName) {
		// The name is built here because super must run before any field is set; for gameName
		// "durak" it is the package name followed by "_preferences_durak".
		super(context.getPackageName() + "_preferences_" + gameName, Context.MODE_PRIVATE);
		this.context = context;
		res = context.getResources();
		// Opened with the name and mode read back from the base class, so each game's settings sit
		// in a file of their own.
		preferences = context.getSharedPreferences(getPreferencesName(), getPreferencesMode());
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	protected String getKey(int keyId) {
		return res.getString(keyId);
	}

	/**
	 * The value of a list preference whose default is the string resource defValueId.
	 */
	protected int getListInt(int keyId, int defValueId) {
		// A stored "3" yields 3; a stored string or default resource that is not an integer makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(preferences.getString(getKey(keyId), res.getString(defValueId)));
	}

	protected boolean getBoolean(int keyId, int defValueId) {
		return preferences.getBoolean(getKey(keyId), res.getBoolean(defValueId));
	}

	public String getPlayerName() {
		return preferences.getString(getKey(R.string.config_key_player_name), res.getString(R.string.def_value_player_name));
	}

	@Override
	public float getGameRating() {
		// 0f comes back until setGameRating has stored a value.
		return preferences.getFloat(getKey(R.string.config_key_game_rating), 0f);
	}

	@Override
	public void setGameRating(float gameRating) {
		// commit writes to disk before it returns.
		preferences.edit().putFloat(getKey(R.string.config_key_game_rating), gameRating).commit();
	}

	@Override
	public int getDesignDeck() {
		return preferences.getInt(getKey(R.string.config_key_design_deck), 0);
	}

	@Override
	public void setDesignDeck(int designDeck) {
		preferences.edit().putInt(getKey(R.string.config_key_design_deck), designDeck).commit();
	}

	@Override
	public int getBgGame() {
		return preferences.getInt(getKey(R.string.config_key_bg_game), 0);
	}

	@Override
	public void setBgGame(int bgGame) {
		preferences.edit().putInt(getKey(R.string.config_key_bg_game), bgGame).commit();
	}

	@Override
	public boolean showDialogueRoundCompleted() {
		return getBoolean(R.string.config_key_dialog_round_finish, R.bool.def_value_dialog_round_finish);
	}

	@Override
	public int getOrientation() {
		return getListInt(R.string.config_key_orientation, R.string.def_value_orientation);
	}

	@Override
	public void setAnimationDealing(int animationDealing) {
		// Stored as a string, like a list value, so getListInt can parse it back; 2 is stored as
		// "2".
		preferences.edit().putString(getKey(R.string.config_key_anim_dealing), String.valueOf(animationDealing)).commit();
	}

	private String getFileName(int keyId) {
		// For the statistic, the file name is the preferences name, "_", then that key's string,
		// so each game's files stay apart.
		return getPreferencesName() + "_" + getKey(keyId);
	}

	@Override
	public void saveStatistic(Serializable state) {
		saveSerializableKey(getFileName(R.string.config_key_statistic), state);
	}

	@Override
	public Object loadStatistic() {
		return loadSerializableKey(getFileName(R.string.config_key_statistic));
	}

	/**
	 * The saved games and wins, or none yet.
	 */
	public Statistic getStatistic() {
		Object statistic = loadStatistic();
		// A null result or an object of another class gives a new Statistic, which is not saved
		// here.
		return statistic instanceof Statistic ? (Statistic) statistic : new Statistic();
	}

	@Override
	public void saveMoveLog(Serializable state) {
		saveSerializableKey(getFileName(R.string.config_key_move_log), state);
	}

	@Override
	public Object loadMoveLog() {
		return loadSerializableKey(getFileName(R.string.config_key_move_log));
	}

	@Override
	public void saveGame(Serializable state) {
		saveSerializableKey(getFileName(R.string.config_key_body_game), state);
	}

	@Override
	public Object loadGame() {
		return loadSerializableKey(getFileName(R.string.config_key_body_game));
	}

	public void saveRating(RateService rateService) {
		saveSerializableKey(getFileName(R.string.config_key_rate), rateService);
	}

	public RateService loadRating() {
		return (RateService) loadSerializableKey(getFileName(R.string.config_key_rate));
	}

	@Override
	protected OutputStream openFileOutput(String settingFileName) throws FileNotFoundException {
		// MODE_PRIVATE replaces an earlier file of the same name, so each save overwrites the last
		// one.
		return context.openFileOutput(settingFileName, Context.MODE_PRIVATE);
	}

	@Override
	protected InputStream openFileInput(String settingFileName) throws FileNotFoundException {
		// Throws FileNotFoundException for a file never written; the base class's load helpers
		// deal with it.
		return context.openFileInput(settingFileName);
	}

}

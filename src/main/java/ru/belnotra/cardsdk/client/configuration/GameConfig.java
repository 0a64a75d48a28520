/*
 * Per-game settings contract on top of GamePreferences, plus generic save and load of Serializable
 * objects through Java object serialization. A subclass supplies the streams by implementing
 * openFileOutput and openFileInput, and the key string doubles as the stream name. The
 * saveStatistic, saveMoveLog and saveGame methods and their load counterparts are abstract, so a
 * subclass decides whether to route them through saveSerializableKey and loadSerializableKey.
 */
package ru.belnotra.cardsdk.client.configuration;

import android.util.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class GameConfig extends GamePreferences {

	public static final String TAG = "GameConfig";
	
	public GameConfig(String settingFileName, int preferencesMode) {
		super(settingFileName, preferencesMode);
	}
	
	public abstract float getGameRating();
	
	public abstract void setGameRating(float gameRating);
	
	public abstract int getDifficultyLevel();
	
	public abstract int getPlayersSize();
	
	/**
	 * Difficulty levels run from 1 (min) through 2 (mid) to 3 (max).
	 */
	public static final int DIFFICULTY_LEVEL_MIN = 1;
	
	public static final int DIFFICULTY_LEVEL_MID = 2;
	
	public static final int DIFFICULTY_LEVEL_MAX = 3;
	
	public abstract int getDesignDeck();
	public abstract void setDesignDeck(int designDeck);
	
	public abstract int getBgGame();
	public abstract void setBgGame(int bgGame);
	
	public abstract boolean showDialogueRoundCompleted();
	
	public abstract int getAnimationMove();
	
	public abstract int getAnimationDealing();
	public abstract void setAnimationDealing(int animationDealing);
	
	public abstract int getOrderSortedCards();
	
	public abstract int getOrientation();
	
	/**
	 * -------------------------------------------------------------------------
	 * Serializable Object
	 * -------------------------------------------------------------------------
	 */
	public abstract void saveStatistic(Serializable state);
	
	public abstract Object loadStatistic();
	
	public abstract void saveMoveLog(Serializable state);
	
	public abstract Object loadMoveLog();
	
	public abstract void saveGame(Serializable state);
	
	public abstract Object loadGame();
	
	/**
	 * Receives the key passed to saveSerializableKey, so each key maps to its own stream.
	 */
	protected abstract OutputStream openFileOutput(String settingFileName) throws FileNotFoundException;
	
	protected abstract InputStream openFileInput(String settingFileName) throws FileNotFoundException;
	
	/**
	 * Any failure, including an Error, since Throwable is caught, is only logged, so callers
	 * cannot tell whether the write succeeded. If openFileOutput throws, oos stays null and the
	 * finally block has nothing to close.
	 */
	public void saveSerializableKey(String key, Serializable state) {
		ObjectOutputStream  oos = null;
		try {
		    oos = new ObjectOutputStream (openFileOutput(key));
			oos.writeObject(state);
		} catch (Throwable error) {
			Log.e(TAG, "saveSerializableKey " + key, error);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null on any failure, for example a missing stream (FileNotFoundException) or a class
	 * that cannot be resolved on read, so null means either a stored null or a failed load.
	 */
	public Object loadSerializableKey(String key) {
		Object result = null;
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
		    is = openFileInput(key);
		    ois = new ObjectInputStream(is);
		    result = ois.readObject();
		} catch (Throwable error) {
			Log.e(TAG, "loadSerializableKey " + key, error);
		} finally {
			// Closing the object stream also closes the file; without one, the file is closed.
			Closeable stream = ois != null ? ois : is;
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	
}

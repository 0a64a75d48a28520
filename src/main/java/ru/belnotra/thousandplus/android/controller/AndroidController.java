/*
 * Builds the app-wide Controller singleton from Android parts. Its data factory hands out display
 * managers. Its configuration and customization create the per-game objects for ids 0, 1, 2, 3 and
 * 5 on first lookup, and its localization reads text from resources. The selected game and the log
 * level are kept in the default shared preferences. createInstance must run before getInstance
 * returns anything but null.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.ControllerDataFactory;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;
import ru.belnotra.thousandplus.client.configuration.FreeCellConfig;
import ru.belnotra.thousandplus.client.configuration.NineConfig;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.customization.DurakCustom;
import ru.belnotra.thousandplus.client.customization.FreeCellCustom;
import ru.belnotra.thousandplus.client.customization.NineCustom;
import ru.belnotra.thousandplus.client.customization.SolitaireCustom;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;

/**
 * The app's controller. A game's config and custom are made on demand, so they come back after
 * release dropped them.
 */
public final class AndroidController extends Controller {

	/**
	 * Assigned only by createInstance, and a later call replaces it.
	 */
	private static AndroidController instance;

	private AndroidController(Context context) {
		super(new AndroidControllerDataFactory(), new AndroidConfiguration(context),
				new AndroidCustomization(context), new AndroidLocalization(context));
	}

	public static AndroidController getInstance() {
		return instance;
	}

	public static void createInstance(Context context) {
		// Keeps the application context, so the long-lived singleton and its parts hold no
		// activity.
		instance = new AndroidController(context.getApplicationContext());
	}

	private static final class AndroidControllerDataFactory implements ControllerDataFactory {

		@Override
		public void setController(Controller controller) {
			// the display manager needs no controller
		}

		@Override
		public DisplayManager getDisplayManager() {
			// Creates a new AndroidDisplayManager on every call.
			return new AndroidDisplayManager();
		}
	}

	private static final class AndroidConfiguration extends Configuration {

		private final Context context;

		private final SharedPreferences preferences;

		AndroidConfiguration(Context context) {
			this.context = context;
			// App-wide values live in the default preferences, while each game config is built
			// from the context.
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		@Override
		public GameConfig getGameConfig(int idGame) {
			// The cached config is used first. On a miss, one is built and cached, so
			// getGameConfig(5) builds a FreeCellConfig once and then returns that object. An id
			// with no case, such as 4, gives null, and nothing is cached for it.
			GameConfig gameConfig = super.getGameConfig(idGame);
			if (gameConfig == null) {
				gameConfig = createGameConfig(idGame);
				if (gameConfig != null) {
					putGameConfig(idGame, gameConfig);
				}
			}
			return gameConfig;
		}

		private GameConfig createGameConfig(int idGame) {
			switch (idGame) {
			case 0: // Nine
				return new NineConfig(context);
			case 1: // Thousand
				return new ThousandConfig(context);
			case 2: // Solitaire
				return new SolitaireConfig(context);
			case 3: // Durak
				return new DurakConfig(context);
			case 5: // FreeCell
				return new FreeCellConfig(context);
			default:
				return null;
			}
		}

		/**
		 * -1 while no game was chosen.
		 */
		@Override
		public int getSelectedGame() {
			return preferences.getInt(context.getString(R.string.configuration_key_game_select), -1);
		}

		@Override
		public void setSelectedGame(int selectedGame) {
			// commit writes synchronously, so the choice is stored by the time it returns.
			preferences.edit().putInt(context.getString(R.string.configuration_key_game_select),
					selectedGame).commit();
		}

		@Override
		public String getLogLevel() {
			// Falls back to the default from resources when nothing is stored.
			return preferences.getString(context.getString(R.string.config_key_log_level),
					context.getString(R.string.def_value_log_level));
		}

		@Override
		public void setLogLevel(String logLevel) {
			preferences.edit().putString(context.getString(R.string.config_key_log_level), logLevel)
					.commit();
		}
	}

	private static final class AndroidCustomization extends Customization {

		private final Context context;

		AndroidCustomization(Context context) {
			this.context = context;
		}

		@Override
		public GameCustom getGameCustom(int idGame) {
			// Same lookup-then-build-and-cache pattern as getGameConfig; unknown ids give null and
			// are not cached.
			GameCustom gameCustom = super.getGameCustom(idGame);
			if (gameCustom == null) {
				gameCustom = createGameCustom(idGame);
				if (gameCustom != null) {
					putGameCustom(idGame, gameCustom);
				}
			}
			return gameCustom;
		}

		private GameCustom createGameCustom(int idGame) {
			switch (idGame) {
			case 0: // Nine
				// NineCustom is the only custom built with the context.
				return new NineCustom(context);
			case 1: // Thousand
				return new ThousandCustom();
			case 2: // Solitaire
				return new SolitaireCustom();
			case 3: // Durak
				return new DurakCustom();
			case 5: // FreeCell
				return new FreeCellCustom();
			default:
				return null;
			}
		}
	}

	private static final class AndroidLocalization implements Localization {

		private final Context context;

		AndroidLocalization(Context context) {
			this.context = context;
		}

		@Override
		public CharSequence getText(int resId) {
			// Resources.getText keeps styled text, unlike getString.
			return context.getResources().getText(resId);
		}
	}

}

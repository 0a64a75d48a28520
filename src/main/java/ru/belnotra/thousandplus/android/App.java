package ru.belnotra.thousandplus.android;

import android.app.Application;

import ru.belnotra.thousandplus.android.controller.AndroidController;

/**
 * The application: builds the controller before any activity runs, so that a game activity that
 * Android restores directly finds it.
 */
public class App extends Application {

	/**
	 * True shows the computer players' cards and logs more.
	 */
	public static final boolean DEBUG = false;

	private static App instance;

	public static App i() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AndroidController.createInstance(this);
	}

}

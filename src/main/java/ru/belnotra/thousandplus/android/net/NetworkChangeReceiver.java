/*
 * Reacts to connectivity broadcasts by checking the Wi-Fi and mobile networks and, if either is
 * connected, telling the screen controller of the selected game through onNetConnected. A missing
 * app controller or a missing screen controller ends the whole process. Every throwable is logged
 * and swallowed, so nothing propagates out of onReceive.
 */
package ru.belnotra.thousandplus.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Log;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.thousandplus.android.controller.AndroidController;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final String TAG_LOG = "NetworkChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG_LOG, "onReceive");
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			Controller controller = AndroidController.getInstance();
			if (controller == null) {
				Log.v(TAG_LOG, "controllerr == null");
				// With no controller there is nothing to notify, so the process is ended at once
				// and nothing is reported.
				Process.killProcess(Process.myPid());
				return;
			}
			// The screen controller is looked up by the currently selected game, so only that game
			// is told about the connection.
			int selGameId = controller.getConfiguration().getSelectedGame();
			GameScreenController gameScreenController = controller.getGameScreenController(selGameId);
			if (gameScreenController == null) {
				Log.v(TAG_LOG, "gameScreenController == null");
				Process.killProcess(Process.myPid());
				return;
			}
			// Only a live connection is reported. Losing the network triggers nothing here.
			if (wifi.isConnected() || mobile.isConnected()) {
				gameScreenController.onNetConnected();
			}
		} catch (Throwable e) {
			Log.e(TAG_LOG, "NetworkChangeReceiver error", e);
		}
	}
}

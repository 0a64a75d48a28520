package ru.belnotra.thousandplus.android.activities;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * Stand-in for the ad banner: no ad network is reachable, so it only shows the ad container of
 * the current orientation (contIdA in portrait, contIdB otherwise) and loads nothing into it.
 */
public class AdBanner implements Ad {

	private final ViewGroup contA;

	private final ViewGroup contB;

	private ViewGroup adCont;

	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	public AdBanner(Controller controller, GameScreen screen, String adUnitId, int contIdA, int contIdB) {
		contA = (ViewGroup) screen.getMainView().findViewById(contIdA);
		contB = (ViewGroup) screen.getMainView().findViewById(contIdB);
	}

	@Override
	public ViewGroup getAdCont() {
		return adCont;
	}

	@Override
	public void initAdView(int orientation) {
		this.orientation = orientation;
		contA.setVisibility(View.GONE);
		contB.setVisibility(View.GONE);
		adCont = orientation == Configuration.ORIENTATION_PORTRAIT ? contA : contB;
		adCont.setVisibility(View.VISIBLE);
	}

	@Override
	public int getOrientation() {
		return orientation;
	}

	public void onDestroy() {
		// nothing was loaded
	}

}

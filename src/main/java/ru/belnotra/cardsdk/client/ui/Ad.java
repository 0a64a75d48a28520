package ru.belnotra.cardsdk.client.ui;

import android.view.ViewGroup;

/**
 * Exposes the container that holds the ad view.
 */
public interface Ad {
    ViewGroup getAdCont();
    /**
     * orientation is the screen's orientation (Configuration.ORIENTATION_*), for which the ad view
     * is set up.
     */
    void initAdView(int orientation);
    int getOrientation();
}

package ru.belnotra.cardsdk.client.ui;

import android.view.ViewGroup;

/**
 * Exposes the container that holds the ad view.
 */
public interface Ad {
    ViewGroup getAdCont();
    /**
     * beginVisibility is the visibility the ad view starts with.
     */
    void initAdView(int beginVisibility);
    int getOrientation();
}

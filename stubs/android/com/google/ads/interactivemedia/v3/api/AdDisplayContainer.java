/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls: where the ad shows and the VideoAdPlayer that plays it (none: the stand-in has no
 * player of its own, so such an ad fails with a play error).
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private ViewGroup adContainer;
    private final VideoAdPlayer player;

    AdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        this.adContainer = adContainer;
        this.player = player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }
}

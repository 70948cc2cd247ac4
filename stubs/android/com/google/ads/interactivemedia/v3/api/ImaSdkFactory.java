/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls: makes the settings, display container, loader and request of an ad.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new AdsLoader(settings, container);
    }

    /** A container without a VideoAdPlayer of the app's (IMA would play in its own). */
    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer(null, null);
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        return new AdDisplayContainer(adContainer, player);
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new AdsRenderingSettings() {
        };
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}

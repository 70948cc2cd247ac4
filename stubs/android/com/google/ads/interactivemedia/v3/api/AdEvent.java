/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls: what an AdsManager reports of its ad.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    /** The stand-in reports LOADED, STARTED and ALL_ADS_COMPLETED; it shows nothing to click. */
    enum AdEventType {
        ALL_ADS_COMPLETED, CLICKED, STARTED, LOADED
    }
}

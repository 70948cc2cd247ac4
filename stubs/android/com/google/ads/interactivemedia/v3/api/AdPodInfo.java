/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls (none): the ad's place in its break, handed to VideoAdPlayer.loadAd.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
}

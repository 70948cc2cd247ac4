/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls: the content position the app offers with an ad request.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}

/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls: the loader's settings (the stand-in shows no ad UI, so it reads neither).
 */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String language;
    private boolean debugMode;

    ImaSdkSettings() {
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}

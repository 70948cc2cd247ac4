/*
 * Lists the two playback states a player can report: playing or paused.
 */
package ru.pelvitra.zvezdatv.mobile;

public enum PlaybackStatus {
    PLAYING, PAUSED
}

/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls, and the error codes (with IMA's numbers) the stand-in reports.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    private final AdErrorType type;
    private final AdErrorCode code;

    public AdError(AdErrorType type, AdErrorCode code, String message) {
        super(message);
        this.type = type;
        this.code = code;
    }

    public AdErrorType getErrorType() {
        return type;
    }

    public AdErrorCode getErrorCode() {
        return code;
    }

    public int getErrorCodeNumber() {
        return code.number;
    }

    public enum AdErrorType {
        LOAD, PLAY
    }

    public enum AdErrorCode {
        VAST_MALFORMED_RESPONSE(100), VIDEO_PLAY_ERROR(400), FAILED_TO_REQUEST_ADS(1005), VAST_ASSET_NOT_FOUND(1007);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }
    }
}

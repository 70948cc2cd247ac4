/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls. requestAds fetches the ad tag (a VAST document) on a background thread and takes the
 * first MediaFile URL in it; on the main thread it then hands an AdsManager for that media to the
 * loaded listeners, or an AdErrorEvent to the error listeners when the tag can't be fetched, isn't
 * XML or names no media. release drops the listeners.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdError.AdErrorCode;
import com.google.ads.interactivemedia.v3.api.AdError.AdErrorType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class AdsLoader {
    private final ImaSdkSettings settings;
    private final AdDisplayContainer container;
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    AdsLoader(ImaSdkSettings settings, AdDisplayContainer container) {
        this.settings = settings;
        this.container = container;
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public ImaSdkSettings getSettings() {
        return settings;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /** The loader is no longer needed: a request still in flight is answered to nobody. */
    public void release() {
        loadedListeners.clear();
        errorListeners.clear();
    }

    /** The content has ended: IMA would play a postroll now; the stand-in plays prerolls only. */
    public void contentComplete() {
    }

    public void requestAds(AdsRequest request) {
        String tag = request.getAdTagUrl();
        new Thread(() -> {
            String media;
            try {
                media = mediaFile(tag);
            } catch (AdError e) {
                main.post(() -> {
                    for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) {
                        l.onAdError(() -> e);
                    }
                });
                return;
            }
            AdsManager manager = new AdsManager(container.getPlayer(), media);
            main.post(() -> {
                for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) {
                    l.onAdsManagerLoaded(() -> manager);
                }
            });
        }, "ima-stand-in").start();
    }

    private static String mediaFile(String tag) throws AdError {
        byte[] vast;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(tag).openConnection();
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                vast = in.readAllBytes();
            }
        } catch (IOException e) {
            throw new AdError(AdErrorType.LOAD, AdErrorCode.FAILED_TO_REQUEST_ADS, tag + ": " + e);
        }
        NodeList files;
        try {
            files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(vast)).getElementsByTagName("MediaFile");
        } catch (Exception e) {
            throw new AdError(AdErrorType.LOAD, AdErrorCode.VAST_MALFORMED_RESPONSE, tag + ": " + e);
        }
        String url = files.getLength() == 0 ? "" : files.item(0).getTextContent().trim();
        if (url.isEmpty()) {
            throw new AdError(AdErrorType.LOAD, AdErrorCode.VAST_ASSET_NOT_FOUND, tag + ": no MediaFile");
        }
        return url;
    }
}

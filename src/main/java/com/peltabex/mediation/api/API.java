/*
 * Builds a session request URL from the server URL system property plus game, platform, SDK
 * version and GDPR query parameters. It fetches that URL on a new background thread and parses the
 * XML body with ResponseParser. Every outcome is posted to the main looper, including a missing
 * server URL, so the listener always runs on the main thread and never inside the startSession
 * call. A parsed response goes to completed; anything else goes to failed with NOT_CONNECTED,
 * SERVER_ERROR or XML_PARSE_ERROR.
 */
package com.peltabex.mediation.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the ad server, whose URL is the system property {@value #SERVER_URL_PROPERTY}. Requests
 * run off the main thread; their outcome is handed back on the main looper.
 */
public class API {
    public static final String SERVER_URL_PROPERTY = "fuse.server.url";
    private static final String TAG = "API";
    /**
     * Applies to both connecting and reading, so a stalled server fails the request after about
     * ten seconds in either phase and is reported as NOT_CONNECTED.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Bound to the main looper, so posted results run on the main thread whichever thread started
     * the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asks the server for a session: its zones, adapter configs and ad parameters.
     */
    public <T> void startSession(@NonNull String gameId, @NonNull String platform, @NonNull String sdkVersion,
                                 @NonNull GdprState gdprState, @NonNull final Action.ActionListener<T> listener) {
        final String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        // The property is read on every call, so setting or clearing it affects the next session.
        // Without it no request is made, and the failure is still posted rather than delivered
        // directly.
        if (serverUrl == null || serverUrl.isEmpty()) {
            FuseLog.public_e(TAG, "No server URL set in " + SERVER_URL_PROPERTY);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.failed(FuseError.NOT_CONNECTED);
                }
            });
            return;
        }
        // Example: state GDPR_CONSENT_GIVEN appends gdpr=3; Uri.Builder encodes each value.
        final String url = Uri.parse(serverUrl).buildUpon()
                .appendQueryParameter("game_id", gameId)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("sdk_version", sdkVersion)
                .appendQueryParameter("gdpr", Integer.toString(gdprState.getValue()))
                .build().toString();
        // Each call starts its own thread, and nothing here limits how many requests run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSession(url, listener);
            }
        }, "FuseSDK-API").start();
    }

    /** Runs on the request thread and answers on the main looper. */
    private <T> void fetchSession(@NonNull String url, @NonNull final Action.ActionListener<T> listener) {
        Response response = null;
        FuseError error;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 counts as a server error, and the body is then never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                FuseLog.public_e(TAG, "Session request failed with status " + connection.getResponseCode());
                error = FuseError.SERVER_ERROR;
            } else {
                // try-with-resources closes the body stream even when parsing fails;
                // ResponseParser catches its own errors and returns null instead of throwing.
                try (InputStream in = connection.getInputStream()) {
                    response = new ResponseParser().parse(in);
                }
                error = response != null ? FuseError.NONE : FuseError.XML_PARSE_ERROR;
            }
        } catch (IOException e) {
            // Connect, read and timeout failures, and a malformed server URL, all reach the
            // listener as NOT_CONNECTED.
            FuseLog.public_e(TAG, "Session request failed: " + e);
            error = FuseError.NOT_CONNECTED;
        } finally {
            // Runs on every path, including after an IOException, so the connection is always
            // released before the result is posted.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Copied into finals because the posted Runnable can only capture effectively final
        // locals. result decides the branch, and failure is used only when result is null.
        final Response result = response;
        final FuseError failure = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.completed(result);
                } else {
                    listener.failed(failure);
                }
            }
        });
    }
}

/*
 * Shared test helpers that serve session XML from a local ad server, drive the Robolectric main
 * looper until a condition holds, start FuseSDK sessions, and launch an activity that an ad has
 * started. serve points API.SERVER_URL_PROPERTY at the server, so it must run before startSession.
 * The property stays set until a test clears it. Recorder turns each FuseSDK callback into a short
 * string, so tests can compare whole callback sequences as lists.
 */
package com.peltabex.mediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.peltabex.mediation.ads.adapters.ALActivity;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.gdpr.GdprState;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AdServer;

/**
 * Test helpers: the ad server stand-in, waiting on the main looper, and a listener that records
 * what FuseSDK reports.
 */
public final class SessionSupport {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    public static final Path SAMPLE_SESSION = Paths.get("stubs/session.xml");

    private SessionSupport() {
    }

    public static AdServer serve(Path sessionFile) throws IOException {
        AdServer server = AdServer.start(0, sessionFile);
        // Later sessions read the server address from this property, so every init after this call
        // goes to this server.
        System.setProperty(API.SERVER_URL_PROPERTY, server.url());
        return server;
    }

    public static AdServer serve(String sessionXml) throws IOException {
        // The XML is written to a temporary file so that the Path overload can serve it.
        Path file = Files.createTempFile("session", ".xml");
        Files.writeString(file, sessionXml);
        return serve(file);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds from the first call, checked after each attempt.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the tasks posted to the main looper, which is where FuseSDK callbacks
            // have to arrive before Recorder can see them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that holds after the
            // last idle still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep gives background work, such as network requests, time to post
                // new main-looper tasks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a FuseSDK session with the given GDPR state and waits for its outcome. */
    public static Recorder startSession(Activity activity, GdprState gdprState) {
        Recorder recorder = new Recorder();
        HashMap<String, String> options = new HashMap<>();
        // The state is passed as the string form of its numeric value, the same form the
        // DefaultGDPRState option takes in an init call.
        options.put("FuseSDKOption_DefaultGDPRState", Integer.toString(gdprState.getValue()));
        FuseSDK.init("game-1", activity, options, recorder);
        // Returns once the first callback arrives, whether that is "start" or an error.
        waitFor(() -> !recorder.events.isEmpty());
        return recorder;
    }

    /** Launches the ALActivity that the activity started, as Android would. */
    public static void launchStartedActivity(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // is handled once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents for other activities are dropped without being launched.
        if (intent != null && intent.getComponent().getClassName().equals(ALActivity.class.getName())) {
            // setup() creates, starts and resumes the activity with the intent, letting it show
            // the ad it was started for.
            Robolectric.buildActivity(ALActivity.class, intent).setup();
        }
    }

    /** Records FuseSDK's callbacks as short strings, and checks they arrive on the main thread. */
    public static class Recorder implements FuseSDKListener {
        /**
         * Read directly by tests. Entries are added in callback order and never removed here.
         */
        public final List<String> events = new ArrayList<>();

        private void record(String event) {
            // Fails at once if a callback comes from a thread other than the main looper's.
            if (Looper.myLooper() != Looper.getMainLooper()) throw new AssertionError("not on the main thread: " + event);
            events.add(event);
        }

        @Override
        public void sessionStartReceived() {
            record("start");
        }

        @Override
        public void sessionLoginError(FuseError error) {
            record("error:" + error);
        }

        @Override
        public void adAvailabilityResponse(boolean available, String zone, int error) {
            // Format "available:<flag>:<zone>:<error>". For example, a filled preload of "on"
            // records "available:true:on:0".
            record("available:" + available + ":" + zone + ":" + error);
        }

        @Override
        public void adDidShow() {
            record("show");
        }

        @Override
        public void adFailedToDisplay() {
            record("displayFailed");
        }

        @Override
        public void rewardedAdCompleteWithObject(Reward reward) {
            record("reward");
        }

        @Override
        public void adWillClose() {
            record("close");
        }
    }
}

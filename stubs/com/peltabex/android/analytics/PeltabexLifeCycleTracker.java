// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.analytics;

import android.app.Activity;

public class PeltabexLifeCycleTracker {
    public enum ActivityState { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    public static class ActivityTrackEvent {
        public final Activity mActivity;
        public final ActivityState mActivityState;

        public ActivityTrackEvent(Activity activity, ActivityState activityState) {
            mActivity = activity;
            mActivityState = activityState;
        }
    }
}

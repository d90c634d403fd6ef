package com.peltabex.mediation;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * The app's current Activity, held weakly so that the SDK never keeps a finished one alive.
 */
public class ActivityProvider {
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public void set(@Nullable Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Nullable
    public Activity get() {
        return activity.get();
    }
}

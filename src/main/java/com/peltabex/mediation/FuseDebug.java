package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.mraid.MRAIDView;
import com.peltabex.mediation.util.DeviceInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

/**
 * This class is a proxy for communicating with the debug server,
 * which is only available in debug mode.
 *
 * The debug server will call the methods of this class to either get
 * information to send back to the server or to perform actions within
 * the Fuse SDK.
 *
 * To prevent a hard dependency, the debug server class is constructed
 * dynamically via reflection. If the class is not found, we'll know that
 * we're not in debug mode.
 */
public class FuseDebug {
    private static final String TAG = "FuseDebug";

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdZoneCollection mAdZoneCollection;
    @NonNull
    private final AdManager mAdManager;
    @NonNull
    private final VastCacheManager mVastCacheManager;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final Map<String, Object> mClassInstances;

    /**
     * Instance of the debug server, if one was found and started.
     */
    @Nullable
    private Object fuseServerInstance = null;

    private boolean mSessionStarted = false;

    FuseDebug(@NonNull AdAdapterCollection adapterCollection,
              @NonNull AdZoneCollection zoneCollection,
              @NonNull AdManager adManager,
              @NonNull VastCacheManager vastCacheManager,
              @NonNull DeviceInfo deviceInfo,
              @NonNull Map<String, Object> classInstances) {
        mAdAdapterCollection = adapterCollection;
        mAdZoneCollection = zoneCollection;
        mAdManager = adManager;
        mVastCacheManager = vastCacheManager;
        mDeviceInfo = deviceInfo;
        mClassInstances = classInstances;

        try {
            Class<?> fuseServer = Class.forName("com.peltabex.mediation.debug.fusesdk.FuseServer");
            Class<?> fuseCommandDispatcher = Class.forName("com.peltabex.mediation.debug.fusesdk.FuseCommandDispatcher");
            Class<?> iNativeCommandDispatcher = Class.forName("com.peltabex.mediation.debug.INativeCommandDispatcher");

            // Both constructors and run() are looked up before anything is created or the map is
            // touched, so a missing signature throws NoSuchMethodException and nothing is
            // instantiated.
            Constructor<?> fuseServerConstructor = fuseServer.getConstructor(new Class[] {Class.class, iNativeCommandDispatcher});
            Constructor fuseCommandDispatcherConstructor = fuseCommandDispatcher.getConstructor(new Class[] {Map.class});
            Method fuseServerRun = fuseServer.getMethod("run");

            // Instances are shared with the debug server through this map, which is passed
            // to the FuseCommandDispatcher constructor.
            mClassInstances.put("FuseDebug", this);

            // Create the command dispatcher and start the debug server.
            Object fuseCommandDispatcherInstance = fuseCommandDispatcherConstructor.newInstance(mClassInstances);
            // The dispatcher has to exist first because the server constructor takes it, together
            // with FuseSDK.class as its Class argument.
            fuseServerInstance = fuseServerConstructor.newInstance(FuseSDK.class, fuseCommandDispatcherInstance);
            // run() is invoked on the calling thread. An exception from it arrives wrapped as
            // InvocationTargetException, instance is then never set, and a() keeps returning null.
            fuseServerRun.invoke(fuseServerInstance);

            FuseLog.v(TAG, "Debug server found and initialized.");

            // Initialize the singleton instance
            instance = this;

            // A listener handed to u() before construction was only stored; it is applied here
            // once instance exists. The casts require one object to implement all three
            // DebugListener interfaces, or a ClassCastException falls to the generic catch below.
            if (unityListener != null) {
                setAdapterDebugListener((AdAdapter.DebugListener) unityListener);
                setAdManagerDebugListener((AdManager.DebugListener) unityListener);
                setVastCacheManagerDebugListener((VastCacheManager.DebugListener) unityListener);
            }
        }
        catch (ClassNotFoundException e) {
            // Only this case is expected without the debug classes, so it logs at verbose level
            // while the others log errors.
            FuseLog.v(TAG, "No debug class found. We are likely in production.");
        }
        catch (java.lang.InstantiationException e) {
            FuseLog.e(TAG, "InstantiationException: Couldn't instantiate debug class.", e);
        }
        catch (IllegalAccessException e) {
            FuseLog.e(TAG, "IllegalAccessException: Couldn't access debug class constructor or run() method.", e);
        }
        catch (NoSuchMethodException e) {
            FuseLog.e(TAG, "NoSuchMethodException: Couldn't find run() method in the debug class.", e);
        }
        catch (InvocationTargetException e) {
            FuseLog.e(TAG, "InvocationTargetException: Invoking run() method in the debug class threw an exception.", e);
        }
        catch (Exception e) {
            FuseLog.e(TAG, "Unexpected exception while instantiating debug functionality.", e);
        }
    }

    /**
     * The instance of FuseDebug, allowing multiple classes to access the class
     * instance.
     */
    private static Object instance;
    private static Object unityListener;

    /**
     * Gets the current instance of FuseDebug
     * @param key Must be "_" for the instance to be returned.
     * @return The instance of FuseDebug, or null.
     */
    public static Object a(Object key) {
        // Any key other than exactly "_" yields null, as does a call made before the debug server
        // started.
        return "_".equals(key) ? instance : null;
    }

    /**
     * Sets the Unity debug listener object.
     *
     * @param obj Unity debug listener object.
     */
    public static void u(Object obj) {
        // Stored even when instance is null so a FuseDebug constructed later applies it. A null
        // obj passes the casts and is forwarded as is.
        unityListener = obj;
        if (instance != null) {
            FuseDebug debug = (FuseDebug) instance;
            debug.setAdapterDebugListener((AdAdapter.DebugListener) obj);
            debug.setAdManagerDebugListener((AdManager.DebugListener) obj);
            debug.setVastCacheManagerDebugListener((VastCacheManager.DebugListener) obj);
        }
    }

    /**
     * Utility function to write an object representation of an AdAdapter into a JSON format.
     *
     * @param adapter AdAdapter to be serialized into JSON format
     * @param zone AdZone which the AdAdapter may be serving an ad for. May be null.
     * @param jsonStringer Existing instance of JSONStringer to write the serialized provider into.
     * @return The JSONStringer's content as a string, or "{}" on error.
     */
    public static String adAdapterToJson(AdAdapter adapter, AdZone zone, JSONStringer jsonStringer) {
        try {
            HashMap<String,String> configuration = adapter.getParameters();
            jsonStringer.object();
            jsonStringer.key("id").value(adapter.getNetworkID());
            jsonStringer.key("name").value(adapter.getName());
            jsonStringer.key("sdkVersion").value(adapter.getSdkVersion());

            // isAvailable is written only when a zone is given, so readers must treat the key as
            // optional.
            if (zone != null) {
                jsonStringer.key("isAvailable").value(adapter.isAdAvailable(zone));
            }

            // A flag is true only when the parameter is exactly the string "1"; a missing key or a
            // value like "true" gives false.
            jsonStringer.key("shouldPreload").value("1".equals(configuration.get("shouldPreload")));
            jsonStringer.key("shouldValidateSchema").value("1".equals(configuration.get("shouldValidateSchema")));
            jsonStringer.key("isMraid").value("1".equals(configuration.get("mraid")));
            jsonStringer.key("isRewarded").value("1".equals(configuration.get("isRewarded")));
            jsonStringer.key("isVast").value("1".equals(configuration.get("vast")));
            jsonStringer.key("isVideo").value("1".equals(configuration.get("isVideo")));
            jsonStringer.key("timeout").value("1".equals(configuration.get("timeout")));
            // These timeouts come from the adapter per LoadReason, not from the parameter map.
            jsonStringer.key("otherLoadingTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Other));
            jsonStringer.key("preloadAdTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Preload));
            jsonStringer.key("rewardTimer").value(configuration.get("rewardTimer"));
            jsonStringer.key("showAdTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Show));
            jsonStringer.endObject();
            return jsonStringer.toString();

        } catch (Exception e) {
            // "{}" is only the return value; the shared stringer keeps whatever was written before
            // the failure.
            FuseLog.e(TAG, "Exception in adAdapterToJson", e);
            return "{}";
        }
    }

    @NonNull
    public Map<Integer, String> getProviders() {
        HashMap<AdAdapterIdentifier, AdAdapter> adapters = mAdAdapterCollection.getAll();
        Map<Integer, String> map = new HashMap<>(adapters.size());
        for (AdAdapterIdentifier adapterId: adapters.keySet()) {
            map.put(adapterId.adapterId, adapters.get(adapterId).getName());
        }
        return map;
    }

    public boolean hasSessionStarted() {
        return mSessionStarted;
    }

    @NonNull
    public String[] getAdZones() {
        // toArray with an empty array allocates a new one, so changing the result does not alter
        // the collection.
        return mAdZoneCollection.getAll().keySet().toArray(new String[]{});
    }

    @NonNull
    public int[] getWaterfall(String zone) {
        return mAdZoneCollection.get(zone).waterfall.getOrderedProviders();
    }

    @Nullable
    public Object getClassInstance(String name) {
        return mClassInstances.get(name);
    }

    @NonNull
    public String getProvidersInWaterfall(String zone) {
        HashMap<AdAdapterIdentifier, AdAdapter> adapters = mAdAdapterCollection.getAll();

        try {
            JSONStringer jsonStringer = new JSONStringer();

            // Output shape is {"<zone>":[adapter, ...]} in waterfall order, with each element
            // written into this same stringer by adAdapterToJson.
            jsonStringer.object().key(zone).array();
            for (int providerId : mAdZoneCollection.get(zone).waterfall.getOrderedProviders()) {
                adAdapterToJson(adapters.get(new AdAdapterIdentifier(providerId, mAdZoneCollection.get(zone).id)), mAdZoneCollection.get(zone), jsonStringer);
            }
            jsonStringer.endArray().endObject();

            return jsonStringer.toString();

        } catch (Exception e) {
            FuseLog.e(TAG, "Exception in getProvidersInWaterfall", e);
            return "{}";
        }
    }

    /**
     * Injects JavaScript into the currently active MRAIDView, posting it to the UI thread.
     *
     * @param js JavaScript to run
     * @return true if the JavaScript was posted, false if there is no view or no JavaScript.
     */
    public boolean runJsOnMRaidView(final String js) {
        // Returns false without posting anything when no MRAIDView is current or js is null or
        // empty.
        MRAIDView currentView = MRAIDView.getCurrentView();
        if (currentView == null || TextUtils.isEmpty(js)) {
            return false;
        } else {
            // The injection runs on the main looper's thread rather than the caller's. The view is
            // looked up again when the runnable runs, and skipped if it has closed since.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MRAIDView view = MRAIDView.getCurrentView();
                    if (view != null) {
                        view.injectJavaScript(js);
                    }
                }
            });
            return true;
        }
    }

    public void forceCellularOverride(boolean mode) {
        // true reports a 4G cellular connection; false passes null to the override.
        mDeviceInfo.overrideConnectionReporting(mode ? DeviceInfo.ConnectionType.CELLULAR_4G : null);
    }

    public void startVastCacheSweep() {
        mVastCacheManager.scheduleCleanup(0);
    }

    @NonNull
    public String getVastCacheStatus(String filename) {
        // Built by concatenation, so a state id of 2 gives {"file_state":2}.
        return "{\"file_state\":" + mVastCacheManager.debugGetFileState(filename).id + "}";
    }

    /**
     * Set the session started flag in FuseDebug.
     * This is a setter for internal use only.
     */
    public void setSessionStarted() {
        // The flag only ever goes from false to true; nothing here resets it.
        mSessionStarted = true;
    }

    /**
     * Set the Adapter debug listener. This is a setter for internal use only.
     *
     * @param listener Listener for debug information.
     */
    public void setAdapterDebugListener(AdAdapter.DebugListener listener) {
        mAdAdapterCollection.setDebugListener(listener);
    }

    /**
     * Set the AdManager debug listener. This is a setter for internal use only.
     *
     * @param listener Listener for debug information.
     */
    public void setAdManagerDebugListener(AdManager.DebugListener listener) {
        mAdManager.setDebugListener(listener);
    }

    /**
     * Set the VastCacheManager debug listener. This is a setter for internal use only.
     *
     * @param listener Listener for debug information.
     */
    public void setVastCacheManagerDebugListener(VastCacheManager.DebugListener listener) {
        mVastCacheManager.setDebugListener(listener);
    }

}

/*
 * Collects device, screen, network and app facts for the SDK from one Activity. The constructor
 * takes a one-time snapshot of display metrics, tablet size, density, app label, Android ID and
 * Wi-Fi MAC, and keeps only the application context. Getters for locale, disk space, connectivity
 * and user agent query the system on every call. The device identifier is kept in
 * PersistentStorage under "deviceID", so it stays the same across runs. A connection-type
 * override, once set, replaces live detection for getConnectionType and isConnectedToWifi.
 */
package com.peltabex.mediation.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.log.FuseLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo implements IWifiChecker {
	private static final String TAG = "DeviceInfo";

	/**
	 * Each constant carries a fixed integer code, so values can be serialised and mapped back
	 * through fromValue.
	 */
	public enum ConnectionType {
		UNKNOWN(0)					,
		ETHERNET(1)					,
		WIFI(2)						,
		CELLULAR_UNKNOWN(3)	,	// Only used as a fallback
		CELLULAR_2G(4)			,
		CELLULAR_3G(5)			,
		CELLULAR_4G(6)			;

		/**
		 * values() builds a new array on every call, so the array is cached once for fromValue to
		 * scan.
		 */
		private static final ConnectionType values[] = values();
		private int value;

		private ConnectionType(int value){
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * Does a linear scan of the cached constants. For example, fromValue(5) returns
		 * CELLULAR_3G, and any code with no match, such as 9, falls back to UNKNOWN.
		 */
		public static ConnectionType fromValue(int value){
			for (ConnectionType ct : values)
				if (ct.value == value)
					return ct;

			return UNKNOWN;
		}

		public String toJSONString(){
			// super.toString() gives the constant name, so WIFI renders as { "ConnectionType" : {
			// "WIFI" : 2} }. Locale.US keeps the number in ASCII digits whatever the device locale
			// is.
			return String.format(Locale.US, "{ \"ConnectionType\" : { \"%s\" : %d} }", super.toString(), value());
		}
	}

	/**
	 * height and width are the full display size in pixels from DisplayMetrics. top and bottom
	 * come from the visible display frame of the decor view.
	 */
	public static class Rect{
		public final int height;
		public final int width;
		public final int top;
		public final int bottom;

		public Rect(int height, int width, int top, int bottom) {
			this.height = height;
			this.width = width;
			this.top = top;
			this.bottom = bottom;
		}
	}

	public final boolean isTablet;
	@NonNull private final Context mContext;
	@NonNull private final Rect mWindowRect;
	@NonNull private final PersistentStorage mPersistentStorage;
	@Nullable private String macAddress;
	private final double mScreenScale;
	private final String mAndroidId;
	@Nullable private final Integer mScreenDensity;
	@NonNull private final String mAppName;
	@NonNull private final ActivityProvider mActivityProvider;
	@Nullable private ConnectionType connectionTypeOverride = null;

	/**
	 * The activity must already have a window, because its decor view and display are read here.
	 * Only its application context is stored, so the activity itself is not held.
	 */
	public DeviceInfo(@NonNull Activity activity, @NonNull PersistentStorage persistentStorage, @NonNull ActivityProvider activityProvider) {
		this.mContext = activity.getApplicationContext();
        this.mPersistentStorage = persistentStorage;
		this.mActivityProvider = activityProvider;

		android.graphics.Rect rectangle = new android.graphics.Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Do math with doubles so we don't end up with higher values due to integer precision problems affecting the tablet calculation.
		double height = ((double)dm.heightPixels) / dm.ydpi;
		double width = ((double)dm.widthPixels) / dm.xdpi;

		// Computes the screen diagonal in inches from pixels divided by dpi. For example, 1920/320
		// = 6.0 and 1080/320 = 3.375 give sqrt(36 + 11.39) ≈ 6.88, which is at least 6.5, so the
		// device counts as a tablet.
		isTablet = Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2)) >= 6.5;

		mWindowRect = new Rect(dm.heightPixels, dm.widthPixels, rectangle.top, rectangle.bottom);
		mScreenScale = dm.density;

		// densityDpi is read from the configuration only on API 17 and above. Older devices leave
		// it null, which is why getScreenDensity is nullable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Resources resources = mContext.getResources();
			mScreenDensity = resources.getConfiguration().densityDpi;
		}
		else
		{
			mScreenDensity = null;
		}

		ApplicationInfo applicationInfo = mContext.getApplicationInfo();
		PackageManager packageManager = mContext.getPackageManager();
		String applicationName = packageManager.getApplicationLabel(applicationInfo).toString();

		// If the package manager returns an empty label, the app name falls back to the string
		// resource named by labelRes.
		if (StringUtil.isNullOrEmpty(applicationName)) {
			applicationName = mContext.getString(applicationInfo.labelRes);
		}

		mAppName = applicationName;

        mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			// If the MAC address is null, the equals check below throws. The empty catch then
			// leaves macAddress null, the same as when WifiManager or its info is missing.
			macAddress = info.getMacAddress();

			// 02:00:00:00:00:00 is a placeholder, not a real mac address
			if (macAddress.equals("02:00:00:00:00:00"))
			{
				// This fixed value is treated as "no address available", so getMacAddress returns
				// null for it.
				macAddress = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public String getAndroidID()
	{
		return mAndroidId;
	}

	/**
	 * Uses a three-step fallback. First it returns the cached value. Otherwise it builds a
	 * name-based UUID from the Android ID bytes, so the same ID always yields the same UUID. If
	 * that fails, it creates a random UUID. The result is stored so later calls take the cached
	 * path.
	 */
	public String getDeviceIdentifier() {
		String deviceIdentifier = mPersistentStorage.getValue("deviceID");

		if (deviceIdentifier != null) {
			FuseLog.v(TAG, "Using cached device identifier: " + deviceIdentifier);
			return deviceIdentifier;
		}

		String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Null and one specific excluded value both skip the ID-derived UUID and lead to the
		// random fallback.
		if (androidID != null && !androidID.equals("9774d56d682e549c")) {
			try {
				UUID uuid = UUID.nameUUIDFromBytes(androidID.getBytes("utf8"));
				deviceIdentifier = uuid.toString();
				FuseLog.i(TAG, "Using UUID from Android ID: " + androidID + " -> " + deviceIdentifier);
			} catch (UnsupportedEncodingException ignored) {
			}
		}

		// This is reached when there is no usable Android ID or the encoding lookup threw. A
		// random UUID stays stable only because it is stored just below.
		if (deviceIdentifier == null) {
			deviceIdentifier = UUID.randomUUID().toString();
			FuseLog.i(TAG, "Using generated UUID: " + deviceIdentifier);
		}

        // Cache the general identifier so it is consistent between sessions.
        mPersistentStorage.setValue("deviceID", deviceIdentifier);
		return deviceIdentifier;
	}

	public String getGameVersion() {
		PackageInfo pInfo;
		try {
			pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			return pInfo.versionName;
		} catch (NameNotFoundException e) {
			FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);
			// If the package cannot be found, the method returns the literal "unknown" instead of
			// null.
			return "unknown";
		}
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceHardwareName()
	{
		return Build.HARDWARE;
	}

	public String getDeviceSDKLevel() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * On API 21 and above, toLanguageTag is used. Below that, the tag is rebuilt from
	 * Locale.toString: "en_US_POSIX" is cut at the second '_' to "en_US" and becomes "en-US",
	 * while "fr" has no '_' and stays "fr".
	 */
	public String getLocaleLanguage() {
		Resources resources = mContext.getResources();
		Locale locale = resources.getConfiguration().locale;
		String language;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            language = locale.toLanguageTag();
        }
        else
        {
        	// Locale.toString separates the parts with _, but BCP 47 uses -
        	// first, keep everything before the second _, then replace all _ with -
        	String intermediate;
			String localeString = locale.toString();
            int firstDelimiter = localeString.indexOf('_');
            // A '_' at index 0 (as in "_US") is not counted as a delimiter, so the string only has
            // its underscores replaced, giving "-US".
            if (firstDelimiter > 0) {
				int secondDelimiter = localeString.indexOf('_', firstDelimiter + 1);
				if (secondDelimiter > 0) {
					intermediate = localeString.substring(0, secondDelimiter);
					language = intermediate.replace('_', '-');
				} else {
					language = localeString.replace('_', '-');
				}
			} else {
				language = localeString.replace('_', '-');
			}
        }

		return language;
	}

	public String getLocaleCountry()
	{
		Resources resources = mContext.getResources();
		Locale locale = resources.getConfiguration().locale;
		return locale.getCountry();
	}

	/**
	 * Returns usable space in megabytes on the volume of the external cache directory. For
	 * example, 524288000 bytes gives 500.0. It returns 0 when there is no external cache
	 * directory.
	 */
	public float getAvailableSpaceOnDisk()
	{
		float freeSpaceMb = 0.0f;
		File file = mContext.getExternalCacheDir();
		if (file != null) {
			freeSpaceMb = (file.getUsableSpace() / (1024.0f * 1024.0f));
		}
		return freeSpaceMb;
	}

	public Rect getVisibleWindowSize()
	{
		return mWindowRect;
	}

	/**
	 * A non-null override always wins. Otherwise a missing or disconnected active network, an
	 * unlisted network type, or a SecurityException all give UNKNOWN.
	 */
	public ConnectionType getConnectionType() {
		if(connectionTypeOverride != null) {
			return connectionTypeOverride;
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if (activeNetwork == null || !activeNetwork.isConnected()) {
				return ConnectionType.UNKNOWN;
			}

			switch (activeNetwork.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return ConnectionType.WIFI;
				case ConnectivityManager.TYPE_ETHERNET:
					return ConnectionType.ETHERNET;
				case ConnectivityManager.TYPE_MOBILE:
					// Every case of the inner switch returns, so control never drops through into
					// the outer default.
					switch (activeNetwork.getSubtype()) { // Fall through is correct
						//2G cellular subtypes
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
						case TelephonyManager.NETWORK_TYPE_GSM:
							return ConnectionType.CELLULAR_2G;

						//3G cellular subtypes
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
							return ConnectionType.CELLULAR_3G;

						// 4G cellular subtypes
						case TelephonyManager.NETWORK_TYPE_LTE:
						case TelephonyManager.NETWORK_TYPE_IWLAN:
							return ConnectionType.CELLULAR_4G;

						// Mobile subtypes not listed above, including newer ones, are reported as
						// CELLULAR_UNKNOWN rather than UNKNOWN.
						default:
							return ConnectionType.CELLULAR_UNKNOWN;
					}
				default:
					break;
			}
		} catch(SecurityException e) {
			FuseLog.w(TAG, "Could not determine connection type", e);
		}

		return ConnectionType.UNKNOWN;
	}

	@Override
	public boolean isConnectedToWifi() {
		// Goes through getConnectionType, so an override to WIFI makes this true even without
		// Wi-Fi.
		return getConnectionType() == ConnectionType.WIFI;
	}

	/**
	 * Unlike isConnectedToWifi, this ignores the override and always asks ConnectivityManager. It
	 * returns false if the permission check throws.
	 */
	public boolean isConnectedToInternet() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (SecurityException e) {
			FuseLog.w(TAG, "Could not determine if connected to internet", e);
		}
		return false;
	}

	/**
	 * Tries the static default user agent first, on API 17 and above, and then falls back to a
	 * temporary WebView. It returns null if both attempts fail.
	 */
	public String getUserAgent(){
		String userAgent = null;

		// Try WebSettings first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				userAgent = WebSettings.getDefaultUserAgent(mContext);
			} catch (Exception e) {
				FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
			}
		}

		if(userAgent == null) {
			// Fall back and try using WebSettings via a WebView
			try {
				WebView webView = new WebView(mContext);
				userAgent = webView.getSettings().getUserAgentString();
				// The temporary WebView is destroyed right after its settings are read, since it
				// is only needed for that one string.
				webView.destroy();
			} catch (Exception e) {
				FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
			}
		}

		return userAgent;
	}

	/**
	 * @return the bundle name of the app
	 */
	public String getApplicationBundleName() {
		// mContext is already the application context, so this call returns the same package name
		// as mContext.getPackageName().
		Context applicationContext = mContext.getApplicationContext();
		return applicationContext.getPackageName();
	}

	public double getScreenScale()
	{
		return mScreenScale;
	}

	@Nullable
	public Integer getScreenDensity()
	{
		return mScreenDensity;
	}

	@Nullable
	public String getMacAddress()
	{
		return macAddress;
	}

	/**
	 * Passing null clears the override and restores live detection in getConnectionType.
	 */
	public void overrideConnectionReporting(@Nullable ConnectionType type) {
		connectionTypeOverride = type;
	}

	@NonNull
	public String getAppName() {
		return mAppName;
	}
}

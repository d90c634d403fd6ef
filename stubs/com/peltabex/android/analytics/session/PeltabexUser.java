// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.analytics.session;

import android.content.Context;
import android.content.SharedPreferences;

public class PeltabexUser {
    private static final String PREFS = "peltabex_user";
    private static final String KEY_APPLICABILITY = "enhanced_privacy_applicability";
    private static final String KEY_CONSENT = "enhanced_privacy_consent";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Returns null when unknown. */
    public static Boolean getEnhancedPrivacyApplicability(Context context) {
        SharedPreferences p = prefs(context);
        return p.contains(KEY_APPLICABILITY) ? p.getBoolean(KEY_APPLICABILITY, false) : null;
    }

    public static boolean isEnhancedPrivacyConsentGranted(Context context) {
        return prefs(context).getBoolean(KEY_CONSENT, false);
    }

    public static void setEnhancedPrivacyApplicability(Context context, Boolean applies) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (applies == null) {
            editor.remove(KEY_APPLICABILITY);
        } else {
            editor.putBoolean(KEY_APPLICABILITY, applies);
        }
        editor.apply();
    }

    public static void setEnhancedPrivacyConsentGranted(Context context, boolean granted) {
        prefs(context).edit().putBoolean(KEY_CONSENT, granted).apply();
    }
}

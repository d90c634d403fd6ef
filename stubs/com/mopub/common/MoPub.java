// Stand-in for the MoPub SDK (not the real SDK): only what MopubAdAdapter calls.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static PersonalInfoManager personalInfoManager;
    private static boolean noFill;

    public static void initializeSdk(Context context, SdkConfiguration config, SdkInitializationListener listener) {
        if (personalInfoManager == null) {
            personalInfoManager = new PersonalInfoManager();
        }
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    /** Test switch: makes interstitial and rewarded loads fail as no-fill. */
    public static void setNoFill(boolean noFill) {
        MoPub.noFill = noFill;
    }

    /** Read by the com.mopub.mobileads stand-ins (another package, so it has to be public). */
    public static boolean isNoFill() {
        return noFill;
    }
}

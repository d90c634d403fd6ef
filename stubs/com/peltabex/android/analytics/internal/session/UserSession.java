// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.analytics.internal.session;

public class UserSession {
    public static class PrivacyStateChanged {
    }
}

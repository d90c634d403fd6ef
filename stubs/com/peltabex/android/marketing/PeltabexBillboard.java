// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketing;

public class PeltabexBillboard {
    public static class AttachParameters {
    }
}

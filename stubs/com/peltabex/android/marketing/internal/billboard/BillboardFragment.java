// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketing.internal.billboard;

import android.app.Fragment;

public class BillboardFragment extends Fragment {
}

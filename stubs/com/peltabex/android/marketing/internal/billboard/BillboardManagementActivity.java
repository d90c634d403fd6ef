// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketing.internal.billboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.internal.content.MarketingContent;

public class BillboardManagementActivity extends Activity {
    public static void start(PeltabexBillboard.AttachParameters options, MarketingContent<?> content,
                             Context context) {
        Intent intent = new Intent(context, BillboardManagementActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
